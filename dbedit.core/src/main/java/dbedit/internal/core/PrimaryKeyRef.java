package dbedit.internal.core;

import dbedit.core.IPrimaryKeyRef;

/**
 *	Primary key definition.
 */

public class PrimaryKeyRef extends KeyRef implements IPrimaryKeyRef{


	/**
	 *	Create a primary key
	 */
	protected PrimaryKeyRef(String name, Table table,short deleteRule,short updateRule,short deferrability){
		// The constructor is protected, so instances come only from this package or subclasses.
		super(name,table,deleteRule,updateRule,deferrability);
	}


	/** (non-Javadoc)
	 * @see dbedit.internal.core.DbElement#getType()
	 */
	public int getType() {
		return 2048;
	}

}
