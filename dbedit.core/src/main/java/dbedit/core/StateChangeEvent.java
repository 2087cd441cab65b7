package dbedit.core;

import java.util.EventObject;

/**
 * The event which is fired when the state of a <code>IDbElement</code> has changed.
 */
public class StateChangeEvent extends EventObject {
	
// CONSTANTS
	
	/** Indicates that a db element (database) has been opened */
	public static final int TYPE_DATABASE_OPENED = 1;
  /** Indicates that a db element (database) has been closed */
  public static final int TYPE_DATABASE_CLOSED = 2;
  /** Indicates that the structure of a db element (table, user types, database) has changed */
  public static final int TYPE_ELEMENT_STRUCTURE_CHANGED = 3;
	/** Indicates that a db element (table, user type, index etc.) has been deleted */
  public static final int TYPE_ELEMENT_DELETED = 4;
	          
// ATTRIBUTES

	private int type;
	
// CONSTRUCTORS	
	
	/**
	 * Creates a new event instance with the supplied parameters.
	 * @param sender the sender of the event (type IDbElement)
	 * @param type the type of content change which has occured
	 */
	public StateChangeEvent(IDbElement sender, int type){
		// EventObject rejects a null source with IllegalArgumentException, so every event must
		// have a sender.
		super(sender);
		this.type = type;
	}
	
// METHODS		

	/**
	 * Gets the sender of the state change event.
	 */
	public IDbElement getElement(){
		// The cast always holds because the only constructor accepts an IDbElement as source.
		return (IDbElement)super.getSource();
	}
	
	/**
	 * Get the type of the content change, see the TYPE_ constants.
	 * @return int the type of the content change.
	 */
	public int getType(){
		return type;
	}
	
	public String toString(){
		// Codes outside the four TYPE_ constants print as "undefined" instead of failing.
		return new StringBuffer()
			.append("[")
			.append(type == TYPE_DATABASE_OPENED ? "opened" 
				: (type == TYPE_DATABASE_CLOSED ? "closed" 
					: (type == TYPE_ELEMENT_DELETED ? "deleted" 
						: (type == TYPE_ELEMENT_STRUCTURE_CHANGED ? "structure changed"
							: "undefined"))))
			.append("]")
			.append(super.toString()).toString();
	}
}
