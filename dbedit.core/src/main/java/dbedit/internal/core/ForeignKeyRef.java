package dbedit.internal.core;

import dbedit.core.IForeignKeyRef;
import dbedit.core.IKeyRef;

/**
 * A default implementation of IForeignKeyRef
 * <br>
 * (Don't use this class outside of {@link dbedit.internal.core} package!)
 */
public class ForeignKeyRef extends KeyRef implements IForeignKeyRef {

	/**
	 * @param name the name of the constraint
	 * @param table the table this constraint belongs to
	 */
	protected ForeignKeyRef(String name, Table table, short deleteRule, short updateRule, short deferrability) {
		super(name, table, deleteRule, updateRule, deferrability);
	}
	
	/**
	 * @see IForeignKeyRef#getReference()
	 */
	public IKeyRef.IRefTable getReference() {	
		// Only the first reference table is returned. The result is null until a column pair has
		// been added.
		IKeyRef.IRefTable[] tables = getReferenceTables();
		if (tables.length > 0) {
			return tables[0];
		}
		return null;
	}

	/**
	 * @see IDbElement#getType()
	 */
	public int getType() {
		return 4096;
	}
}
