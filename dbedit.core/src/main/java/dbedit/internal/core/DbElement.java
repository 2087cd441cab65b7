package dbedit.internal.core;

import dbedit.core.DataException;
import dbedit.core.IContainer;
import dbedit.core.IDatabase;
import dbedit.core.IDbElement;
import dbedit.core.IDbElementVisitor;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.PlatformObject;

/**
 *	Core.Db.Meta 
 *	Database Meta Data Model
 *
 *	@see     dbedit.core
 */
abstract class DbElement extends PlatformObject implements IDbElement { 

	protected String name;
    protected Dataspace space;
    private boolean offLineAvailable;
    protected Object userData;

	protected int[] keys;
	protected Object[] values;
    
    static Class databaseClass;
    
	protected DbElement(String name, Dataspace space) {
		Assert.isNotNull(name, "Name cannot be null"); //$NON-NLS-1$
        Assert.isNotNull(space, "Dataspace cannot be null"); //$NON-NLS-1$
		this.name = name;
        this.space = space;
	}

	public String getName() {
		return name;
	}

    /**
     * Without quoting the bare name is returned. With quoting, the quote stays empty unless the
     * adapter is a Database, so the name can still come back unquoted.
     */
    public String getCompleteName(boolean useIdentifierQuotes) {
        // Use quotes if asked to
        if (!useIdentifierQuotes) {
            return name;
        }
        // The IDatabase class is looked up once and cached in a static field shared with
        // saveUserData. A lookup failure is rethrown as an Error.
        if(databaseClass == null)
            try {
                databaseClass = Class.forName("dbedit.core.IDatabase");
            } catch(ClassNotFoundException _ex) {
                throw new NoClassDefFoundError(_ex.getMessage());
            }
        Object db = getAdapter(databaseClass);
        
        String quote = "";
        if(db instanceof Database)
            quote = ((Database)db).identifierQuote;
        
        return new StringBuffer(String.valueOf(quote)).append(name).append(quote).toString();
    }

	/**
	 * Pre-order walk: the visitor sees this element before its children. A false result skips the
	 * whole subtree.
	 */
	public void accept(IDbElementVisitor visitor) throws DataException {
		if (visitor.visit(this)) {
			if (!(this instanceof IContainer)) {
				return;
			}
			IDbElement[] children = ((IContainer)this).getChildren(null);
			if (children == null) {
				return;
			}
			for (int i = 0, max = children.length; i < max; i++) {
			    // recursively
				children[i].accept(visitor);
			}
		}
	}
    
    public Object getUserData() {
        return userData;
    }
    
    public void setUserData(Object data) {
        userData = data;
    }

    /**
	 * Gets the value stored for a key in the (key, value) pairs
	 * maintained by this object.
	 */
    public Object getUserData(int key) {
		// keys and values are parallel arrays and null means no pairs. Values are never null,
		// because storing null removes the pair.
		if (keys == null)
			return null;
		for (int i = 0; i < keys.length; i++)
			if (keys[i] == key)
				return values[i];
		return null;
	}

	/**
	 * Stores a (key, value) pair in this object and optionally
	 * saves it.  If the key already exists in the table, its
	 * value is replaced.  If no such key exists, the pair
	 * is added at the end of the table.  If the value is
	 * null, this method discards ANY pair with the given key.
	 */
    public void setUserData(int key, Object data, boolean save) {
        doSetUserData(key, data);
        if (save) {
            saveUserData();
		}
    }

    private void doSetUserData(int key, Object data) {
		if (data == null) {
			// Remove the given (key, value) pair
			if (keys == null)
				return;
			// Removal shifts the tail left, then shrinks the arrays by one. For example, keys
			// [3,7,9] minus 7 gives [3,9,9], then [3,9].
			for (int i = 0; i < keys.length; i++) {
				if (keys[i] == key) {
					if (i + 1 < keys.length) {
						System.arraycopy(keys, i + 1, keys, i, keys.length - i - 1);
						System.arraycopy(values, i + 1, values, i, values.length - i - 1);
					}
					if (keys.length > 1) {
						int newKeys[] = new int[keys.length - 1];
						System.arraycopy(keys, 0, newKeys, 0, newKeys.length);
						Object[] newValues = new Object[keys.length - 1];
						System.arraycopy(values, 0, newValues, 0, newValues.length);
						keys = newKeys;
						values = newValues;
					} else {
						// Removing the only pair resets both arrays to null, not to empty arrays.
						keys = null;
						values = null;
						return;
					}
				}
			}
		} else {
			if (keys != null) {
				int keyIndex = -1;
				for (int i = 0; i < keys.length; i++) {
					if (keys[i] == key) {
						keyIndex = i;
						break;
					}
				}

				// Add new key at the end
				if (keyIndex == -1) {
					// A new key grows both arrays by one and goes last. For example, [3,7] plus 9
					// puts 9 at index 2.
					keyIndex = keys.length;
					int newKeys[] = new int[keyIndex + 1];
					System.arraycopy(keys, 0, newKeys, 0, keyIndex);
					keys = newKeys;
					Object[] newValues = new Object[keyIndex + 1];
					System.arraycopy(values, 0, newValues, 0, keyIndex);
					values = newValues;
				}

				// Overwrite existing value
				keys[keyIndex] = key;
				values[keyIndex] = data;
			} else {
				keys = new int[] {key};
				values = new Object[] {data};
			}
		}
	}

    private void saveUserData() {
        // Flags this element and each enclosing container, stopping at the first non-container. A
        // non-container flags nothing.
        for(DbElement container = this; container != null && container instanceof IContainer; container = (DbElement)container.getContainer())
            if(!container.isOffLineAvailable())
                container.setOffLineAvailable(true);

        if(databaseClass == null)
            try {
                databaseClass = Class.forName("dbedit.core.IDatabase");
            } catch(ClassNotFoundException _ex) {
                throw new NoClassDefFoundError(_ex.getMessage());
            }
        IDatabase database = (IDatabase)getAdapter(databaseClass);
        // The offline flags stay set even when there is no database to save.
        if(database == null)
            return;
        
        try {
            getLocalManager().save((Database)database, null, 0);
        } catch(Exception e) {
            // Save failures go to ErrorHandler and are not thrown to the caller.
            ErrorHandler.handle(e);
        }

    }
    
	public FileSystemManager getLocalManager() {
	    return space.getFileSystemManager();
	}
    
	public void refresh() throws DataException { // do nothing
	}

    public final void setOffLineAvailable(boolean value) {
        offLineAvailable = value;
    }

    public final boolean isOffLineAvailable() {
        return offLineAvailable;
    }

}
