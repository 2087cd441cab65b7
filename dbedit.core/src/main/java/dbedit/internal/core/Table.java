package dbedit.internal.core;

import dbedit.core.DataException;
import dbedit.core.IColumn;
import dbedit.core.IContainer;
import dbedit.core.IContentFilter;
import dbedit.core.IContentObserver;
import dbedit.core.IDatabase;
import dbedit.core.IDbElement;
import dbedit.core.IForeignKeyRef;
import dbedit.core.IIndex;
import dbedit.core.IPrimaryKeyRef;
import dbedit.core.ITable;
import dbedit.core.StateChangeEvent;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A relation.
 * @see dbedit.core.ITable
 */
public class Table extends DbElement implements ITable
{

    /**
     * Null means the columns have not been loaded yet. The first getColumns call fills this list
     * from the space, unless addColumn has already created it.
     */
    protected List columns;

    protected List indexes;

    protected IIndex primaryKey;

    protected List foreignKeyRefs;

    protected List primaryKeyRefs;

    protected List primaryKeyNames;

    protected List foreignKeyNames;

    protected List indexNames;

    protected Catalog catalog;

    protected Schema schema;

    private int tableType;

    protected String remarks;

    protected int updateCount;

    protected Database database;

    protected boolean columnInfoUpToDate;

    /**
     * -1 means the count is unknown. getRowCount fetches it on demand, and refresh and flush reset
     * it to -1.
     */
    protected int rowCount;

    /**
     * Closed and cleared by flush.
     */
    protected ResultSet rs;

    /**
     * Constructs a table with the given name, catalog, schema,
     *  tableType and database.
     * @param name the table's name
     * @param catalog the catalog where the table is located
     *  or null
     * @param schema the schema where the table is located
     *  or null
     * @param tableType the type of the table
     * @param database the database which the table belongs to
     */
    protected Table(String name, Catalog catalog, Schema schema,
            int tableType, Database database)
    {
        // With a null database the space is null too, so every method that goes through space will
        // fail.
        super(name, database != null ? database.space : null);
        this.catalog = catalog;
        this.schema = schema;
        this.tableType = tableType;
        this.database = database;
        // Start unknown so the first getRowCount call queries the DBMS.
        rowCount = -1;
    }


    /**
     * Returns the column which belong to this relation.
     * @return the columns
     * @throws dbedit.core.DataException
     */
    public IColumn[] getColumns() throws DataException
    {
        // Loads the columns only once. columnInfoUpToDate becomes true only on this path; columns
        // added through addColumn leave it false.
        if(columns == null) {
            columns = space.getColumns(this);
            columnInfoUpToDate = true;
        }
        // Each call returns a new array, so changing it does not alter the cached list.
        return (IColumn[])columns.toArray(
                new IColumn[columns.size()]);
    }

    /**
     * Gets the column with the given name.
     * @return the column or null if such can not be found
     * @throws dbedit.core.DataException
     */
    public IColumn getColumn(String name) throws DataException
    {
        // The match is an exact, case-sensitive equals and the first match wins. A null name never
        // matches, so the result is null.
        if(columns == null) getColumns();
        int n = columns.size();
        for(int i = 0; i < n; i++) {
            IColumn column = (IColumn)columns.get(i);
            if(column.getName().equals(name)) return column;
        }
        return null;
    }

    /**
     * Returns the indexes of the relation.
     * @return the indexes
     * @throws dbedit.core.DataException
     */
    public IIndex[] getIndexes() throws DataException
    {
        if(indexes == null) indexes = space.getIndexes(this);
        return (IIndex[])indexes.toArray(new IIndex[indexes.size()]);
    }

    /**
     * Returns the index which is the primary key or null if no such is defined.
     * @return the primary key or null
     * @throws dbedit.core.DataException
     */
    public IIndex getPrimaryKey() throws DataException
    {
        // A found key is cached. When no index qualifies, primaryKey stays null, so every call
        // scans the indexes again.
        if(primaryKey == null) {
            IIndex[] tableIndexes = getIndexes();
            for(int i = 0; i < tableIndexes.length; i++) {
                // index type 9 marks the primary key
                if(tableIndexes[i].getIndexType() == IIndex.INDEX_PRIMARY_KEY) {
                    primaryKey = tableIndexes[i];
                    break;
                }
            }
        }
        return primaryKey;
    }

