package dbedit.core;

/**
 * Receives the rows of a content retrieval.
 * @see IContent#getContent
 */
public interface IContentObserver {

	/**
	 * A row has been retrieved (an <code>Object[]</code>).
	 */
	public void elementRetrieved(Object element);

	/**
	 * An error occurred during the retrieval.
	 */
	public void handleException(Throwable exception);

	/**
	 * The retrieval has ended.
	 */
	public void retrievalDone();

	/**
	 * Answers whether the observer still wants rows; false stops the retrieval.
	 */
	public boolean isConnected();

	/**
	 * The retrieval has reached a step: 0 reading the columns, 1 selecting, 2 fetching the rows,
	 * 3 the rows are delivered.
	 */
	public void subProcess(int number);
}
