package dbedit.core;

/**
 * A foreign key reference from a table to the primary key of another table.
 */
public interface IForeignKeyRef extends IKeyRef {

	/**
	 * Returns the referenced table with its column pairs.
	 */
	public IKeyRef.IRefTable getReference();
}
