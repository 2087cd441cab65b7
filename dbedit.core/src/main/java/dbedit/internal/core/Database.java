/*
 * Represents one configured database and lazily caches its types, catalogs, schemas and tables,
 * each fetched once from the Dataspace given to the constructor and kept until refresh clears
 * them. Name lookups walk down these caches: a table is sought in a matching schema, then in a
 * catalog's default schema, and finally through the dataspace. Connection, transaction and query
 * calls are forwarded to the dataspace's JDBC manager. Queries run with persistence are renamed by
 * timestamp, kept in a list and saved through the local manager, while name-building helpers use
 * the quote, separator and flag fields.
 */
package dbedit.internal.core;

import dbedit.core.DataException;
import dbedit.core.ICatalog;
import dbedit.core.IConfiguration;
import dbedit.core.IContainer;
import dbedit.core.IDatabase;
import dbedit.core.IDbElement;
import dbedit.core.ISchema;
import dbedit.core.ITable;
import dbedit.core.IType;

import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A SQL database.
 * 
 */
public class Database extends DbElement implements IDatabase {
	
	private IConfiguration configuration;
	/**
	 * These caches start null and are filled on first access; refresh sets them back to null so
	 * the next call fetches again.
	 */
	private List types;
	private List catalogs;
	private List schemas;
	private List tables;	
	protected List persistedQueries;
	/**
	 * Quote string wrapped around schema, table and database names; removeQuotes uses only its
	 * first character.
	 */
	String identifierQuote;
	protected String catSeparator;
	protected String searchStringEscape;
	protected String selectedCatalogName;
	/**
	 * These flags decide whether getCompleteTableName emits catalog and schema names, and are also
	 * what supportsCatalogs and supportsSchema report.
	 */
	protected boolean catalogInStatement;
	protected boolean schemaInStatement;
	protected boolean hasStringCaseFunction;
	/**
	 * Compared against fixed codes by the stores...Identifiers methods, which inspect only the
	 * unquoted value.
	 */
	protected int quotedIdentifierStoreMethod;
	protected int unQuotedIdentifierStoreMethod;
	/**
	 * Set to true only when internalGetAllTables walks every schema without cancellation; refresh
	 * resets it.
	 */
	protected boolean tableInfoUptoDate;
		
	protected Database(IConfiguration configuration, Dataspace space) {
		// The element name comes from the configuration, or stays null when no configuration is
		// given.
		super(configuration != null ? configuration.getName() : null, space);
		this.configuration = configuration;
	}

	public IConfiguration getConfiguration() {
		return configuration;
	}

	public void connect(String password) throws DataException {
		space.openConnection(this, password);
	}
	
	/**
	 * Returns the first non-empty level: catalogs if any, else database-level schemas, else a flat
	 * list of all tables, so a database without catalogs or schemas shows its tables directly.
	 */
	public IDbElement[] getChildren(IProgressMonitor monitor) 
	throws DataException {
		IDbElement[] elements = getCatalogs();
		if (elements.length > 0) {
			return elements;
		}
		
		elements = getSchemas();
		if (elements.length > 0) {
			return elements;
		}
		
		elements = getAllTables(monitor);
		return elements;
	}
	
	/**
	 * Fetched once from the dataspace; each call returns a new array built from the cached list.
	 */
	public IType[] getTypes() throws DataException {
		if (types == null) {
			types = space.getTypes(this);
		}
		return (IType[]) types.toArray(new IType[types.size()]);
	}
	
	public ICatalog[] getCatalogs() throws DataException {
		if (catalogs == null) {
			catalogs = space.getCatalogs(this);			
		}
		return (ICatalog[]) catalogs.toArray(new ICatalog[catalogs.size()]);
	}
	
	public ICatalog getCatalog(String catalogName) throws DataException {
		return getCatalog(catalogName, false);
	}
	
