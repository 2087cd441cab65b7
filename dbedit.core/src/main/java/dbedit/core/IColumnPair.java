package dbedit.core;

/**
 * A pair of columns joined by a key reference.
 */
public interface IColumnPair extends IDbElement {

	/**
	 * Returns the column of the referenced (primary key) table.
	 */
	public IColumn getOrigin();

	/**
	 * Returns the column of the referring (foreign key) table.
	 */
	public IColumn getReferrer();
}