    /**
     * Returns the primary key references of the table.
     * @return the primary key references
     * @throws dbedit.core.DataException
     */
    public IPrimaryKeyRef[] getPrimaryKeyRefs() throws DataException
    {
        // Primary key references come from the space's exported keys and are loaded only once.
        if(primaryKeyRefs == null) primaryKeyRefs =
            space.getExportedKeys(this);
        return (IPrimaryKeyRef[])primaryKeyRefs.toArray(
                new IPrimaryKeyRef[primaryKeyRefs.size()]);
    }

    /**
     * Returns the primary key reference with the given name and null
     * if such a reference can not be found.
     * @param name the primary key reference's name to look for
     * @throws dbedit.core.DataException
     */
    public IPrimaryKeyRef getPrimaryKeyRef(String name) throws DataException
    {
        if(primaryKeyRefs == null) getPrimaryKeyRefs();
        int n = primaryKeyRefs.size();
        for(int i = 0; i < n; i++) {
            IPrimaryKeyRef key = (IPrimaryKeyRef)primaryKeyRefs.get(i);
            if(key.getName().equals(name)) return key;
        }
        return null;
    }

    /**
     * Returns the foreign key references of the table.
     * @return the foreign key references
     * @throws dbedit.core.DataException
     */
    public IForeignKeyRef[] getForeignKeyRefs() throws DataException
    {
        // Foreign key references come from the space's imported keys and are loaded only once.
        if(foreignKeyRefs == null) foreignKeyRefs =
            space.getImportedKeys(this);
        return (IForeignKeyRef[])foreignKeyRefs.toArray(
                new IForeignKeyRef[foreignKeyRefs.size()]);
    }

    /**
     * Returns the foreign key reference with the given name and null
     * if such a reference can not be found.
     * @param name the foreign key reference's name to look for
     * @throws dbedit.core.DataException
     */
    public IForeignKeyRef getForeignKeyRef(String name) throws DataException
    {
        if(foreignKeyRefs == null) getForeignKeyRefs();
        int n = foreignKeyRefs.size();
        for(int i = 0; i < n; i++) {
            IForeignKeyRef key = (IForeignKeyRef)foreignKeyRefs.get(i);
            if(key.getName().equals(name)) return key;
        }
        return null;
    }

    /**
     * Adds a column to this table.
     */
    void addColumn(Column column)
    {
        // Creating the list here stops getColumns from loading from the space. Whatever is added
        // before the first load becomes the whole column set.
        if(columns == null) columns = new ArrayList();
        columns.add(column);
    }

    /**
     * Adds a primary key to this table.
     */
    void addPrimaryKey(PrimaryKeyRef keyRef)
    {
        if(primaryKeyRefs == null) primaryKeyRefs = new ArrayList();
        primaryKeyRefs.add(keyRef);
    }

    /**
     * Adds a foreign key to this table.
     */
    void addForeignKey(ForeignKeyRef keyRef)
    {
        if(foreignKeyRefs == null) foreignKeyRefs = new ArrayList();
        foreignKeyRefs.add(keyRef);
    }

    /**
     * Adds an index to this table.
     */
    void addIndex(Index index)
    {
        if(indexes == null) indexes = new ArrayList();
        indexes.add(index);
    }

    /* (non-Javadoc)
     * @see dbedit.core.ITable#getContent(dbedit.core.IContentObserver, dbedit.core.IContentFilter, boolean, int, int, int[], boolean[], int, boolean)
     */
    public void getContent(IContentObserver observer, IContentFilter filter,
            boolean option, int startOrder, int endOrder, int[] cols,
            boolean[] dir, int maxRows, boolean block)
    {
        // Loading runs entirely in the JDBC manager; this table only passes its arguments on.
        this.space.getJdbcManager().getContent(this, observer, filter, option,
                startOrder, endOrder, cols, dir, maxRows, block);
    }

    public boolean hasContent()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see dbedit.core.ITable#update(int, java.lang.Object[], java.lang.Object)
     */
    public void update(int column, Object[] oldValues, Object value)
            throws DataException
    {
        space.getJdbcManager().updateTable(this, column,
                oldValues, value);
    }

