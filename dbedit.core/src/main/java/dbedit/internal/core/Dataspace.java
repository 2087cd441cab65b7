/*
 * Acts as the single entry point that routes metadata, connection and listener calls to a JDBC
 * manager for live databases and a file system manager for locally saved data. For catalogs,
 * schemas, tables and columns it reads the local copy first, returns it alone when the database is
 * disconnected, and otherwise merges it into the live result. startup must run before the other
 * calls, since it creates the root, both managers and the listener list; shutdown disconnects
 * every database and releases them. State listeners are told when connections open or close.
 */
package dbedit.internal.core;

import dbedit.core.DataException;
import dbedit.core.DbEditCore;
import dbedit.core.IConfiguration;
import dbedit.core.IDataRoot;
import dbedit.core.IDatabase;
import dbedit.core.IDataspace;
import dbedit.core.IDbElement;
import dbedit.core.IErrorHandler;
import dbedit.core.IMessageListener;
import dbedit.core.IStateChangeListener;
import dbedit.core.ITable;
import dbedit.core.StateChangeEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.PlatformObject;

/**
 * The data layer.
 * <p>
 * The dataspace provides a facade to the DBEdit data layer. The datalayer 
 * consists of a JDBC manager, that provides access to the registered 
 * JDBC datasources, and a file system manager, that provides access to the 
 * locally stored files.
 * </p>
 * 
 */
public class Dataspace extends PlatformObject implements IDataspace {
	
	private DataRoot root;
	private FileSystemManager fileSystemManager;
	private JdbcManager jdbcManager;
	private IErrorHandler errorHandler;
	private List stateChangeListeners;
	/**
	 * Shared fixed-size empty result for disconnected lookups; adding to it throws.
	 */
	private static final List EMPTY_LIST = Arrays.asList(new Object[0]);
	/**
	 * Timing output for listener notification is printed only when the plug-in runs in debug mode
	 * and the listeners debug option is true.
	 */
	protected static final boolean DEBUG_LISTENERS = DbEditCore.getDefault().isDebugging()
		&& "true".equalsIgnoreCase(Platform //$NON-NLS-1$
			.getDebugOption("dbedit.core/listeners")); //$NON-NLS-1$
	
	/*
     * @see IDataspace#addMessageListener(IMessageListener)
     */
    public void addMessageListener(IMessageListener listener) {
    	jdbcManager.addMessageListener(listener);
    }

    /*
     * @see IDataspace#removeMessageListener(IMessageListener)
     */
    public void removeMessageListener(IMessageListener listener) {
    	jdbcManager.removeMessageListener(listener);
    }

	/*
	 * @see IDataspace#addStateChangeListener(IStateChangeListener)
	 */
	public void addStateChangeListener(IStateChangeListener listener) {
		// Duplicates are ignored, so a listener is notified once per event however often it is
		// added.
		if (!stateChangeListeners.contains(listener)) {
			stateChangeListeners.add(listener);
		}
	}


	/*
	 * @see IDataspace#removeStateChangeListener(IStateChangeListener)
	 */
	public void removeStateChangeListener(IStateChangeListener listener) {
		stateChangeListeners.remove(listener);
	}


	/**
	* @param event -
	*            the event to send out
	*/
	protected void fireStateChanged(StateChangeEvent event) {
		long time = DEBUG_LISTENERS ? System.currentTimeMillis() : 0;
		// Listeners are copied to an array first so a failing one can be removed during the loop;
		// any Throwable from a listener is logged and that listener is removed.
		IStateChangeListener[] listeners = (IStateChangeListener[]) stateChangeListeners
				.toArray(new IStateChangeListener[stateChangeListeners.size()]);
		for (int i = 0; i < listeners.length; i++) {
			IStateChangeListener listener = listeners[i];
			try {
				listener.stateChanged(event);
			} catch (Throwable e) {
				ErrorHandler.logError(new StringBuffer("Removing failed state listener ").append(listener).toString(), e); //$NON-NLS-1$
				removeStateChangeListener(listener);
			}
		}
		if (DEBUG_LISTENERS && listeners.length > 0) {
			System.out
					.println(new StringBuffer("Notified ").append(listeners.length).append(" state listeners: ").append(//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							event).append(": ").append( //$NON-NLS-1$ //$NON-NLS-2$
							(System.currentTimeMillis() - time)).append("ms")
							.toString()); //$NON-NLS-1$
		}
	}
	
