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
}
