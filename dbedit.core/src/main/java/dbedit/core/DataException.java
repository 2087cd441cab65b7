package dbedit.core;

/**
 * Signals a failure while accessing the database model or the database behind it.
 * The failing SQL statement, if any, travels with the exception so that it can be shown
 * (and edited for a retry) to the user.
 */
public class DataException extends Exception {

// ATTRIBUTES

	private String sqlStatement;

// CONSTRUCTORS

	/**
	 * Creates an exception caused by the given reason.
	 * @param reason the underlying exception, may be null
	 */
	public DataException(Throwable reason) {
		super(reason);
	}

	/**
	 * Creates an exception with a message and no underlying reason.
	 */
	public DataException(String message) {
		super(message);
	}

	/**
	 * Creates an exception with a message, caused by the given reason.
	 */
	public DataException(String message, Throwable reason) {
		super(message, reason);
	}

	/**
	 * Creates an exception caused by the given reason while executing the given SQL statement.
	 * @param message the message
	 * @param reason the underlying exception, may be null
	 * @param sqlStatement the statement that failed
	 */
	public DataException(String message, Throwable reason, String sqlStatement) {
		super(message, reason);
		this.sqlStatement = sqlStatement;
	}

// METHODS

	/**
	 * Returns the underlying exception, or null.
	 */
	public Throwable getReason() {
		return getCause();
	}

	/**
	 * Returns the SQL statement whose execution failed, or null when the failure was not
	 * caused by a statement.
	 */
	public String getSQLStatement() {
		return sqlStatement;
	}
}
