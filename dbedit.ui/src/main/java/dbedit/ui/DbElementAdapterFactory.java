/*
 * Serves the platform's adapter requests for database elements and log entries. Requests for the
 * database, catalog, schema or table containing an element climb a fixed path: the element's table
 * first, then that table's container, then a schema's container, and finally the owning database.
 * Workbench adapters and the search score computer are created lazily and then reused. A request
 * the factory cannot serve returns null.
 */
package dbedit.ui;

import dbedit.core.ICatalog;
import dbedit.core.IColumn;
import dbedit.core.IColumnPair;
import dbedit.core.IDatabase;
import dbedit.core.IDbElement;
import dbedit.core.IIndex;
import dbedit.core.IIndex.IIndexColumn;
import dbedit.core.IKeyRef;
import dbedit.core.IKeyRef.IRefTable;
import dbedit.core.ISchema;
import dbedit.core.ITable;
import dbedit.internal.core.LogEntry;
import dbedit.ui.internal.DbElementWorkbenchAdapter;
import dbedit.ui.internal.LogEntryAdapter;
import dbedit.ui.search.DatabaseSearchPageScoreComputer;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.search.ui.ISearchPageScoreComputer;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Adapter factory creating various adapters for the different database elements
 * in the package <code>dbedit.core</code>.
 */
public class DbElementAdapterFactory implements IAdapterFactory {
	/**
	 * Adapter types this factory declares to the platform through getAdapterList.
	 */
	private static Class[]	PROPERTIES	= new Class[] {
			IWorkbenchAdapter.class,
			IPropertySource.class,
			ISearchPageScoreComputer.class,
			IDbElement.class,
			IDatabase.class,
			ICatalog.class,
			ISchema.class,
			ITable.class,
			LogEntry.class
	};
	/**
	 * Static, so a single score computer is created lazily and shared by all factory instances.
	 * The two adapters below are held per factory instance.
	 */
	private static ISearchPageScoreComputer	scoreComputer;
	private LogEntryAdapter	logEntryAdapter;
	private IWorkbenchAdapter				workbenchAdapter;

	/**
	 * Picks the branch by requested type. A new property source is built on each call, and only
	 * for an IDbElement. The workbench adapter is chosen by the object's class, with LogEntry
	 * tested before IDbElement.
	 */
	public Object getAdapter(Object adaptableObject, Class adapterType) {
		if (adapterType == IPropertySource.class
			&& adaptableObject instanceof IDbElement) {
			return new PropertySource((IDbElement) adaptableObject);
		} else if (adapterType == IDatabase.class) {
			return getDatabase(adaptableObject);			
		} else if (adapterType == ICatalog.class) {
			return getCatalog(adaptableObject);
		} else if (adapterType == ISchema.class) {
			return getSchema(adaptableObject);
		} else if (adapterType == ITable.class) {
			return getTable(adaptableObject);
		} else if (adapterType == ISearchPageScoreComputer.class) {
			return getSearchPageScoreComputer();
		} else if (adapterType == IWorkbenchAdapter.class) {
		    if (adaptableObject instanceof LogEntry) {
		        return getLogEntryWrapper();
		    } else if (adaptableObject instanceof IDbElement) {
				return getWorkbenchAdapter();
			}			
		}

		return null;
	}

	public Class[] getAdapterList() {
		return PROPERTIES;
	}

	private ISearchPageScoreComputer getSearchPageScoreComputer() {
		if (scoreComputer == null) {
			scoreComputer = new DatabaseSearchPageScoreComputer();
		}
		return scoreComputer;
	}
	
	/**
	 * Tries the table route first, then the schema route, then the catalog route. For example, a
	 * column resolves to its table, and the answer is that table's database.
	 */
	private Object getDatabase(Object adaptableObject) {
		if (adaptableObject instanceof IDatabase) {
			return adaptableObject;
		}
		Object obj;
		obj = getTable(adaptableObject);
		if (obj != null) {
			return ((ITable)obj).getDatabase();
		}
		obj = getSchema(adaptableObject);
		if (obj != null) {
			return ((ISchema)obj).getDatabase();
		}
		obj = getCatalog(adaptableObject);
		if (obj != null) {
			return ((ICatalog)obj).getDatabase();
		}
		return null;
	}	

	/**
	 * Example: for a column whose table sits in a schema inside a catalog, the table's container
	 * is the schema, so the code moves to the schema's container and returns the catalog. For a
	 * schema input, getTable gives null and getSchema returns the schema itself.
	 */
	private Object getCatalog(Object adaptableObject) {
		if (adaptableObject instanceof ICatalog) {
			return adaptableObject;
		}
		Object obj;
		obj = getTable(adaptableObject);
		if (obj != null) {
			// get from table
			obj = ((ITable)obj).getContainer();
			if (obj instanceof ICatalog) {
				return obj;
			}
		} else {
			// get from schema
			obj = getSchema(adaptableObject);
		} 
		if (obj instanceof ISchema) {
			obj = ((ISchema)obj).getContainer();
		}
		if (obj instanceof ICatalog) {
			return obj;
		} else {
			return null;
		}
	}

	/**
	 * Only an ISchema itself, or a schema that directly contains the element's table, counts. A
	 * table held directly by a catalog gives null.
	 */
	private Object getSchema(Object adaptableObject) {
		if (adaptableObject instanceof ISchema) {
			return adaptableObject;
		}
		// try table
		Object obj;
		obj = getTable(adaptableObject);
		if (obj != null) {
			obj = ((ITable)obj).getContainer();
			if (obj instanceof ISchema) {
				return obj;
			}			
		}
		return null;
	}

	/**
	 * Maps each element type to its table. A column pair goes through its origin's table. Ref
	 * tables and index columns ask their container for an ITable adapter, so their answer depends
	 * on what that container can adapt to.
	 */
	private Object getTable(Object adaptableObject) {
		if (adaptableObject instanceof ITable) {
			return adaptableObject;
		}	
		if (adaptableObject instanceof IColumn) {
			return ((IColumn) adaptableObject).getTable();
		} else  if (adaptableObject instanceof IIndex) {
			return ((IIndex) adaptableObject).getTable();
		} else  if (adaptableObject instanceof IKeyRef) {
			return ((IKeyRef) adaptableObject).getTable();
		} else  if (adaptableObject instanceof IColumnPair) {
			return ((IColumnPair) adaptableObject).getOrigin().getTable(); 
		} else  if (adaptableObject instanceof IRefTable) {
			return ((IRefTable)adaptableObject).getContainer().getAdapter(ITable.class);
		} else  if (adaptableObject instanceof IIndexColumn) {
			return ((IIndexColumn)adaptableObject).getContainer().getAdapter(ITable.class);
		}
		return null;
	}

    /**
     * Created on first use and then returned for every log entry.
     */
    private Object getLogEntryWrapper() {
    	if (logEntryAdapter == null) {
    		logEntryAdapter  = new LogEntryAdapter();
    	} 
    	return logEntryAdapter;
    }
    
	private Object getWorkbenchAdapter() {
    	if (workbenchAdapter == null) {
    		workbenchAdapter = new DbElementWorkbenchAdapter();
    	}
    	return workbenchAdapter;
	}
}
