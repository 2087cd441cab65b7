package dbedit.internal.core;

import dbedit.core.DataException;
import dbedit.core.IDynamic;
import dbedit.core.ITable;

import org.eclipse.core.runtime.Assert;

/**
 * A dynamic table based on a user-defined query
 */
public final class DynTable extends Table implements IDynamic {

	public DynTable(String name, int tableType, Database database) {
		super(name, null, null, tableType, database);
	}

	/** 
	 * @see IDynamic#setName(String)
	 */
	public void setName(String name) {
		Assert.isNotNull(name, "Name cannot be null"); //$NON-NLS-1$
		this.name = name;
	}
	
	/** 
	 * @see IDynamic#delete()
	 */
	public void delete() throws DataException {
		// Nothing is removed or saved when the database keeps no persisted query list.
		if (database.persistedQueries != null) {
			database.persistedQueries.remove(this);
			database.saveTable(this);
		}
	}

	/** 
	 * @see IDynamic#refresh()
	 */
	public void refresh() throws DataException {
		super.refresh();
		flush();
	}

	/** 
	 * @see IDynamic#isDynamic()
	 */
	public boolean isDynamic() {	
		return true;
	}

	public boolean hasContent() {
		// user data 257 holds the query statement of this table
		String statement = (String) getUserData(ITable.KEY_QUERY);
		// A table has content when its stored statement is a query, for example "  Select * from
		// t", or when a result set is held.
		return (statement != null && CoreUtilities.startsWithIgnoreCase(statement.trim(), "select")) || rs != null; //$NON-NLS-1$
	}
}