	/**
	 * Loads the catalog cache if needed, then returns the first catalog whose name matches, or
	 * null; a null name matches nothing in either branch.
	 */
	public ICatalog getCatalog(String catalogName, boolean ignoreCase) 
	throws DataException {		
		if (catalogs == null) {
			getCatalogs();
		}
		
		int n = catalogs.size();
		for (int i = 0; i < n; i++) {
			ICatalog catalog = (ICatalog) catalogs.get(i);
			if (ignoreCase) {
				if (catalog.getName().equalsIgnoreCase(catalogName)) {
					return catalog;
				}
			} else {
				if (catalog.getName().equals(catalogName)) {
					return catalog;
				}				
			}
		}
		
		return null;
	}
	
	public String getCatalogName() {
		return selectedCatalogName;
	}
	
	public ISchema[] getSchemas() throws DataException {
		if (schemas == null) {
			// Passing a null catalog asks the dataspace for schemas not tied to any catalog.
			schemas = space.getSchemas(null, this);
		}
		return (ISchema[]) schemas.toArray(new ISchema[schemas.size()]);
	}
	
	public ISchema getSchema(String catalogName, String schemaName) 
	throws DataException {
		return getSchema(catalogName, schemaName, false);
	}

	/**
	 * When a catalog name is given and found, only that catalog's schemas are searched; otherwise,
	 * including when the catalog is unknown, the database-level schemas are used. Returns the
	 * first name match, or null.
	 */
	public ISchema getSchema(String catalogName, String schemaName, 
			boolean ignoreCase) throws DataException {
		ISchema[] schemas = null;
		
		if (catalogName != null) {
			ICatalog catalog = getCatalog(catalogName, ignoreCase);
			if (catalog != null) {
				schemas = catalog.getSchemas();
			}
		} 
		
		if (schemas == null) {
			schemas = getSchemas();
		}
		
		if (schemas != null) {
			for (int i = 0; i < schemas.length; i++) {
				if (ignoreCase) {
					if (schemas[i].getName().equalsIgnoreCase(schemaName)) {
						return schemas[i];
					}
				} else {
					if (schemas[i].getName().equals(schemaName)) {
						return schemas[i];
					}					
				}
			}
		} else {
			return null;
		}
				
		return null;
	}
	
	/**
	 * Falls back in three steps: the named schema's tables, then the default schema of the named
	 * catalog, then every table of the database.
	 */
	public ITable[] getTables(String catalogName, String schemaName)
	throws DataException {
		ISchema schema = getSchema(catalogName, schemaName);
		if (schema != null) {
			return schema.getTables(null);
		}

		ICatalog catalog = getCatalog(catalogName);
		if (catalog != null) {
			return catalog.getDefaultSchema().getTables(null);
		}
		
		return getAllTables(null);
	}
	
	/**
	 * The result of the first walk is cached even when cancellation cut it short, so later calls
	 * return that partial list until refresh.
	 */
	public ITable[] getAllTables(IProgressMonitor monitor) 
	throws DataException {		
		if (tables == null) {
			tables = internalGetAllTables(monitor);
		}
		return (ITable[])tables.toArray(new ITable[tables.size()]);
	}
	
