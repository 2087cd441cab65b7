/*
 * Holds one table constraint for building queries: a name, a kind (unique, primary or foreign
 * key), update and delete actions, and ordered column lists. The constructor checks its arguments
 * with Assert. Only foreign keys get a second list of referenced columns, and every reference
 * method asserts the foreign-key type before using that list.
 */
package dbedit.core.queries;

import org.eclipse.core.runtime.Assert;

import java.util.ArrayList;
import java.util.List;

public class Constraint {
	
// CONSTANTS

	public final static int UNIQUE = 1;
	public final static int PRIMARY_KEY = 2;
	public final static int FOREIGN_KEY = 3;
	/**
	 * Action codes are numbered apart from the IKeyRef RULE_ constants: CASCADE is 4 here but
	 * RULE_CASCADE is 0, so a value from one set means something else in the other.
	 */
	public final static int NO_ACTION = 1;
	public final static int SET_NULL = 2;
	public final static int SET_DEFAULT = 3;
	public final static int CASCADE = 4;
	
// ATTRIBUTES
	
	private String name;
	private int type;
	private List columnDescriptors;
	/**
	 * Stays null unless the type is FOREIGN_KEY.
	 */
	private List referenceDescriptors; // used for foreign key
	private int onUpdateAction;
	private int onDeleteAction;
	
// CONSTRUCTORS	
	
	public Constraint(String name, int type, int onUpdateAction, int onDeleteAction){
		Assert.isNotNull(name);
		Assert.isLegal(type==UNIQUE || type==PRIMARY_KEY || type==FOREIGN_KEY);
		Assert.isLegal(onUpdateAction==NO_ACTION || onUpdateAction==SET_NULL || onUpdateAction==SET_DEFAULT || onUpdateAction==CASCADE);
		Assert.isLegal(onDeleteAction==NO_ACTION || onDeleteAction==SET_NULL || onDeleteAction==SET_DEFAULT 	|| onDeleteAction==CASCADE);
		this.name=name;
		this.type=type;
		this.onDeleteAction=onDeleteAction;
		this.onUpdateAction = onUpdateAction;
		this.columnDescriptors = new ArrayList();
		// Other types leave the reference list null, which is why the reference accessors assert
		// FOREIGN_KEY first instead of failing with a null pointer.
		if (type==FOREIGN_KEY)
			referenceDescriptors=new ArrayList();
	}
	
// METHODS
	
	public void addColumnDescriptor(ColumnDescriptor descriptor){
		columnDescriptors.add(descriptor);	
	}
	
	public void removeColumnDescriptor(ColumnDescriptor descriptor){
		columnDescriptors.remove(descriptor);	
	}
	
	public void addReferenceDescriptor(ColumnDescriptor descriptor){
		Assert.isTrue(type==FOREIGN_KEY);
		referenceDescriptors.add(descriptor);	
	}
	
	public void removeReferenceDescriptor(ColumnDescriptor descriptor){
		Assert.isTrue(type==FOREIGN_KEY);
		referenceDescriptors.remove(descriptor);	
	}
	
	public String getName(){
		return name;
	}
	
	/**
	 * Builds a new array in insertion order on each call, so changing the array does not change
	 * the constraint.
	 */
	public ColumnDescriptor[] getColumnDescriptors(){
		return (ColumnDescriptor[])columnDescriptors.toArray(new ColumnDescriptor[columnDescriptors.size()]);	
	}
	
	public ColumnDescriptor[] getReferenceDescriptors(){
		Assert.isTrue(type==FOREIGN_KEY);
		return (ColumnDescriptor[])referenceDescriptors.toArray(new ColumnDescriptor[referenceDescriptors.size()]);	
	}
	
	public int getType(){
		return type;
	}
	
	public int getOnDeleteAction(){
		return onDeleteAction;	
	}
	
	public int getOnUpdateAction(){
		return onUpdateAction;	
	}
	
	/**
	 * The setters skip the constructor's checks, so a null name or an out-of-range action code is
	 * stored as given.
	 */
	public void setName(String name){
		this.name=name;	
	}
	
	public void setOnDeleteAction(int action){
		this.onDeleteAction = action;	
	}
	
	public void setOnUpdateAction(int action){
		this.onUpdateAction = action;	
	}
}
