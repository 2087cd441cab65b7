package dbedit.core;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A database reached through one connection configuration.
 */
public interface IDatabase extends IContainer {

// METHODS

	/**
	 * Returns the connection configuration of the database.
	 */
	public IConfiguration getConfiguration();

	/**
	 * Opens the connection.
	 */
	public void connect(String password) throws DataException;

	/**
	 * Closes and opens the connection again.
	 */
	public void reconnect(String password) throws DataException;

	/**
	 * Closes the connection.
	 */
	public void disconnect() throws DataException;

	/**
	 * Answers whether the connection is open.
	 */
	public boolean isConnected();

	/**
	 * Executes a statement and returns its result as a table.
	 * @param persistent whether the query is kept with the database
	 */
	public ITable execute(String sqlQuery, boolean persistent) throws DataException;

	/**
	 * Returns the queries kept with the database.
	 */
	public ITable[] getPersistedQueries();

	public boolean getAutoCommit() throws DataException;

	public void setAutoCommit(boolean autoCommit) throws DataException;

	public void commit() throws DataException;

	public void rollback() throws DataException;

	public ICatalog[] getCatalogs() throws DataException;

	public ICatalog getCatalog(String catalogName) throws DataException;

	/**
	 * Returns the name of the current catalog.
	 */
	public String getCatalogName();

	public ISchema[] getSchemas() throws DataException;

	public ISchema getSchema(String catalogName, String schemaName) throws DataException;

	public ITable[] getTables(String catalogName, String schemaName) throws DataException;

	public ITable[] getAllTables(IProgressMonitor monitor) throws DataException;

	public ITable getTable(String catalogName, String schemaName, String tableName)
		throws DataException;

	public ITable getTable(String catalogName, String schemaName, String tableName,
		boolean ignoreCase) throws DataException;

	/**
	 * Returns the data types the database supports.
	 */
	public IType[] getTypes() throws DataException;

	public String getDatabaseVersionInfo();

	public String getDriverVersionInfo();

	/**
	 * How quoted identifiers are stored: 1 upper case, 2 lower case, 3 mixed case.
	 */
	public int getQuotedIdentifierStoreMethod();

	/**
	 * How unquoted identifiers are stored: 1 upper case, 2 lower case, 3 mixed case.
	 */
	public int getUnquotedIdentifierStoreMethod();

	public boolean storesLowerCaseIdentifiers();

	public boolean storesMixedCaseIdentifiers();

	public boolean storesUpperCaseIdentifiers();

	public boolean supportsCaseConversion();

	public boolean supportsCatalogs();

	public boolean supportsSchema();
}
