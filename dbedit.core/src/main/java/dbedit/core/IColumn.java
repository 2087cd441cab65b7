package dbedit.core;

/**
 * Represents a column of a table.
 */
public interface IColumn extends IDbElement, IContent {

	/**
	 * Returns the table of the column.
	 */
	public ITable getTable();

	/**
	 * Returns the SQL type (java.sql.Types) of the column.
	 */
	public int getDataType();

	/**
	 * Returns the database specific type name.
	 */
	public String getTypeName();

	public int getLength();

	public boolean isNullable();

	public boolean isPrimaryKey();

	public boolean isForeignKey();

	public boolean isUnique();

	public String getDefaultValue();

	public String getRemarks();

	/**
	 * Returns the column this (foreign key) column refers to, or null.
	 */
	public IColumn getReferenceColumn() throws DataException;
}