	/*
	 * @see IDataspace#getRoot()
	 */
	public IDataRoot getRoot() {
		return root;
	}
	
	public boolean isConnected(IDatabase database) {
		if (jdbcManager.isConnected(database)) {
			return true;
		}
		return false;
	}	
	
	/*
	 * @see IDataspace#createDatabase(IConfiguration)
	 */	
	public IDatabase createDatabase(IConfiguration configuration) {		
		return new Database(configuration, this);
	}
	
	public List getCatalogs(Database database) throws DataException {
		List offline = fileSystemManager.getCatalogs(database);		
		if (!isConnected(database)) {
			return offline;
		}
		
		List online = jdbcManager.getCatalogs(database);
		
		// Offline entries replace equal online ones and go to the end: online A, B, C with offline
		// B gives A, C, B, where equality follows the elements' equals.
		online.removeAll(offline);
		online.addAll(offline);
		
		return online;
	}
	
	public List getSchemas(Catalog catalog, Database database) throws DataException {
		List offline = fileSystemManager.getSchemas(catalog, database);
		if (!isConnected(database)) {
			return offline;
		}		
		
		List online = jdbcManager.getSchemas(catalog, database);
		
		// Same merge as getCatalogs, applied to the given catalog's schemas.
		online.removeAll(offline);		
		online.addAll(offline);
		
		return online;		
	}
	
	public List getTables(Catalog catalog, Schema schema, Database database,
			IProgressMonitor monitor) throws DataException {
		List offline = fileSystemManager.getTables(catalog, schema, database);		
		if (!isConnected(database)) {
			return offline;
		}
		
		List online = jdbcManager.getTables(catalog, schema, database, monitor);

		// Same merge as getCatalogs, applied to tables, with the monitor passed only to the live
		// lookup.
		online.removeAll(offline);
		online.addAll(offline);
		
		return online;		
	}
	
	/**
	 * Returns the local table alone, possibly null, when disconnected; otherwise takes the live
	 * table.
	 */
	public ITable getTable(Catalog catalog, Schema schema, String tableName, boolean ignoreCase, 
			Database database) throws DataException {
		Table offline = fileSystemManager.getTable(catalog, schema, tableName, database);		
		if (!isConnected(database)) {
			return offline;
		}
		
		Table online = jdbcManager.getTable(catalog, schema, tableName, ignoreCase, database);
		
		// When a local copy exists, the live table is marked offline-available and its columns,
		// indexes, keys and user data are overwritten with the stored ones.
		if (offline != null) {
			//keep the details stored locally
			online.setOffLineAvailable(true);
			online.columns = offline.columns;
			online.indexes = offline.indexes;
			online.primaryKey = offline.primaryKey;
			online.primaryKeyRefs = offline.primaryKeyRefs;
			online.foreignKeyRefs = offline.foreignKeyRefs;
			online.keys = offline.keys;
			online.values = offline.values;
		}
		
		return online;
	}	

	public List getTypes(Database database) throws DataException {
		return jdbcManager.getTypes(database);
	}	
	
	/**
	 * Indexes and key references come only from the live database; while disconnected an empty
	 * list is returned.
	 */
	public List getIndexes(Table table) throws DataException {
		if (isConnected(table.database)) {
			return jdbcManager.getIndexes(table);		
		}
		return EMPTY_LIST;
	}
	