	private List internalGetAllTables(IProgressMonitor monitor) 
	throws DataException {
		List allTables = new ArrayList();
		ICatalog[] catalogs = null;
		// A failure while listing catalogs is passed to ErrorHandler and treated as no catalogs,
		// so the walk still tries schemas.
		try {
			catalogs = getCatalogs();
		} catch (DataException e) {
			ErrorHandler.handle(e);
		}		

		// Cancellation is checked after each metadata call and after each added table; an early
		// return leaves tableInfoUptoDate unchanged.
		if (monitor != null && monitor.isCanceled()) {
			return allTables;
		}		

		if (catalogs == null || catalogs.length == 0) {
			//database does not support catalogs
			ISchema[] schemas = null;

			try {
				schemas = getSchemas();
			} catch (DataException e) {
				ErrorHandler.handle(e);
			}

			if (monitor != null && monitor.isCanceled()) {
				return allTables;
			}			
			
			// With neither catalogs nor schemas, tables come straight from the dataspace, using
			// whatever schema getSchema finds for the name "%", which is null when no schema bears
			// that name.
			if (schemas == null || schemas.length == 0) {
				//database does not support schemas either
				allTables.addAll(space.getTables(null, (Schema)getSchema(null, "%"), this, monitor)); //$NON-NLS-1$
			} else {
				for (int i = 0; i < schemas.length; i++) {				
					ITable[] sTables = schemas[i].getTables(monitor);
					for (int k = 0; k < sTables.length; k++) {				
						allTables.add(sTables[k]);
						if (monitor != null && monitor.isCanceled()) {
							return allTables;
						}						
					}
				}
			}
		} else {
			for (int i = 0; i < catalogs.length; i++) {
				ISchema[] schemas = null;

				try {
					schemas = catalogs[i].getSchemas();
				} catch (DataException e) {
					ErrorHandler.handle(e);
				}
				
				if (monitor != null && monitor.isCanceled()) {
					return allTables;
				}						
				
				// A catalog without schemas is still searched through its default schema.
				if (schemas == null || schemas.length == 0) {					
					schemas = new ISchema[]{catalogs[i].getDefaultSchema()};
				} 
				
				for (int j = 0; j < schemas.length; j++) { 
					ITable[] sTables = schemas[j].getTables(monitor);
					for (int k = 0; k < sTables.length; k++) {
						allTables.add(sTables[k]);
						if (monitor != null && monitor.isCanceled()) {
							return allTables;
						}						
					}				
				}
			}
		}
		
		tableInfoUptoDate = true;
		return allTables;
	}
	
	public ITable getTable(String catalogName, String schemaName, String tableName)
	throws DataException {
		return getTable(catalogName, schemaName, tableName, false);
	}
	
	/**
	 * A null table name yields null at once; otherwise the same schema, catalog-default and
	 * dataspace fallback as getTables is used, with the case flag passed to each step.
	 */
	public ITable getTable(String catalogName, String schemaName, 
			String tableName, boolean ignoreCase) throws DataException {
		
		if (tableName == null) {
			return null;
		}
		
		Schema schema = (Schema)getSchema(catalogName, schemaName, ignoreCase);
		if (schema != null) {
			return schema.getTable(tableName, ignoreCase);
		}
		
		ICatalog catalog = getCatalog(catalogName, ignoreCase);
		if (catalog != null) {
			return ((Schema)catalog.getDefaultSchema()).getTable(tableName, ignoreCase);
		}
		
		return space.getTable(null, null, tableName, ignoreCase, this);
	}
	
	/**
	 * Builds a result table from the SQL through the JDBC manager; with persistent set, the table
	 * is also renamed, recorded and saved locally.
	 */
	public ITable execute(String sqlQuery, boolean persistent) 
	throws DataException {
		Table table = space.getJdbcManager().getTableFromStatement(this, sqlQuery);
		if (persistent) {
			persistQuery(table);
		}
		return table;
	}
	
	/**
	 * Same as the string form, but hands the JDBC manager an id object together with parallel
	 * arrays of parameter types and values.
	 */
	public ITable execute(Object id, int[] types, Object[] parameters, 
			boolean persistent) throws DataException { 		
		Table table = space.getJdbcManager().getTableFromStatement(this, id, 
				types, parameters);
		if (persistent) {
			persistQuery(table);
		}
		return table;
	}
	
	public Object createQuery(String sqlQuery) throws DataException {
		return space.getJdbcManager().prepareStatement(this, sqlQuery);
	}
	
	private void persistQuery(Table table) {
		if (table == null) {
			return;
		}
		
		// The table is renamed to the current date and time in the default locale's format.
		table.name = DateFormat.getDateTimeInstance().format(new Date());
		// The list belongs to the table's own database, not necessarily this instance, and is
		// created on first use.
		if (table.database.persistedQueries == null) {
			table.database.persistedQueries = new ArrayList();
		}
		table.database.persistedQueries.add(table);
		saveTable(table);
	}
	
