package dbedit.core;

/**
 * Handles errors during the execution of SQL statements.
 */
public interface IErrorHandler {

	/**
	 * Called when a statement failed.
	 * @param exception the error, carrying the failed statement
	 * @return the (possibly edited) statement to retry, or null to give up
	 */
	public String errorOccurred(DataException exception);
}