	/**
	 * Local columns are read only for tables flagged offline-available. When connected, each local
	 * column's user data is copied onto the live column at the same position, but only if both
	 * lists have equal length; otherwise the live list is returned unchanged. Disconnected, the
	 * local columns or an empty list are returned.
	 */
	public List getColumns(Table table) throws DataException {
		List offlineColumns = null;
		if (table.isOffLineAvailable()) {		
			Table offlineTable = fileSystemManager.getTable(table.catalog, table.schema, table.name, table.database);
			if (offlineTable != null) {
				offlineColumns = offlineTable.columns;
			}
		}
		
		if (isConnected(table.database)) {
			List onlineColumns = jdbcManager.getColumns(table);
			if (offlineColumns == null || offlineColumns.size() != onlineColumns.size()) {
				return onlineColumns;					
			}
			
			int n = onlineColumns.size();
			for (int i = 0; i < n; i++) {
				Column online = (Column)onlineColumns.get(i);
				Column offline = (Column)offlineColumns.get(i);
				if (offline.keys != null) {
					for (int j = 0; j < offline.keys.length; j++) {
						online.setUserData(
							offline.keys[j],
							offline.values[j],
							false);
					}
				}
			}
			
			return onlineColumns;
		}
		
		return offlineColumns != null ? offlineColumns : EMPTY_LIST;			
	}
	
	public List getExportedKeys(Table table) throws DataException {
		if (isConnected(table.database)) {
			return jdbcManager.getExportedKeys(table);
		}
		return EMPTY_LIST;		
	}
	
	public List getImportedKeys(Table table) throws DataException {
		if (isConnected(table.database)) {
			return jdbcManager.getImportedKeys(table);
		}		
		return EMPTY_LIST;		
	}
	
	public void openConnection(IDatabase database, String password) throws DataException {
		// Only this package's Database class is accepted; other implementations fail the
		// assertion.
		Assert.isLegal(database instanceof Database);
		
		try {
			jdbcManager.openConnection((Database)database, password);	
		} finally {
			if (database.isConnected()) {
				fireStateChanged(new StateChangeEvent(database,
					StateChangeEvent.TYPE_DATABASE_OPENED));
			}
		}
	}

	public void closeConnection(IDatabase database) throws DataException {
		try {
			jdbcManager.closeConnection(database);
		} finally {
			fireStateChanged(new StateChangeEvent(database,
					StateChangeEvent.TYPE_DATABASE_CLOSED));
		}
	}
	
	public JdbcManager getJdbcManager() {
		return jdbcManager;
	}

	public FileSystemManager getFileSystemManager() {
		return fileSystemManager;
	}

	/**
	 * The root is registered as a config listener before the managers start, and the listener list
	 * is created last, so adding state listeners before startup fails.
	 */
	public void startup() {
		root = new DataRoot(this);
		DbEditCore.getConfigManager().addConfigListener(root);
		
		fileSystemManager = new FileSystemManager();
		fileSystemManager.startup();
		
		jdbcManager = new JdbcManager();
		jdbcManager.startup(DbEditCore.getDefault().getPluginPreferences());
		stateChangeListeners = new ArrayList();		
	}	

	public void shutdown() {
		// Each database is disconnected separately; a failure is logged and the rest are still
		// processed before the managers shut down.
		IDatabase[] databases = getRoot().getDatabases();
		for (int i = 0; i < databases.length; i++) {
			try {
				databases[i].disconnect();
			} catch (DataException e) {
				ErrorHandler
						.logError(
								new StringBuffer("Problems disconnecting from ").append(databases[i]).toString(), e); //$NON-NLS-1$ //$NON-NLS-2$				
			}
		}		
			
		fileSystemManager.shutdown();
		jdbcManager.shutdown();
		
		DbEditCore.getConfigManager().removeConfigListener(root);
		stateChangeListeners.clear();
		// After shutdown the listener list is null, so listener calls fail until startup runs
		// again.
		stateChangeListeners = null;
	}
	
	/**
	 * Only elements that are offline-available and adapt to a disconnected database have their
	 * local data invalidated; other refreshes do nothing here.
	 */
	public void refresh(IDbElement element) throws DataException {
		IDatabase database = element != null ? element.getAdapter(IDatabase.class) : null;
		boolean offline = element != null ? element
				.isOffLineAvailable() : false;

		if (offline && database != null && !database.isConnected()) {
			fileSystemManager.invalidate(element);
		}
	}

    public void setErrorHandler(IErrorHandler handler) {
        errorHandler = handler;
    }
    
    public IErrorHandler getErrorHandler() {
        return errorHandler;
    }	
	
}
