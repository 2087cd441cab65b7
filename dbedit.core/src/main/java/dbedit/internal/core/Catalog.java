package dbedit.internal.core;

import dbedit.core.DataException;
import dbedit.core.ICatalog;
import dbedit.core.IContainer;
import dbedit.core.IDatabase;
import dbedit.core.IDbElement;
import dbedit.core.ISchema;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A catalog of a database. Its schemas are fetched on first use and cached until refresh.
 */
public class Catalog extends DbElement implements ICatalog {
    private List schemas;                      // cached schemas of this catalog
    private Schema defaultSchema;              // schema which contains the tables of database when no schema exists
    private Database database;                 // database to which this catalog belongs
    
    /**
     * standard constructor
     * @param name  name of this catalog
     * @param database  database to which this catalog belongs
     */
    protected Catalog(String name, Database database) {
        // Without a database the catalog also has no space.
        super(name, database != null ? database.space : null);
        this.database = database;
    }

    /**
     * @return Returns the database to which this catalog belongs or <code>null</code>if it belongs to no database.
     */
    public IDatabase getDatabase() {
        return database;
    }
    
    /**
     * returns the parent of this catalog
     * @return the server to which this catalog belongs or <code>null</code> if it has no parent
     */
    public IContainer getContainer() {
        return database;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return new StringBuffer(super.toString()).append("[name=").append(name) //$NON-NLS-1$
                .append(",numSchemas=").append(schemas != null ? schemas.size() : 0) //$NON-NLS-1$
                .append("]").toString(); //$NON-NLS-1$
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Catalog)) {
            return false;
        }
        Catalog catalog = (Catalog) obj;
        // The default schema is compared by name only, while the schema lists are compared element
        // by element.
        if (name.equals(catalog.name) 
                && (defaultSchema == catalog.defaultSchema || defaultSchema != null && defaultSchema.name != null && catalog.defaultSchema != null && defaultSchema.name.equals(catalog.defaultSchema.name))
                && (database == catalog.database || database != null && database.equals(catalog.database))
                && (schemas == catalog.schemas || schemas != null && schemas.equals(catalog.schemas))) {
            return true;
        }
        return false;
    }

    /**
     * @see dbedit.core.ICatalog#getDefaultSchema()
     */
    public ISchema getDefaultSchema() {
        // Created on demand with an empty name and this catalog as parent. Refresh drops it, so
        // the next call makes a new one.
        if (defaultSchema == null) {
            // there is only one schema ("") which is hidden in the client
            defaultSchema = new Schema("", this, database); //$NON-NLS-1$
        }
        return defaultSchema;
    }

    /**
     * @see dbedit.core.IDbElement#getType()
     */
    public int getType() {
        // Matches the catalog bit 0x40 in the depth mask of AmountOfWorkCalculator.
        return 64;
    }

    /**
     * @see dbedit.core.ICatalog#getSchemas()
     */
    public ISchema[] getSchemas() throws DataException {
        if (schemas == null) {
            internalGetSchemas();
        }
        return (ISchema[]) schemas.toArray(new ISchema[schemas.size()]);
    }

    /**
     * returns the schemas of this catalog. If there does not exist any schema the tables of the unnamed default
     * schema are returned instead.
     * @param monitor monitor gets the current state of progress or <code>null</code> if it is not possible to show the
     *        current progress.
     * @return array of schemas, or array of tables of the default schema if there are no schemas
     * @throws DataException  if a problem while retrieving the children occurs
     */
    public IDbElement[] getChildren(IProgressMonitor monitor) throws DataException {
        IDbElement[] elements = getSchemas();
        // For a database without schemas, the default schema's tables appear directly under the
        // catalog.
        if (elements.length == 0) {
            elements = getDefaultSchema().getTables(monitor);
        }
        return elements;
    }

    /**
     * gets all schema names specified in this catalog and save it to schemas (initialize field <code>schemas</code>)
     * @throws DataException  if something while retrieving the schemas goes wrong
     */
    private void internalGetSchemas() throws DataException {
        // Each database schema is copied into a new Schema owned by this catalog, keeping its
        // offline flag.
        ISchema[] allSchemas = database.getSchemas();
        schemas = new ArrayList();
        for (int i = 0; i < allSchemas.length; i++) {
            Schema schema = new Schema(allSchemas[i].getName(), this, database);
            schema.setOffLineAvailable(allSchemas[i].isOffLineAvailable());
            schemas.add(schema);
        }
    }

    /**
     * removes all cached items and calls refresh on these items
     * @throws DataException  if a problem while refreshing the catalog occurs
     */
    public void refresh() throws DataException {
        // Children are refreshed before the caches are dropped. The schema list is then reloaded
        // at once, so schemas is not null after a successful refresh.
        if (defaultSchema != null) {
            defaultSchema.refresh();
        }
        defaultSchema = null;
        if (schemas != null) {
            for (int i = 0; i < schemas.size(); i++) {
                ((Schema) schemas.get(i)).refresh();
            }
            schemas.clear();
        }
        schemas = null;
        internalGetSchemas();
    }

}
