package dbedit.core.dom;

import org.eclipse.core.runtime.Assert;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.PlatformObject;

/**
 * Basic unit of the database object model. Directly specifies database objects/elements, abstract
 * and terminal nodes of the parsed SQL statement or in general any SQL element (table, column, keyword etc.).
 */
public class Node extends PlatformObject {

// CONSTANTS

	// KEYS (NODES)
	/** set quantifier used in several statements (asterisk or subset) */
	public final static int SET_QUANTIFIER = 0;
	
// ATTRIBUTES

	// no children
	static Node [] NO_CHILDREN = new Node[0];
	/**
	 * TYPE_ codes are passed as the constructor's type; nodes built with the two-argument
	 * constructor get type 0.
	 */
	public final static int TYPE_SELECT = 1;
	public final static int TYPE_CREATE = 2;
	public final static int TYPE_INSERT = 3;
	public final static int TYPE_UPDATE = 4;
	public final static int TYPE_DELETE = 5;
	public final static int TYPE_DROP = 6;
	public final static int TYPE_ALTER = 7;
	/**
	 * Matches the single property slot allocated in setProperty; SET_QUANTIFIER (0) is the only
	 * key.
	 */
	private final static int NUM_KEYS = 1;
	private String value;
	private int type;
	private Node parent;
	private List children;
	private Object[] properties;
	private int position, length;
			
// CONSTRUCTORS

	public Node(){
		// A root node has no parent, type 0 and the value "Root".
		this(null,"Root");
	}
	
	public Node(Node parent, String value){
		this(parent,0,value);
	}
	
	public Node(Node parent, int type, String value){
		this.parent=parent;
		this.type=type;
		// hashCode and equals dereference value, so a null value is rejected here.
		Assert.isNotNull(value);
		this.value=value;
		// The child attaches itself to its parent on construction, so children keep creation order
		// and no separate add call is needed.
		if (parent!=null)
			parent.addChild(this);
	}
	
// METHODS
	
	/**
	 * Answers the node value when the node is a atomic/terminal node.
	 * @return String
	 */
	public String getValue(){
		return value;
	}
	
	protected void addChild(Node child){
		if (children==null)
			children = new ArrayList();
		children.add(child);
	}
	
	public Node getParent(){
		return parent;
	}
	
	public Node[] getChildren(){
		if (children==null)
			return NO_CHILDREN;
		// Returns a new array; changing it does not alter the tree.
		return (Node[])children.toArray(new Node[children.size()]);
	}
	
	/**
	 * Tests if node has any children (non-leaf).
	 * @return boolean
	 */
	public boolean hasChildren(){
		if (children!=null && children.size()>0)
			return true;
		return false;
	}
	
	/**
	 * Gets the type of this node 
	 * @return int - the type of this node 
	 */
	public int getType(){
		return type;
	}
	
	/**
	 * Sets the property with the given key of this node. 
	 * @param value the value of the node which might be a terminal or non-terminal structure
	 */
	public void setProperty(int key, Object value){
		if (properties==null)
			properties=new Object[1];
		if (key>=0 && key<properties.length)
			properties[key]=value;
	}
	
	/**
	 * Answers the list of properties.
	 * @return Object[] an array of property values
	 */
	public Object[] getPropertyValues(){
		// Returns the internal array itself, so writes to it change this node's properties.
		if (properties!=null)
			return properties;
		else
			return new Object[0];
	}
	
	/**
	 * Sets the starting position of the represented tokens/nodes in the original expression.
	 * @param position int
	 * @param length int
	 */
	public void setSourcePosition(int position, int length){
		this.position=position;
		this.length=length;
	}
	
	/**
	 * Gets the property 'value' with the key (numeric) key.
	 * @return Object
	 */
	public Object getProperty(int key){
		// Yields null both for an unset property and for a key out of range.
		if (properties!=null && key>=0 && key<properties.length)
			return properties[key];
    else
      return null;
	}
	
	/**
	 * Returns the starting postion of the node within the overall expression, needed by parsers.
	 * @return int
	 */
	public int getSourcePosition(){
		return position;
	}
	
	/**
	 * Gets the length of the element in the overall content expression (needed by tool parsers).
	 * @return int
	 */
	public int getSourceLength(){
		return length;
	}
	
// OVERIDDEN
	
	public int hashCode(){
		// Lowercasing keeps the hash consistent with the case-insensitive equals. Adding the
		// parent hash walks the whole ancestor chain, so the same name under different parents
		// usually hashes differently.
		int hc = value.toLowerCase().hashCode();
		// backtrack ancestors
		if (parent!=null)
			hc += parent.hashCode();
		return hc;
	}
	
	/**
	 * Case insensitive equality comparison including an ancestors check.
	 */
	public boolean equals(Object obj){
		if (this == obj)
			return true;
		if (!(obj instanceof Node))
			return false;
		final Node node = (Node)obj;
		// Equality compares only the value, ignoring case, and the ancestor chain; type, children,
		// position and properties are ignored.
		if (!(node.value.equalsIgnoreCase(value) && (node.parent==parent || (node.parent!=null && node.parent.equals(parent)))))
			return false;
		return true;
	}
	
	public String toString(){
		return new StringBuffer().append(value).append("[").append(position).append(", ").append(length).append("]")
			.append(children!=null ? new StringBuffer(" ").append(children).toString() : "")
			.toString();
	}
}
