package dbedit.core;

/**
 * Access to the database model and its events.
 */
public interface IDataspace {

	/**
	 * Returns the root of the model.
	 */
	public IDataRoot getRoot();

	public void addMessageListener(IMessageListener listener);

	public void removeMessageListener(IMessageListener listener);

	public void addStateChangeListener(IStateChangeListener listener);

	public void removeStateChangeListener(IStateChangeListener listener);

	/**
	 * Sets the handler asked when the execution of a statement fails.
	 */
	public void setErrorHandler(IErrorHandler handler);
}
