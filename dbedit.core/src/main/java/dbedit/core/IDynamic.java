package dbedit.core;

/**
 * A table built from a query result, which may be renamed.
 */
public interface IDynamic extends ITable {

	/**
	 * Renames the table.
	 */
	public void setName(String name);
}
