package dbedit.core;

import java.util.EventListener;

/**
 * A listener to a content change event triggered by a IDbElement.
 * @see IDbElement
 */
public interface IStateChangeListener extends EventListener {

	/**
	 * Indicates a change in the state of the source which might be a IDbElement.
	 * @param event the state change event
	 * @see IDbElement
	 */
	public void stateChanged(StateChangeEvent event);
}
