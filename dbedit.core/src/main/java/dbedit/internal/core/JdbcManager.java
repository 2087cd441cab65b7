package dbedit.internal.core;

import dbedit.core.DataException;
import dbedit.core.DbEditCore;
import dbedit.core.IColumn;
import dbedit.core.IConfiguration;
import dbedit.core.IContentFilter;
import dbedit.core.IContentObserver;
import dbedit.core.IDatabase;
import dbedit.core.IErrorHandler;
import dbedit.core.IMessageListener;
import dbedit.core.ITable;
import dbedit.core.NoBackendException;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Preferences;

/**
 * Does all JDBC work of the core: connections, meta data, table content and statements. Every
 * statement it runs is reported to the message listeners with level 1; code 1 announces a new
 * connection, code 2 its end and code 3 a statement.
 */
public class JdbcManager {

	private static final String KEY_AUTOCOMMIT = "dbedit.core.autocommit"; //$NON-NLS-1$
	private static final String KEY_SCROLLABLE = "dbedit.core.scrollableResult"; //$NON-NLS-1$
	private static final String KEY_QUOTE = "dbedit.core.quoteOverride"; //$NON-NLS-1$
	/** The prefix of the configuration properties that are not handed to the driver */
	private static final String CORE_PREFIX = "dbedit.core."; //$NON-NLS-1$
	private static final String[] TABLE_TYPES = { "TABLE", "VIEW", "ALIAS", "SYNONYM", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		"SYSTEM TABLE", "LOCAL TEMPORARY", "GLOBAL TEMPORARY" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private Map connections;
	private Map preparedQueries;
	private List listeners;
	private JdbcOptions options;
	private Preferences preferences;

	public void startup(Preferences prefs) {
		preferences = prefs;
		options = new JdbcOptions(prefs);
		prefs.addPropertyChangeListener(options);
		connections = Collections.synchronizedMap(new HashMap());
		preparedQueries = Collections.synchronizedMap(new WeakHashMap());
		listeners = new ArrayList();
	}

	public void shutdown() {
		preferences.removePropertyChangeListener(options);
		Object[] databases = connections.keySet().toArray();
		for (int i = 0; i < databases.length; i++) {
			try {
				closeConnection((IDatabase) databases[i]);
			} catch (DataException e) {
				ErrorHandler.handle(e);
			}
		}
	}

	public void addMessageListener(IMessageListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public void removeMessageListener(IMessageListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	private void fireMessage(int code, Object origin, Object message) {
		IMessageListener[] all;
		synchronized (listeners) {
			all = (IMessageListener[]) listeners.toArray(new IMessageListener[listeners.size()]);
		}
		for (int i = 0; i < all.length; i++) {
			try {
				all[i].message(IMessageListener.LEVEL_LOG, code, origin, message);
			} catch (RuntimeException e) {
				ErrorHandler.handle(e);
			}
		}
	}

	public boolean isConnected(IDatabase database) {
		return connections.get(database) != null;
	}

	/**
	 * Connects with the configuration's driver, URL, user and the given password. Additional
	 * properties of the configuration go to the driver, except the core's own ones.
	 */
	public void openConnection(Database database, String password) throws DataException {
		if (isConnected(database)) {
			return;
		}
		IConfiguration configuration = database.getConfiguration();
		Driver driver = DbEditCore.getDefault().getDriverManager().getDriver(configuration);
		Properties info = new Properties();
		for (Iterator it = configuration.getAdditionalPropertyKeys(); it.hasNext();) {
			String key = (String) it.next();
			if (!key.startsWith(CORE_PREFIX)) {
				info.setProperty(key, configuration.getAdditionalProperty(key));
			}
		}
		if (configuration.getUser() != null) {
			info.setProperty("user", configuration.getUser()); //$NON-NLS-1$
		}
		if (password != null) {
			info.setProperty("password", password); //$NON-NLS-1$
		}
		Connection connection = null;
		try {
			connection = driver.connect(configuration.getUrl(), info);
			if (connection == null) {
				throw new DataException("The driver didn't accept URL:" + configuration.getUrl()); //$NON-NLS-1$
			}
			connection.setAutoCommit(Boolean.valueOf(
					configuration.getAdditionalProperty(KEY_AUTOCOMMIT)).booleanValue());
			readDatabaseInfo(database, connection);
		} catch (SQLException e) {
			close(connection);
			throw new DataException(e);
		}
		connections.put(database, connection);
		fireMessage(1, database, new StringBuffer(database.getName()).append(" (") //$NON-NLS-1$
				.append(configuration.getUrl()).append(')').toString());
	}

	private void close(Connection connection) {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
			ErrorHandler.handle(e);
		}
	}

	/**
	 * Fills the identifier facts of the database. A configured quote override replaces the
	 * driver's identifier quote.
	 */
	private void readDatabaseInfo(Database database, Connection connection) throws SQLException {
		DatabaseMetaData meta = connection.getMetaData();
		String quote = database.getConfiguration().getAdditionalProperty(KEY_QUOTE);
		if (quote == null) {
			quote = meta.getIdentifierQuoteString();
			// a blank quote string means that quoting is not supported
			if (quote == null || quote.trim().length() == 0) {
				quote = ""; //$NON-NLS-1$
			}
		}
		database.identifierQuote = quote;
		database.catSeparator = meta.getCatalogSeparator();
		database.searchStringEscape = meta.getSearchStringEscape();
		database.selectedCatalogName = connection.getCatalog();
		database.catalogInStatement = meta.supportsCatalogsInDataManipulation();
		database.schemaInStatement = meta.supportsSchemasInDataManipulation();
		String functions = meta.getStringFunctions();
		database.hasStringCaseFunction = functions != null
				&& functions.toUpperCase().indexOf("LOWER") >= 0; //$NON-NLS-1$
		database.quotedIdentifierStoreMethod = meta.storesUpperCaseQuotedIdentifiers() ? 1
				: meta.storesLowerCaseQuotedIdentifiers() ? 2
				: meta.storesMixedCaseQuotedIdentifiers() ? 3 : 0;
		database.unQuotedIdentifierStoreMethod = meta.storesUpperCaseIdentifiers() ? 1
				: meta.storesLowerCaseIdentifiers() ? 2
				: meta.storesMixedCaseIdentifiers() ? 3 : 0;
	}

	public void reopenConnection(Database database, String password) throws DataException {
		closeConnection(database);
		openConnection(database, password);
	}

	public void closeConnection(IDatabase database) throws DataException {
		Connection connection = (Connection) connections.remove(database);
		if (connection == null) {
			return;
		}
		try {
			connection.close();
		} catch (SQLException e) {
			throw new DataException(e);
		} finally {
			fireMessage(2, database, database.getName());
		}
	}

	/**
	 * @throws NoBackendException if the database is not connected
	 */
	public Connection getConnection(Database database) throws DataException {
		Connection connection = (Connection) connections.get(database);
		if (connection == null) {
			throw new NoBackendException();
		}
		return connection;
	}

	/**
	 * Returns the product name and version of the database, or null when not connected.
	 */
	public String getDatabaseInfo(Database database) {
		return getInfo(database, false);
	}

	/**
	 * Returns the name and version of the driver, or null when not connected.
	 */
	public String getDriverInfo(Database database) {
		return getInfo(database, true);
	}

	private String getInfo(Database database, boolean driver) {
		Connection connection = (Connection) connections.get(database);
		try {
			if (connection != null) {
				DatabaseMetaData meta = connection.getMetaData();
				return driver ? meta.getDriverName() + ' ' + meta.getDriverVersion()
						: meta.getDatabaseProductName() + ' ' + meta.getDatabaseProductVersion();
			}
		} catch (SQLException e) {
			ErrorHandler.handle(e);
		}
		return null;
	}

	private DatabaseMetaData getMetaData(Database database) throws DataException {
		try {
			return getConnection(database).getMetaData();
		} catch (SQLException e) {
			throw new DataException(e);
		}
	}

	private static String catalogName(Catalog catalog) {
		return catalog != null ? catalog.name : null;
	}

	/**
	 * The unnamed default schema of a catalog stands for no schema.
	 */
	private static String schemaName(Schema schema) {
		return schema != null && schema.name.length() > 0 ? schema.name : null;
	}

	public List getCatalogs(Database database) throws DataException {
		List list = new ArrayList();
		ResultSet rs = null;
		try {
			rs = getMetaData(database).getCatalogs();
			while (rs.next()) {
				list.add(new Catalog(rs.getString("TABLE_CAT"), database)); //$NON-NLS-1$
			}
		} catch (SQLException e) {
			throw new DataException(e);
		} finally {
			CoreUtilities.closeResultSetAndStatement(rs);
		}
		return list;
	}

	public List getSchemas(Catalog catalog, Database database) throws DataException {
		List list = new ArrayList();
		ResultSet rs = null;
		try {
			DatabaseMetaData meta = getMetaData(database);
			rs = catalog != null ? meta.getSchemas(catalog.name, null) : meta.getSchemas();
			while (rs.next()) {
				list.add(new Schema(rs.getString("TABLE_SCHEM"), catalog, database)); //$NON-NLS-1$
			}
		} catch (SQLException e) {
			throw new DataException(e);
		} finally {
			CoreUtilities.closeResultSetAndStatement(rs);
		}
		return list;
	}

	/**
	 * The JDBC table type as one of the ITable.TABLE_TYPE codes; "BASE TABLE" is a table, any
	 * unknown type gives 0.
	 */
	private static int getTableType(String type) {
		if ("BASE TABLE".equalsIgnoreCase(type)) { //$NON-NLS-1$
			return ITable.TABLE_TYPE_TABLE;
		}
		for (int i = 0; i < TABLE_TYPES.length; i++) {
			if (TABLE_TYPES[i].equalsIgnoreCase(type)) {
				return i + 1;
			}
		}
		return 0;
	}

	public List getTables(Catalog catalog, Schema schema, Database database,
			IProgressMonitor monitor) throws DataException {
		List list = new ArrayList();
		ResultSet rs = null;
		try {
			rs = getMetaData(database).getTables(catalogName(catalog),
					schemaName(schema), "%", null); //$NON-NLS-1$
			while (rs.next() && (monitor == null || !monitor.isCanceled())) {
				list.add(createTable(rs, catalog, schema, database));
			}
		} catch (SQLException e) {
			throw new DataException(e);
		} finally {
			CoreUtilities.closeResultSetAndStatement(rs);
		}
		return list;
	}

	private Table createTable(ResultSet rs, Catalog catalog, Schema schema, Database database)
	throws SQLException {
		Table table = new Table(rs.getString("TABLE_NAME"), catalog, schema, //$NON-NLS-1$
				getTableType(rs.getString("TABLE_TYPE")), database); //$NON-NLS-1$
		table.remarks = rs.getString("REMARKS"); //$NON-NLS-1$
		return table;
	}

	/**
	 * Returns the first table of the catalog and schema with the given name, or null.
	 */
	public Table getTable(Catalog catalog, Schema schema, String tableName, boolean ignoreCase,
			Database database) throws DataException {
		ResultSet rs = null;
		try {
			rs = getMetaData(database).getTables(catalogName(catalog),
					schemaName(schema), ignoreCase ? "%" : tableName, null); //$NON-NLS-1$
			while (rs.next()) {
				String name = rs.getString("TABLE_NAME"); //$NON-NLS-1$
				if (ignoreCase ? name.equalsIgnoreCase(tableName) : name.equals(tableName)) {
					return createTable(rs, catalog, schema, database);
				}
			}
		} catch (SQLException e) {
			throw new DataException(e);
		} finally {
			CoreUtilities.closeResultSetAndStatement(rs);
		}
		return null;
	}

	public List getTypes(Database database) throws DataException {
		List list = new ArrayList();
		ResultSet rs = null;
		try {
			rs = getMetaData(database).getTypeInfo();
			while (rs.next()) {
				list.add(new Type(rs.getString("TYPE_NAME"), rs.getInt("DATA_TYPE"), //$NON-NLS-1$ //$NON-NLS-2$
						rs.getInt("PRECISION"), rs.getString("CREATE_PARAMS"), //$NON-NLS-1$ //$NON-NLS-2$
						rs.getShort("NULLABLE") == DatabaseMetaData.typeNullable)); //$NON-NLS-1$
			}
		} catch (SQLException e) {
			throw new DataException(e);
		} finally {
			CoreUtilities.closeResultSetAndStatement(rs);
		}
		return list;
	}

	/**
	 * The columns of a table from the meta data. A dynamic table's columns are those of its
	 * query's result; a statement without result set has none.
	 */
	public List getColumns(Table table) throws DataException {
		if (table.isDynamic()) {
			if (!table.hasContent()) {
				return new ArrayList();
			}
			Statement statement = null;
			try {
				statement = getConnection(table.database).createStatement();
				statement.setMaxRows(1);
				ResultSet rs = statement.executeQuery((String) table.getUserData(ITable.KEY_QUERY));
				return getResultColumns(table, rs.getMetaData());
			} catch (SQLException e) {
				throw new DataException(e);
			} finally {
				close(statement);
			}
		}
		List list = new ArrayList();
		ResultSet rs = null;
		try {
			rs = getMetaData(table.database).getColumns(catalogName(table.catalog), schemaName(table.schema),
					table.name, "%"); //$NON-NLS-1$
			while (rs.next()) {
				// the table name is a pattern, so '_' in it may match other tables
				if (!table.name.equals(rs.getString("TABLE_NAME"))) { //$NON-NLS-1$
					continue;
				}
				list.add(new Column(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"), //$NON-NLS-1$ //$NON-NLS-2$
						rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"), //$NON-NLS-1$ //$NON-NLS-2$
						rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls, //$NON-NLS-1$
						rs.getString("COLUMN_DEF"), table, rs.getString("REMARKS"))); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (SQLException e) {
			throw new DataException(e);
		} finally {
			CoreUtilities.closeResultSetAndStatement(rs);
		}
		return list;
	}

	private List getResultColumns(Table table, ResultSetMetaData meta) throws SQLException {
		List list = new ArrayList();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			list.add(new Column(meta.getColumnLabel(i), meta.getColumnTypeName(i),
					meta.getColumnType(i), meta.getPrecision(i),
					meta.isNullable(i) != ResultSetMetaData.columnNoNulls, false, false, false,
					null, table, null));
		}
		return list;
	}

	private void close(Statement statement) {
		try {
			if (statement != null) {
				statement.close();
			}
		} catch (SQLException e) {
			ErrorHandler.handle(e);
		}
	}

	/**
	 * The indexes of a table, grouped by name. A unique index over exactly the primary key's
	 * columns gets the index type 9. Only that one unless the preference show_indexes is set.
	 */
	public List getIndexes(Table table) throws DataException {
		List list = new ArrayList();
		List primaryKey = getElementNames(table, 2048);
		Map indexes = new HashMap();
		ResultSet rs = null;
		try {
			rs = getMetaData(table.database).getIndexInfo(catalogName(table.catalog),
					schemaName(table.schema), table.name, false, true);
			while (rs.next()) {
				String name = rs.getString("INDEX_NAME"); //$NON-NLS-1$
				short type = rs.getShort("TYPE"); //$NON-NLS-1$
				if (type == DatabaseMetaData.tableIndexStatistic || name == null) {
					continue;
				}
				Index index = (Index) indexes.get(name);
				if (index == null) {
					index = new Index(name, type, !rs.getBoolean("NON_UNIQUE"), //$NON-NLS-1$
							rs.getInt("CARDINALITY"), rs.getInt("PAGES"), //$NON-NLS-1$ //$NON-NLS-2$
							rs.getString("FILTER_CONDITION"), table, //$NON-NLS-1$
							rs.getString("INDEX_QUALIFIER")); //$NON-NLS-1$
					indexes.put(name, index);
					list.add(index);
				}
				String order = rs.getString("ASC_OR_DESC"); //$NON-NLS-1$
				Column column = (Column) table.getColumn(rs.getString("COLUMN_NAME")); //$NON-NLS-1$
				// an index over an expression has no column
				if (column != null) {
					index.columns.add(new Index.IndexColumn(index, rs.getShort("ORDINAL_POSITION"), //$NON-NLS-1$
							order != null && order.length() > 0 ? order.charAt(0) : 'p', column));
				}
			}
		} catch (SQLException e) {
			throw new DataException(e);
		} finally {
			CoreUtilities.closeResultSetAndStatement(rs);
		}
		for (int i = 0; i < list.size(); i++) {
			Index index = (Index) list.get(i);
			List names = new ArrayList();
			for (int j = 0; j < index.columns.size(); j++) {
				names.add(((Index.IndexColumn) index.columns.get(j)).getName());
			}
			if (index.isUnique() && !primaryKey.isEmpty() && names.equals(primaryKey)) {
				index.indexType = 9;
			} else if (!options.isShowIndexe()) {
				list.remove(i--);
			}
		}
		return list;
	}

	/**
	 * The keys of other tables that refer to this table's primary key, one PrimaryKeyRef per
	 * primary key. Empty unless the preference show_primary_keys is set.
	 */
	public List getExportedKeys(Table table) throws DataException {
		if (!options.isShowPrimaryKeys()) {
			return new ArrayList();
		}
		ResultSet rs = null;
		try {
			rs = getMetaData(table.database).getExportedKeys(catalogName(table.catalog),
					schemaName(table.schema), table.name);
			return readKeys(table, rs, true);
		} catch (SQLException e) {
			throw new DataException(e);
		} finally {
			CoreUtilities.closeResultSetAndStatement(rs);
		}
	}

	/**
	 * The foreign keys of this table, one ForeignKeyRef per key name. Empty unless the
	 * preference show_foreign_keys is set.
	 */
	public List getImportedKeys(Table table) throws DataException {
		if (!options.isShowForeignKeys()) {
			return new ArrayList();
		}
		ResultSet rs = null;
		try {
			rs = getMetaData(table.database).getImportedKeys(catalogName(table.catalog),
					schemaName(table.schema), table.name);
			return readKeys(table, rs, false);
		} catch (SQLException e) {
			throw new DataException(e);
		} finally {
			CoreUtilities.closeResultSetAndStatement(rs);
		}
	}

	/**
	 * Reads exported or imported keys. The origin of each column pair is this table's column,
	 * the referrer the column of the other table.
	 */
	private List readKeys(Table table, ResultSet rs, boolean exported) throws SQLException,
	DataException {
		String own = exported ? "PK" : "FK"; //$NON-NLS-1$ //$NON-NLS-2$
		String other = exported ? "FK" : "PK"; //$NON-NLS-1$ //$NON-NLS-2$
		List list = new ArrayList();
		Map keys = new HashMap();
		while (rs.next()) {
			String name = rs.getString(own + "_NAME"); //$NON-NLS-1$
			if (name == null) {
				name = table.name;
			}
			KeyRef key = (KeyRef) keys.get(name);
			if (key == null) {
				short delete = rs.getShort("DELETE_RULE"); //$NON-NLS-1$
				short update = rs.getShort("UPDATE_RULE"); //$NON-NLS-1$
				short deferrability = rs.getShort("DEFERRABILITY"); //$NON-NLS-1$
				key = exported ? (KeyRef) new PrimaryKeyRef(name, table, delete, update, deferrability)
						: new ForeignKeyRef(name, table, delete, update, deferrability);
				keys.put(name, key);
				list.add(key);
			}
			ITable otherTable = table.database.getTable(rs.getString(other + "TABLE_CAT"), //$NON-NLS-1$
					rs.getString(other + "TABLE_SCHEM"), rs.getString(other + "TABLE_NAME")); //$NON-NLS-1$ //$NON-NLS-2$
			key.addColumnPair(table.getColumn(rs.getString(own + "COLUMN_NAME")), //$NON-NLS-1$
					otherTable != null ? otherTable.getColumn(rs.getString(other + "COLUMN_NAME")) : null, //$NON-NLS-1$
					table.isOffLineAvailable());
		}
		return list;
	}

	/**
	 * Returns the names of the columns that are part of the primary key (2048), of a foreign key
	 * (4096) or of a unique index (1024).
	 */
	public List getElementNames(Table table, int type) throws DataException {
		List list = new ArrayList();
		ResultSet rs = null;
		try {
			DatabaseMetaData meta = getMetaData(table.database);
			String column = "COLUMN_NAME"; //$NON-NLS-1$
			switch (type) {
				case 2048:
					rs = meta.getPrimaryKeys(catalogName(table.catalog), schemaName(table.schema), table.name);
					// in the order of the key, not of the result
					Map byPosition = new java.util.TreeMap();
					while (rs.next()) {
						byPosition.put(new Short(rs.getShort("KEY_SEQ")), rs.getString(column)); //$NON-NLS-1$
					}
					list.addAll(byPosition.values());
					return list;
				case 4096:
					rs = meta.getImportedKeys(catalogName(table.catalog), schemaName(table.schema), table.name);
					column = "FKCOLUMN_NAME"; //$NON-NLS-1$
					break;
				case 1024:
					rs = meta.getIndexInfo(catalogName(table.catalog), schemaName(table.schema), table.name,
							true, true);
					break;
				default:
					return list;
			}
			while (rs.next()) {
				String name = rs.getString(column);
				if (name != null && !list.contains(name)) {
					list.add(name);
				}
			}
		} catch (SQLException e) {
			throw new DataException(e);
		} finally {
			CoreUtilities.closeResultSetAndStatement(rs);
		}
		return list;
	}

	public int getRowCount(Table table) throws DataException {
		String sql = "select count(*) from " + getSource(table); //$NON-NLS-1$
		Statement statement = null;
		try {
			statement = getConnection(table.database).createStatement();
			fireMessage(3, table, sql);
			ResultSet rs = statement.executeQuery(sql);
			rs.next();
			return rs.getInt(1);
		} catch (SQLException e) {
			throw createException(e, sql);
		} finally {
			close(statement);
		}
	}

	/**
	 * The table's name, or for a dynamic table its query as a derived table.
	 */
	private String getSource(Table table) {
		if (table.isDynamic()) {
			return new StringBuffer("(").append(table.getUserData(ITable.KEY_QUERY)).append(") q") //$NON-NLS-1$ //$NON-NLS-2$
					.toString();
		}
		return table.getCompleteName(true);
	}

	private Statement createStatement(Database database) throws DataException, SQLException {
		return getConnection(database).createStatement(getResultSetType(database),
				ResultSet.CONCUR_READ_ONLY);
	}

	private int getResultSetType(Database database) {
		return Boolean.valueOf(database.getConfiguration().getAdditionalProperty(KEY_SCROLLABLE))
				.booleanValue() ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_FORWARD_ONLY;
	}

	/**
	 * Reads the rows of the table. Without refresh, filter and sort a result set the table still
	 * holds on the database's current connection is read (again, if it is scrollable and holds a
	 * statement's result), and with refresh its prepared statement is run again; otherwise the
	 * table is queried anew and, unless filtered or sorted, keeps the result set until it is
	 * flushed.
	 * @param filter the column list and where clause, or null for all
	 * @param startRow the first row to deliver (0 based), or -1 for the first
	 * @param endRow the row to stop before, or -1 for no limit
	 * @param cols the result column (0 based) to sort by each, or null
	 * @param dir for each sort column true for ascending
	 * @param maxRows the number of rows to deliver at most, or 0 for no limit
	 * @param block the rows are always delivered before the call returns, whatever its value
	 */
	public void getContent(Table table, IContentObserver observer, IContentFilter filter,
			boolean refresh, int startRow, int endRow, int[] cols, boolean[] dir, int maxRows,
			boolean block) {
		try {
			if (filter != null && filter.getColumnList() == null && filter.getWhereClause() == null) {
				filter = null; // a filter of all columns and rows is none
			}
			ResultSet rs = table.rs;
			boolean held = rs != null && filter == null && cols == null && isCurrent(rs, table.database);
			if (held && refresh && rs.getStatement() instanceof PreparedStatement) {
				// a prepared statement runs again with the parameters it was given
				table.rs = rs = ((PreparedStatement) rs.getStatement()).executeQuery();
			} else if (held && !refresh && rs.getType() != ResultSet.TYPE_FORWARD_ONLY && table.isDynamic()) {
				rs.beforeFirst();
			} else if (!held || refresh || !rs.isBeforeFirst()) {
				// a forward only result set can be read once
				table.flush();
				observer.subProcess(1);
				table.rs = rs = query(table, table.isDynamic() ? "*" : null, filter, cols, dir); //$NON-NLS-1$
			}
			observer.subProcess(2);
			deliver(rs, observer, startRow, endRow, maxRows);
			observer.subProcess(3);
		} catch (Throwable e) {
			observer.handleException(e);
		} finally {
			// only a plain read's result set is held, also when the read failed
			if (filter != null || cols != null) {
				table.flush();
			}
			observer.retrievalDone();
		}
	}

	/**
	 * Whether the result set belongs to the database's current connection; one of a closed
	 * connection is read anew, and may throw when asked.
	 */
	private boolean isCurrent(ResultSet rs, Database database) {
		try {
			return rs.getStatement().getConnection() == getConnection(database);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads the values of one column; see getContent(Table, ...).
	 */
	public void getContent(Column column, IContentObserver observer, IContentFilter filter,
			boolean refresh, int startRow, int endRow, int[] cols, boolean[] dir, int maxRows,
			boolean block) {
		ResultSet rs = null;
		try {
			rs = query(column.table, column.getCompleteName(true), filter, cols, dir);
			deliver(rs, observer, startRow, endRow, maxRows);
		} catch (Throwable e) {
			observer.handleException(e);
		} finally {
			try {
				CoreUtilities.closeResultSetAndStatement(rs);
			} catch (DataException e) {
				ErrorHandler.handle(e);
			}
			observer.retrievalDone();
		}
	}

	/**
	 * Runs the select of a table's content. A dynamic table without filter and sort runs its own
	 * query unchanged.
	 * @param columnList the columns to select, or null for the filter's column list or all
	 */
	private ResultSet query(Table table, String columnList, IContentFilter filter, int[] cols,
			boolean[] dir) throws DataException, SQLException {
		String where = filter != null ? filter.getWhereClause() : null;
		if (columnList == null) {
			columnList = filter != null && filter.getColumnList() != null ? filter.getColumnList() : "*"; //$NON-NLS-1$
		}
		StringBuffer sql = new StringBuffer();
		if (table.isDynamic() && where == null && cols == null) {
			sql.append(table.getUserData(ITable.KEY_QUERY));
		} else {
			sql.append("select ").append(columnList).append(" from ").append(getSource(table)); //$NON-NLS-1$ //$NON-NLS-2$
			if (where != null && where.trim().length() > 0) {
				sql.append(" where ").append(where); //$NON-NLS-1$
			}
			for (int i = 0; cols != null && i < cols.length; i++) {
				sql.append(i == 0 ? " order by " : ", ").append(cols[i] + 1) //$NON-NLS-1$ //$NON-NLS-2$
						.append(dir == null || dir[i] ? " asc" : " desc"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		Statement statement = createStatement(table.database);
		fireMessage(3, table, sql.toString());
		try {
			return statement.executeQuery(sql.toString());
		} catch (SQLException e) {
			close(statement);
			throw createException(e, sql.toString());
		}
	}

	private void deliver(ResultSet rs, IContentObserver observer, int startRow, int endRow,
			int maxRows) throws SQLException {
		int columns = rs.getMetaData().getColumnCount();
		int row = 0;
		int delivered = 0;
		while (observer.isConnected() && (endRow < 0 || row < endRow)
				&& (maxRows <= 0 || delivered < maxRows) && rs.next()) {
			if (row++ < startRow) {
				continue;
			}
			Object[] values = new Object[columns];
			for (int i = 0; i < columns; i++) {
				values[i] = rs.getObject(i + 1);
				if (values[i] instanceof Clob) {
					values[i] = ((Clob) values[i]).getSubString(1, (int) ((Clob) values[i]).length());
				} else if (values[i] instanceof Blob) {
					values[i] = ((Blob) values[i]).getBytes(1, (int) ((Blob) values[i]).length());
				}
			}
			observer.elementRetrieved(values);
			delivered++;
		}
	}

	/**
	 * Builds the where clause that selects one row by its values: the primary key columns if
	 * the table has a primary key, otherwise all columns.
	 */
	private void appendRowCondition(StringBuffer sql, List params, Table table, Object[] row)
	throws DataException {
		IColumn[] columns = table.getColumns();
		boolean hasKey = false;
		for (int i = 0; i < columns.length; i++) {
			hasKey |= columns[i].isPrimaryKey();
		}
		String and = " where "; //$NON-NLS-1$
		for (int i = 0; i < columns.length && i < row.length; i++) {
			if (hasKey && !columns[i].isPrimaryKey()) {
				continue;
			}
			sql.append(and).append(columns[i].getCompleteName(true));
			and = " and "; //$NON-NLS-1$
			if (row[i] == null) {
				sql.append(" is null"); //$NON-NLS-1$
			} else {
				sql.append(" = ?"); //$NON-NLS-1$
				params.add(new Object[] { row[i], new Integer(columns[i].getDataType()) });
			}
		}
	}

	/**
	 * Runs new SQL of a table with its values as parameters; each parameter is a pair of value
	 * and SQL type.
	 */
	private int executeUpdate(Table table, String sql, List params) throws DataException {
		PreparedStatement statement = null;
		try {
			statement = getConnection(table.database).prepareStatement(sql);
			setParameters(statement, params);
			fireMessage(3, table, sql);
			return statement.executeUpdate();
		} catch (SQLException e) {
			throw createException(e, sql);
		} finally {
			close(statement);
		}
	}

	private void setParameters(PreparedStatement statement, List params) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			Object[] param = (Object[]) params.get(i);
			if (param[0] == null) {
				statement.setNull(i + 1, ((Integer) param[1]).intValue());
			} else {
				statement.setObject(i + 1, param[0]);
			}
		}
	}

	/**
	 * Sets one column of the row with the old values to the new value: with a SQL UPDATE if the
	 * preference basic_update is set, otherwise through an updatable result set.
	 */
	public void updateTable(Table table, int column, Object[] oldValues, Object value)
	throws DataException {
		IColumn target = table.getColumns()[column];
		List params = new ArrayList();
		StringBuffer condition = new StringBuffer();
		appendRowCondition(condition, params, table, oldValues);
		if (options.isBasicMethod()) {
			params.add(0, new Object[] { value, new Integer(target.getDataType()) });
			executeUpdate(table, new StringBuffer("update ").append(table.getCompleteName(true)) //$NON-NLS-1$
					.append(" set ").append(target.getCompleteName(true)).append(" = ?") //$NON-NLS-1$ //$NON-NLS-2$
					.append(condition).toString(), params);
			return;
		}
		String sql = new StringBuffer("select * from ").append(table.getCompleteName(true)) //$NON-NLS-1$
				.append(condition).toString();
		PreparedStatement statement = null;
		try {
			statement = getConnection(table.database).prepareStatement(sql,
					ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			setParameters(statement, params);
			fireMessage(3, table, sql);
			ResultSet rs = statement.executeQuery();
			if (!rs.next()) {
				throw new DataException("The row to update was not found"); //$NON-NLS-1$
			}
			rs.updateObject(column + 1, value);
			rs.updateRow();
		} catch (SQLException e) {
			throw createException(e, sql);
		} finally {
			close(statement);
		}
	}

	public void insertRow(Table table, Object[] values) throws DataException {
		IColumn[] columns = table.getColumns();
		StringBuffer sql = new StringBuffer("insert into ").append(table.getCompleteName(true)) //$NON-NLS-1$
				.append(" ("); //$NON-NLS-1$
		StringBuffer marks = new StringBuffer();
		List params = new ArrayList();
		for (int i = 0; i < columns.length && i < values.length; i++) {
			sql.append(i > 0 ? ", " : "").append(columns[i].getCompleteName(true)); //$NON-NLS-1$ //$NON-NLS-2$
			marks.append(i > 0 ? ", ?" : "?"); //$NON-NLS-1$ //$NON-NLS-2$
			params.add(new Object[] { values[i], new Integer(columns[i].getDataType()) });
		}
		sql.append(") values (").append(marks).append(')'); //$NON-NLS-1$
		table.updateCount = executeUpdate(table, sql.toString(), params);
		table.flush();
	}

	public void deleteRow(Table table, Object[] key) throws DataException {
		StringBuffer sql = new StringBuffer("delete from ").append(table.getCompleteName(true)); //$NON-NLS-1$
		List params = new ArrayList();
		appendRowCondition(sql, params, table, key);
		table.updateCount = executeUpdate(table, sql.toString(), params);
		table.flush();
	}

	public void deleteTable(Table table) throws DataException {
		table.flush();
		executeUpdate(table, "drop table " + table.getCompleteName(true), new ArrayList()); //$NON-NLS-1$
	}

	/**
	 * Executes the SQL statement as given and returns its result as a dynamic table: with the
	 * result set of a query, otherwise with the update count.
	 */
	public Table getTableFromStatement(Database database, String sql) throws DataException {
		String statementText = sql;
		while (true) {
			Statement statement = null;
			try {
				statement = createStatement(database);
				fireMessage(3, database, statementText);
				return createResultTable(database, statementText, statement,
						statement.execute(statementText));
			} catch (SQLException e) {
				close(statement);
				statementText = handleError(createException(e, statementText));
			}
		}
	}

	/**
	 * Executes a statement prepared by prepareStatement with the given parameters.
	 * @param id the prepared statement
	 * @param types the java.sql.Types of the parameters
	 */
	public Table getTableFromStatement(Database database, Object id, int[] types,
			Object[] parameters) throws DataException {
		PreparedStatement statement = (PreparedStatement) id;
		String sql = (String) preparedQueries.get(statement);
		while (true) {
			try {
				for (int i = 0; i < parameters.length; i++) {
					if (parameters[i] == null) {
						statement.setNull(i + 1, types[i]);
					} else {
						statement.setObject(i + 1, parameters[i], types[i]);
					}
				}
				fireMessage(3, database, sql);
				boolean isResultSet = statement.execute();
				Table table = createResultTable(database, sql, statement, isResultSet);
				if (!isResultSet && statement != id) {
					close(statement);
				}
				return table;
			} catch (SQLException e) {
				if (statement != id) {
					close(statement);
				}
				sql = handleError(createException(e, sql));
				statement = (PreparedStatement) prepareStatement(database, sql);
			}
		}
	}

	/**
	 * Asks the dataspace's error handler what to do: it returns the statement to run instead,
	 * or null to give up, which throws the exception.
	 */
	private String handleError(DataException exception) throws DataException {
		IErrorHandler handler = ((Dataspace) DbEditCore.getDataspace()).getErrorHandler();
		String retry = handler != null ? handler.errorOccurred(exception) : null;
		if (retry == null) {
			throw exception;
		}
		return retry;
	}

	private Table createResultTable(Database database, String sql, Statement statement,
			boolean isResultSet) throws SQLException {
		DynTable table = new DynTable(sql, ITable.TABLE_TYPE_TABLE, database);
		table.setUserData(ITable.KEY_QUERY, sql, false);
		if (isResultSet) {
			table.rs = statement.getResultSet();
			table.columns = getResultColumns(table, table.rs.getMetaData());
			table.columnInfoUpToDate = true;
		} else {
			table.updateCount = statement.getUpdateCount();
			if (!(statement instanceof PreparedStatement)) {
				statement.close();
			}
		}
		return table;
	}

	public Object prepareStatement(Database database, String sql) throws DataException {
		try {
			PreparedStatement statement = getConnection(database).prepareStatement(sql,
					getResultSetType(database), ResultSet.CONCUR_READ_ONLY);
			preparedQueries.put(statement, sql);
			return statement;
		} catch (SQLException e) {
			throw createException(e, sql);
		}
	}

	private DataException createException(SQLException e, String sql) {
		return new DataException(e.getMessage(), e, sql);
	}

	/**
	 * Returns the value as an SQL literal for a column of the given java.sql.Types type.
	 */
	public String getValueString(int type, Object value) {
		if (value == null) {
			return "null"; //$NON-NLS-1$
		}
		if (CoreUtilities.isInteger(type) || CoreUtilities.isFloatingPoint(type)
				|| type == Types.BIT || type == Types.BOOLEAN
				|| (value instanceof Number || value instanceof Boolean) && !CoreUtilities.isChar(type)
						&& !CoreUtilities.isDate(type)) {
			return value.toString();
		}
		String literal = "'" + CoreUtilities.replace(value.toString(), "'", "''", 0) + "'"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		switch (type) {
			case Types.DATE:
				return "date " + literal; //$NON-NLS-1$
			case Types.TIME:
				return "time " + literal; //$NON-NLS-1$
			case Types.TIMESTAMP:
				return "timestamp " + literal; //$NON-NLS-1$
			default:
				return literal;
		}
	}
}
