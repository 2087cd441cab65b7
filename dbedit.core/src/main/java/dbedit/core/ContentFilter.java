package dbedit.core;

/**
 * A content filter made of a column list and a where clause. Filters are equal when both
 * texts are equal.
 */
public class ContentFilter implements IContentFilter {

// ATTRIBUTES

	private String columnList;
	private String whereClause;

// CONSTRUCTORS

	/**
	 * Creates a filter on all columns.
	 * @param whereClause the where clause without the keyword, may be null
	 */
	public ContentFilter(String whereClause) {
		this(null, whereClause);
	}

	/**
	 * @param columnList the column list, null for all columns
	 * @param whereClause the where clause without the keyword, may be null
	 */
	public ContentFilter(String columnList, String whereClause) {
		this.columnList = columnList;
		this.whereClause = whereClause;
	}

// METHODS

	public String getColumnList() {
		return columnList;
	}

	public void setColumnList(String columnList) {
		this.columnList = columnList;
	}

	public String getWhereClause() {
		return whereClause;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof ContentFilter))
			return false;
		ContentFilter other = (ContentFilter)obj;
		return (columnList == null ? other.columnList == null : columnList.equals(other.columnList))
			&& (whereClause == null ? other.whereClause == null : whereClause.equals(other.whereClause));
	}

	public int hashCode() {
		return (columnList == null ? 0 : columnList.hashCode()) * 31
			+ (whereClause == null ? 0 : whereClause.hashCode());
	}

	public String toString() {
		return new StringBuffer("[").append(columnList).append("] where ").append(whereClause).toString(); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
