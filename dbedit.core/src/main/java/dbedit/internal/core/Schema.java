/*
 * Represents a database schema whose tables are loaded lazily from the element space and cached.
 * getTables loads the full list once and then keeps returning the cache until refresh clears it;
 * getTable looks in the cache first and asks the space for a single table only while the list is
 * not known to be complete. Tables found either way go into the same list without duplicates. The
 * parent container is the catalog when there is one, otherwise the database.
 */
package dbedit.internal.core;

import dbedit.core.DataException;
import dbedit.core.IContainer;
import dbedit.core.IDatabase;
import dbedit.core.IDbElement;
import dbedit.core.ISchema;
import dbedit.core.ITable;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class Schema extends DbElement implements ISchema {
	protected List tables;
	protected Catalog catalog;
	protected Database database;
	/**
	 * True after a full load; getTable then trusts the cache, and refresh resets it.
	 */
	protected boolean upToDate;
	
	protected Schema(String name, Catalog catalog, Database d) {
		// Uses the database's element space, or null when no database is given.
		super(name, (d != null ? d.space : null));
		this.catalog = catalog;
		this.database = d;
	}
	
	public ITable[] getTables(IProgressMonitor monitor) throws DataException {
		if (!upToDate) {
			List newTables = space.getTables(catalog, this, database, monitor);
			// Merging keeps tables that getTable cached before the full load, with no duplicates.
			if (tables != null) {
				for (int i = 0; i < newTables.size(); i++) {
					ITable table = (ITable)newTables.get(i);
					if (!tables.contains(table))
						tables.add(table);
				}
			} else
				tables = newTables;
			upToDate = true;
		}
		return (ITable[])tables.toArray(new ITable[tables.size()]);
	}
	
	public ITable getTable(String name, boolean ignoreCase) throws DataException {
		if (tables != null) {
			for (int i = 0; i < tables.size(); i++) {
				ITable table = (ITable)tables.get(i);
				if (ignoreCase) {
					if (table.getName().equalsIgnoreCase(name))
						return table;
				} else {
					if (table.getName().equals(name))
						return table;
				}
			}
			// The list is complete, so a miss means the table does not exist and the space is not
			// queried.
			if (upToDate) return null;
		}
		// Reached when nothing is cached or the list is still partial; a table that is found is
		// added to the cache.
		ITable table = space.getTable(catalog, this, name, ignoreCase, database);
		if (table != null) {
			if (tables == null)
				tables = new ArrayList();
			if (!tables.contains(table))
				tables.add(table);
		}
		return table;
	}
	
	public void deleteTable(Table t) throws DataException {
		if (tables != null)
			tables.remove(t);
	}
		
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof Schema)) return false;
		Schema schema = (Schema)obj;
		// Catalogs match when both are the same object (including both null) or when both exist
		// and have the same name.
		if (!name.equals(schema.name) || 
				!(catalog == schema.catalog || (catalog != null && schema.catalog != null && catalog.name.equals(schema.catalog.name))) ||
				!database.equals(schema.database))
			return false;
		return true;
	}
	
	public String toString() {
		return new StringBuffer(super.toString()).append("[name=").append(name).append(",catalog=").append((catalog != null ? catalog.name : ""))
		.append(",numTables=").append(tables != null ? tables.size() : 0).append("]").toString();
	}
	
	public int getType() {
		return 128;
	}
	
	public IContainer getContainer() {
		if (catalog != null) return catalog;
		return database;
	}
	
	public IDatabase getDatabase() {
		return database;
	}
	
	public String getCatalogName() {
		return (catalog != null ? catalog.name : "");
	}

	public IDbElement[] getChildren(IProgressMonitor monitor) throws DataException {
		return getTables(monitor);
	}
	
	public void refresh() throws DataException {
		if (tables != null) {
			for (int i = 0; i < tables.size(); i++)
				((Table)tables.get(i)).refresh();
			tables.clear();
		}
		tables = null;
		if (isOffLineAvailable())
			space.refresh(this);
		// Forces the next getTables call to reload from the space.
		upToDate = false;
	}
	
	public String getCompleteName(boolean nameQuote) {
		// Wraps the name in the database's identifier quote when asked, otherwise returns the bare
		// name.
		return nameQuote ? new StringBuffer().append(database.identifierQuote).append(name)
			.append(database.identifierQuote).toString() : name;
	}
	
}