    /**
     * Deletes the table from the underlying DBMS.
     */
    public void delete() throws DataException
    {
        // Drops the table in the DBMS first. If that throws, the schema and the listeners are left
        // untouched. A table with no schema is removed from no container.
        space.getJdbcManager().deleteTable(this);
        if(schema != null) schema.deleteTable(this);
        space.fireStateChanged(new StateChangeEvent(this, StateChangeEvent.TYPE_ELEMENT_DELETED));
    }

    public void deleteRow(Object key[]) throws DataException
    {
        space.getJdbcManager().deleteRow(this, key);
    }

    public void insertRow(Object rowValues[]) throws DataException
    {
        space.getJdbcManager().insertRow(this, rowValues);
    }

    public void insertRow() throws DataException
    {
        // Builds one default value per column, in column order, so the row lines up with
        // getColumns.
        if(columns == null) getColumns();
        List values = new ArrayList();
        for(int i = 0; i < columns.size(); i++){
            Column column = (Column)columns.get(i);
            values.add(CoreUtilities.getDefaultValue(column));
        }
        insertRow(values.toArray());
    }

    /**
     * Schema and catalog count as equal when both are the same object or both are non-null with
     * equal names. If only one side has a schema or catalog, the tables differ.
     */
    public boolean equals(Object obj)
    {
        if(this == obj) return true;
        if(!(obj instanceof Table)) return false;
        Table table = (Table)obj;
        if(this.name.equals(table.name) &&
                this.tableType == table.tableType &&
                ((this.schema == table.schema) ||
                (this.schema != null && table.schema != null &&
                this.schema.name.equals(
                table.schema.name))) &&
                ((this.catalog == table.catalog) ||
                (this.catalog != null && table.catalog != null &&
                this.catalog.name.equals(
                table.catalog.name))) &&
                (this.database.equals(table.database)))
            return true;
        return false;
    }

    public String toString()
    {
        // Reads the column list without loading it, so numCols is 0 until columns have been
        // fetched.
        return super.toString()+
            "[name="+name+
            (catalog != null ? ",catalog="+catalog : "")+
            (schema != null ? ",schema="+schema : "")+
            ",numCols="+(columns != null ? columns.size() : 0)+"]";
    }

    /* (non-Javadoc)
     * @see dbedit.core.ITable#getDatabase()
     */
    public IDatabase getDatabase()
    {
        return database;
    }

    /* (non-Javadoc)
     * @see dbedit.core.IDbElement#refresh()
     */
    public void refresh() throws DataException
    {
        // The lists are emptied before being dropped, so anything still holding one of them also
        // sees it empty.
        if(columns != null) columns.clear();
        if(indexes != null) indexes.clear();
        if(primaryKeyRefs != null) primaryKeyRefs.clear();
        if(foreignKeyRefs != null) foreignKeyRefs.clear();
        // userData is cleared only when it is a List; any other value is simply dropped below.
        if(userData != null && userData instanceof List)
            ((List)userData).clear();
        if(primaryKeyNames != null) primaryKeyNames.clear();
        if(foreignKeyNames != null) foreignKeyNames.clear();
        if(indexNames != null) indexNames.clear();
        // Nulling the caches makes the next accessor reload from the space. The open result set is
        // left to flush.
        columns = indexes = null;
        primaryKey = null;
        primaryKeyRefs = foreignKeyRefs = null;
        userData = null;
        columnInfoUpToDate = false;
        primaryKeyNames = null;
        foreignKeyNames = null;
        indexNames = null;
        rowCount = -1;
    }

    public int getType()
    {
        return 256;
    }
    
    public IContainer getContainer()
    {
        // Schema takes precedence over catalog, and the database is used only when neither is set.
        IContainer container = schema;
        if(container != null) return container;
        container = catalog;
        if(container != null) return container;
        return getDatabase();
    }

    /* (non-Javadoc)
     * @see dbedit.core.ITable#getCatalogName()
     */
    public String getCatalogName()
    {
        return catalog != null ? catalog.getName() : null;
    }

    /* (non-Javadoc)
     * @see dbedit.core.ITable#getSchemaName()
     */
    public String getSchemaName()
    {
        return schema != null ? schema.getName() : null;
    }

    /* (non-Javadoc)
     * @see dbedit.core.ITable#getTableType()
     */
    public int getTableType()
    {
        return tableType;
    }