	protected void saveTable(Table table) {
		// Both flags are set before saving so the local manager stores the table with its
		// database; a failed save is only logged and the flags stay set.
		table.database.setOffLineAvailable(true);
		table.setOffLineAvailable(true);
		try {
			getLocalManager().save(table.database, null, 0);
		} catch (Exception e) {
			ErrorHandler.logError(new StringBuffer("Couldn't save ").append(//$NON-NLS-1$
					table.database).toString(), e); 
		}
	}

	/**
	 * Closes the connection when the object is garbage collected; any error is swallowed.
	 */
	protected void finalize() throws Throwable {
		try {
			disconnect();
		} catch (Throwable t) {
		}
	}
	
	public void disconnect() throws DataException {
		space.closeConnection(this);
	}

	/**
	 * Refreshes every cached catalog, schema and table, empties the lists, nulls all four caches
	 * so the next access reloads them, then lets the dataspace invalidate locally stored data.
	 */
	public void refresh() throws DataException {
		if (catalogs != null) {
			for (int i = 0; i < catalogs.size(); i++) {
				((Catalog)catalogs.get(i)).refresh();
			}
			catalogs.clear();
		}
		
		if (schemas != null) {
			for (int i = 0; i < schemas.size(); i++) {
				((Schema)schemas.get(i)).refresh();
			}
			schemas.clear();
		}
		
		if (tables != null) {
			for (int i = 0; i < tables.size(); i++) {
				((Table)tables.get(i)).refresh();
			}
			tables.clear();
		}
		
		if (types != null) {
			types.clear();
		}
		
		catalogs = null;
		schemas = null;
		tables = null;
		types = null;
		
		tableInfoUptoDate = false;
		
		space.refresh(this);
	}	
		
	/**
	 * A disconnected database named sales prints as the parent's text followed by [sales(not
	 * connected)].
	 */
	public String toString() {
		return 	new StringBuffer(String.valueOf(super.toString())).append(
					"[").append(name).append( //$NON-NLS-1$
					"(").append(isConnected() ? "" : "not ").append( //$NON-NLS-2$ //$NON-NLS-1$
					"connected)]").toString(); //$NON-NLS-1$
	}
	
	/**
	 * The catalog is appended unquoted with catSeparator, schema and table are wrapped in
	 * identifierQuote, and a dot joins schema and table only when both are present. With catalog
	 * c, separator '.', schema s, table t and quote '"', the result is c."s"."t"; a catalog or
	 * schema is left out when null, empty or its statement flag is false.
	 */
	protected String getCompleteTableName(String catalogName, String schemaName, 
			String tableName) {
		boolean hasCatalog = catalogName != null && catalogName.length() > 0 &&
			catalogInStatement;
		boolean hasSchema = schemaName != null && schemaName.length() > 0 && 
			schemaInStatement;
		boolean hasTable = tableName != null && tableName.length() > 0;

		return new StringBuffer(
						hasCatalog ? 
							new StringBuffer(catalogName).append(
									catSeparator).toString() 
							: "") //$NON-NLS-1$
					.append(
						hasSchema ?
							new StringBuffer(String.valueOf(identifierQuote)).append(
									schemaName).append(
									identifierQuote).append(
									hasTable ? "." : "")  //$NON-NLS-2$ //$NON-NLS-1$
									.toString()
							: "") //$NON-NLS-1$
					.append(
						hasTable ?
							new StringBuffer(String.valueOf(identifierQuote)).append(
									tableName).append(
									identifierQuote).toString() 
							: "") //$NON-NLS-1$
				.toString();
	}
	
	/**
	 * With quoted true the name field is wrapped in identifierQuote; this uses the stored name
	 * rather than getName.
	 */
	public String getCompleteName(boolean quoted) {
		return quoted ? 
				new StringBuffer(String.valueOf(identifierQuote)).append(name).append(identifierQuote).toString()
				: name;
	}
	
