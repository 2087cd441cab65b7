package dbedit.core;

/**
 * Restricts the columns and rows of a content retrieval.
 */
public interface IContentFilter {

	/**
	 * Returns the SQL text of the column list, or null for all columns.
	 */
	public String getColumnList();

	/**
	 * Returns the SQL text of the where clause (without the keyword), or null.
	 */
	public String getWhereClause();
}
