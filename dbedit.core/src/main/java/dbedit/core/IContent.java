package dbedit.core;

/**
 * An element whose rows can be retrieved.
 */
public interface IContent {

	/**
	 * Retrieves rows; every row is passed as <code>Object[]</code> to the observer.
	 * @param observer receives the rows, errors and the end of retrieval
	 * @param filter restricts columns and rows, may be null
	 * @param refresh whether to read again from the source
	 * @param start first row (or column offset), -1 for none
	 * @param end last row (or number of columns), -1 for none
	 * @param sortColumns the columns to sort by
	 * @param sortDirections the sort directions, true for ascending
	 * @param maxRows the maximum number of rows, 0 for all
	 * @param block whether to wait for the retrieval to end
	 */
	public void getContent(IContentObserver observer, IContentFilter filter, boolean refresh,
		int start, int end, int[] sortColumns, boolean[] sortDirections, int maxRows, boolean block);

	/**
	 * Answers whether there is content to retrieve.
	 */
	public boolean hasContent();
}