	/** 
	 * Returns the string without the identifier quotes.
	 * @return the unquoted string
	 */
	public String removeQuotes(String string) {
		if (string == null) return null;
		
		// Tracks whether the scan is inside a single-quoted string literal.
		boolean inQuotes = false;
		
		StringBuffer sb = new StringBuffer();
		
		// Without a quote string there is nothing to strip, so the input is returned as is.
		if (identifierQuote == null || identifierQuote.length() == 0) {
			return string;		
		}
		
		char quote = identifierQuote.charAt(0);
		
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			
			// Identifier quotes are dropped outside literals and kept inside them: with quote '"',
			// the input "a b" becomes a b, while 'x"y' keeps its quote.
			if (c == quote) {
				if (inQuotes) {
					sb.append(c);
				}
			} else {
				//identifier quotes inside string literals are kept, null characters are dropped
				switch (c) {
					case '\0':
						break;
						
					case '\'':
						inQuotes = !inQuotes;
						sb.append(c);
						break;
						
					default:
						sb.append(c);
				}
			}			
		}
		
		return sb.toString();
	}
	
	public boolean isConnected() {
		return space.isConnected(this);
	}	

	public int getType() {
		return 32;
	}

	/**
	 * Prefers the configuration's current name over the name stored at construction.
	 */
	public String getName() {
		return configuration != null ? configuration.getName() : name;
	}

	public IContainer getContainer() {
		return null;
	}

	public boolean supportsSchema() {
		return schemaInStatement;
	}

	public boolean supportsCaseConversion() {
		return hasStringCaseFunction;
	}
	
	public boolean supportsCatalogs() {
		return catalogInStatement;
	}

	public boolean storesMixedCaseIdentifiers() {
		// Checks the unquoted store method against a fixed code; the three stores methods test
		// distinct codes, so at most one returns true.
		if (unQuotedIdentifierStoreMethod == 3) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean storesLowerCaseIdentifiers() {
		if (unQuotedIdentifierStoreMethod == 2) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean storesUpperCaseIdentifiers() {
		if (unQuotedIdentifierStoreMethod == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	public int getQuotedIdentifierStoreMethod() {
		return quotedIdentifierStoreMethod;
	}
	
	public int getUnquotedIdentifierStoreMethod() {
		return unQuotedIdentifierStoreMethod;
	}
	
	public boolean isTableInfoUpToDate() {
		return tableInfoUptoDate;
	}	
	
	public void commit() throws DataException {
		try {
			// Each transaction call fetches the connection from the JDBC manager and wraps any
			// SQLException in a DataException.
			space.getJdbcManager().getConnection(this).commit();
		} catch (SQLException e) {
			throw new DataException(e);
		}
	}
	
	public void rollback() throws DataException {
		try {
			space.getJdbcManager().getConnection(this).rollback();
		} catch (SQLException e) {
			throw new DataException(e);
		}
	}

	public boolean getAutoCommit() throws DataException {
		try {
			return space.getJdbcManager().getConnection(this).getAutoCommit();
		} catch (SQLException e) {
			throw new DataException(e);
		}
	}

	public void setAutoCommit(boolean autoCommit) throws DataException {
		try {
			space.getJdbcManager().getConnection(this).setAutoCommit(autoCommit);
		} catch (SQLException e) {
			throw new DataException(e);
		}
	}
	
	public ITable[] getPersistedQueries() {
		// Returns an empty array, never null, when no query has been persisted.
		if (persistedQueries == null) {
			return new ITable[0];
		}
		return (ITable[])persistedQueries.toArray(new ITable[persistedQueries.size()]);
	}	
	
	public String getDatabaseVersionInfo() {
		return space.getJdbcManager().getDatabaseInfo(this);
	}

	public String getDriverVersionInfo() {
		return space.getJdbcManager().getDriverInfo(this);
	}

	public void reconnect(String password) throws DataException {
		space.getJdbcManager().reopenConnection(this, password);
	}
}