    /* (non-Javadoc)
     * @see dbedit.core.ITable#getCompleteName(boolean)
     */
    public String getCompleteName(boolean quoted)
    {
        // The unquoted form is the quoted complete name with its quotes removed, so both forms
        // share one naming path.
        return quoted ? database.getCompleteTableName(
                catalog != null ? catalog.name : null,
                schema != null ? schema.name : null, name) :
            database.removeQuotes(database.getCompleteTableName(
                catalog != null ? catalog.name : null,
                schema != null ? schema.name : null, name));
    }

    /* (non-Javadoc)
     * @see dbedit.core.IDbElement#getChildren(org.eclipse.core.runtime.IProgressMonitor)
     */
    public IDbElement[] getChildren(IProgressMonitor monitor)
            throws DataException
    {
        // Forces the lazy loads of columns, key references and indexes. The monitor is not used.
        Object[] childen = CoreUtilities.addAll(getColumns(), (Object[])null);
        childen = CoreUtilities.addAll(getPrimaryKeyRefs(), childen);
        childen = CoreUtilities.addAll(getForeignKeyRefs(), childen);
        childen = CoreUtilities.addAll(getIndexes(), childen);
        IDbElement[] all = new IDbElement[childen.length];
        // Copies the Object[] into an IDbElement[], since addAll returns Object[].
        System.arraycopy(childen, 0, all, 0, childen.length);
        return all;
    }

    /* (non-Javadoc)
     * @see dbedit.core.ITable#getRemarks()
     */
    public String getRemarks()
    {
        return remarks;
    }

    /* (non-Javadoc)
     * @see dbedit.core.ITable#isDynamic()
     */
    public boolean isDynamic()
    {
        return false;
    }

    /* (non-Javadoc)
     * @see dbedit.core.ITable#getUpdateCount()
     */
    public int getUpdateCount()
    {
        return updateCount;
    }

    /* (non-Javadoc)
     * @see dbedit.core.IDbElement#setUserData(int, java.lang.Object, boolean)
     */
    public void setUserData(int dataIndex, Object data, boolean multiple)
    {
        if (dataIndex == ITable.KEY_QUERY) {
            // only fire a change event if the value actually differs
            Object old = getUserData(dataIndex);
            // The old == data test also covers both values being null. Otherwise equality follows
            // old.equals(data).
            if (old == data || (old != null && old.equals(data))) return;

            super.setUserData(dataIndex, data, multiple);
            // The event is fired only after the new value has been stored, so listeners read the
            // updated data.
            space.fireStateChanged(new StateChangeEvent(this, StateChangeEvent.TYPE_ELEMENT_STRUCTURE_CHANGED));
        } else {
            // Other indexes are stored without firing any event.
            super.setUserData(dataIndex, data, multiple);
        }
    }

    public boolean isColumnInfoUpToDate()
    {
        return columnInfoUpToDate;
    }

    public boolean isPartOf(Column column, int type)
    {
        try {
            boolean found = false;
            // Names are fetched once per type and then cached until refresh. An unrecognised type
            // returns false.
            switch(type) {
            case 2048:
                if(primaryKeyNames == null)
                    primaryKeyNames = space.getJdbcManager().getElementNames(
                            this, type);
                // Matching is by exact column name through List.contains.
                found = primaryKeyNames.contains(column.name);
                break;
            case 4096:
                if(foreignKeyNames == null)
                    foreignKeyNames = space.getJdbcManager().getElementNames(
                            this, type);
                found = foreignKeyNames.contains(column.name);
                break;
            case 1024:
                if(indexNames == null)
                    indexNames = space.getJdbcManager().getElementNames(
                            this, type);
                found = indexNames.contains(column.name);
            }
            return found;
        } catch(DataException e) {
            // A lookup failure is reported and treated as "not part of", so callers cannot tell it
            // apart from a real miss.
            ErrorHandler.handle(e);
            return false;
        }
    }
    
    public int getRowCount()
    {
        // A real count, including 0, is cached. Only -1 triggers a query.
        if(rowCount > -1) return rowCount;
        try {
            rowCount = space.getJdbcManager().getRowCount(this);
        } catch(DataException e) {
            ErrorHandler.handle(e);
            // rowCount is not assigned on failure, so it stays -1 and the next call retries.
            return -1;
        }
        return rowCount;
    }
    
    public void flush()
    {
        try{
            // A failure while closing is ignored, so rs and rowCount are still reset below.
            CoreUtilities.closeResultSetAndStatement(rs);
        }catch(DataException e) {}
        rs = null;
        rowCount = -1;
    }
}
