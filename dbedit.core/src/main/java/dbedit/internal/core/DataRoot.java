package dbedit.internal.core;

import dbedit.core.ConfigChangedEvent;
import dbedit.core.DataException;
import dbedit.core.IConfigListener;
import dbedit.core.IContainer;
import dbedit.core.IDataRoot;
import dbedit.core.IDatabase;
import dbedit.core.IDbElement;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A class representing the global administrator class of the model.
 */
public class DataRoot extends DbElement implements IDataRoot, IConfigListener {

	/** The cache for the children */
	private IDatabase[] fCache;

	/**
	 * Constructor for sub classes.
	 * 
	 * @param dataspace the corresponding dataspace for this root
	 */
	protected DataRoot(Dataspace dataspace) {
		super("Root", dataspace);
	}

	/**
	 * Internal wrapper for the databases.
	 * 
	 * @return all databases defined in the corresponding dataspace.
	 */
	private IDatabase[] internalGetDatabases() {
		// is there a cache?
		if (fCache == null)
			// create it
			fCache = getLocalManager().getDatabases();

		// The databases are loaded on first use and kept until clearCache runs on a configuration
		// change. getDatabases hands out this same array.
		return fCache;
	}

	/**                                                                             
	 * {@inheritDoc}                                                                
	 */
	public IDatabase[] getDatabases() {
		return internalGetDatabases();
	}

	/**
	 * {@inheritDoc}
	 */
	public IDatabase getDatabase(String confName) {
		IDatabase[] databases = internalGetDatabases();
		for (int i = 0; i < databases.length; i++) {
			// Names are compared case-sensitively, and null is returned when no database matches.
			if (databases[i].getName().equals(confName))
				return databases[i];
		}
		return null;
	}

	/**                                                                             
	 * {@inheritDoc}                                                                
	 */
	public IContainer getContainer() {
		// The root has no container, which ends upward walks such as getRecursiveUserData.
		return null;
	}

	/**                                                                             
	 * {@inheritDoc}                                                                
	 */
	public IDbElement[] getChildren(IProgressMonitor monitor)
			throws DataException {
		return getDatabases();
	}

	/**                                                                             
	 * {@inheritDoc}                                                                
	 */
	public int getType() {
		return 16;
	}

	/**                                                                             
	 * {@inheritDoc}                                                                
	 */
	public void refresh() throws DataException {
		// Each database is refreshed in order, and an exception from one stops the rest.
		IDatabase[] databases = internalGetDatabases();
		for (int i = 0; i < databases.length; i++) {
			databases[i].refresh();
		}
	}

	/**
	 * Frees the references in the cache.
	 */
	private void clearCache() {
		if (fCache != null) {
			// The entries are nulled in the shared array, so callers still holding the array from
			// getDatabases see null entries afterwards.
			for (int i = 0; i < fCache.length; i++) {
				fCache[i] = null;
			}
		}
		fCache = null;
	}

	/**
	 * Master method for configuration changes. On an added or removed
	 * configuration the cached databases are dropped; a removed database is
	 * disconnected first.
	 * 
	 * @param event the event that occurred.
	 */
	public void configurationChanged(ConfigChangedEvent event) {
		switch (event.getType()) {
		case 1: {
			// added: the cache is rebuilt on next access
			this.clearCache();
			break;
		}
		case 2: {
			// removed
			IDatabase database = this.getDatabase(event.getConfiguration()
					.getName());
			// The removed database is looked up while the cache still holds it. A failed
			// disconnect does not keep the cache from being cleared.
			if (database.isConnected()) {
				try {
					database.disconnect();
				} catch (DataException e) {
					// could not disconnect, ignore.
				}
			}
			this.clearCache();
			break;
		}
		default: {
			// nothing to do
		}
		}
	}
}
