package dbedit.internal.core;

import dbedit.core.DataException;
import dbedit.core.IColumn;
import dbedit.core.IColumnPair;
import dbedit.core.IContainer;
import dbedit.core.IContentFilter;
import dbedit.core.IContentObserver;
import dbedit.core.IForeignKeyRef;
import dbedit.core.ITable;

/**
 * A table column. The primary key, foreign key and unique flags are either passed in or looked up
 * from the table on first request and then cached.
 */
public class Column extends DbElement implements IColumn {
    private int dataType;
    private int length;
    private boolean nullable;
    private boolean primaryKey;
    private boolean foreignKey;
    private boolean unique;
    /**
     * Bit set of which key flags are known: 2048 primary key, 4096 foreign key, 1024 unique. These
     * are the same codes passed to Table.isPartOf.
     */
    private int keysInitialized;
    private String defaultValue;    
    private String typeString;
    protected Table table;
    private String remarks;
    
    /**
     * standard constructor
     * @param name  name of this column
     * @param typename  databasetype of this column (if it cannot be mapped to one of the SQL Types)
     * @param dataType  SQL Type of this column
     * @param length  length of this column
     * @param nullable <code>true</code> if this column is allowed to be null or <code>false</code> if it is not
     *        allowed to be null
     * @param primaryKey  <code>true</code> if this column is part of the primary key, otherwise <code>false</code>
     * @param foreignKey  <code>true</code> if this column is part of a foreign key, otherwise <code>false</code>
     * @param unique  <code>true</code> if this column is part of a unique index, otherwise <code>false</code>
     * @param defaultValue  string which represents the default value of this column
     * @param table  table to which this column belongs
     * @param remarks  the remarks of this column
     */
    public Column(String name, String typename, int dataType, int length, boolean nullable, boolean primaryKey, boolean foreignKey, boolean unique, String defaultValue, Table table, String remarks) {
        super(name, table != null ? table.space : null);
        this.typeString = typename;
        this.dataType = dataType;
        this.length = length;
        this.nullable = nullable;
        this.primaryKey = primaryKey;
        this.foreignKey = foreignKey;
        this.unique = unique;
        this.defaultValue = defaultValue;
        this.table = table;
        this.remarks = remarks;
        // the key flags are passed in, so mark primary key, foreign key and unique as initialized
        keysInitialized = 2048 | 4096 | 1024;
    }

    /**
     * another constructor
     * @param name  name of this column
     * @param typename  databasetype of this column (if it cannot be mapped to one of the SQL Types)
     * @param dataType  SQL Type of this column
     * @param length  length of this column
     * @param nullable <code>true</code> if this column is allowed to be null or <code>false</code> if it is not
     *        allowed to be null
     * @param defaultValue  string which represents the default value of this column
     * @param table  table to which this column belongs
     * @param remarks  the remarks of this column
     */
    public Column(String name, String typename, int dataType, int length, boolean nullable, String defaultValue, Table table, String remarks) {
        // keysInitialized stays 0 here, so each key flag is resolved lazily through the table.
        super(name, table != null ? table.space : null);
        this.typeString = typename;
        this.dataType = dataType;
        this.length = length;
        this.nullable = nullable;
        this.defaultValue = defaultValue;
        this.table = table;
        this.remarks = remarks;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return new StringBuffer(super.toString())
                .append("[name=").append(name).append(",type=").append(typeString).append("]").toString(); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Column)) {
            return false;
        }
        Column column = (Column) obj;
        // Equality rests on name and table only, and a column without a name or table equals only
        // itself. getReferenceColumn relies on this to find the column in key pairs.
        if (name != null && name.equals(column.name) && table != null && table.equals(column.table)) {
            return true;
        }
        return false;
    }


    /**
     * @see dbedit.core.IDbElement#getType()
     */
    public int getType() {
        // Matches the column bit 0x200 in the depth mask of AmountOfWorkCalculator.
        return 512;
    }

    /**
     * @see dbedit.core.IColumn#getContainer()
     */
    public IContainer getContainer() {
        return table;
    }
    
    /**
     * @see dbedit.core.IColumn#getTable()
     */
    public ITable getTable() {
        return table;
    }
    
    /**
     * @see dbedit.core.IColumn#getLength()
     */
    public int getLength() {
        return length;
    }

    /**
     * @see dbedit.core.IColumn#isNullable()
     */
    public boolean isNullable() {
        return nullable;
    }

    /**
     * @see dbedit.core.IColumn#isPrimaryKey()
     */
    public boolean isPrimaryKey() {
        // The table is asked once, and the result is kept for the lifetime of this column.
        if ((keysInitialized & 2048) == 0) {
            primaryKey = table.isPartOf(this, 2048);
            keysInitialized |= 2048;
        }
        return primaryKey;
    }

    /**
     * @see dbedit.core.IColumn#isForeignKey()
     */
    public boolean isForeignKey() {
        if ((keysInitialized & 4096) == 0) {
            foreignKey = table.isPartOf(this, 4096);
            keysInitialized |= 4096;
        }
        return foreignKey;
    }

    /**
     * @see dbedit.core.IColumn#isUnique()
     */
    public boolean isUnique() {
        if ((keysInitialized & 1024) == 0) {
            unique = table.isPartOf(this, 1024);
            keysInitialized |= 1024;
        }
        return unique;
    }

    /**
     * @see dbedit.core.IColumn#getDataType()
     */
    public int getDataType() {
        return dataType;
    }

    /**
     * @see dbedit.core.IColumn#getTypeName()
     */
    public String getTypeName() {
        return typeString;
    }

    /**
     * @see dbedit.core.IColumn#getDefaultValue()
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * returns column which is referenced by this column, if this column is part of a foreign key
     * @return referenced column or <code>null</code> if this column is not part of a foreign key
     * @throws DataException  if a communication error with the server occurs
     */
    public IColumn getReferenceColumn() throws DataException {
        // This check skips scanning the table's foreign keys for columns that are not part of one.
        if (!isForeignKey()) {
            return null;
        }
        IForeignKeyRef[] keys = table.getForeignKeyRefs();
        for (int i = 0; i < keys.length; i++) {
            IForeignKeyRef key = keys[i];
            IColumnPair[] pairs = key.getPairs();
            for (int j = 0; j < pairs.length; j++) {
                IColumnPair pair = pairs[j];
                // The first pair whose origin equals this column wins, and its referrer is
                // returned.
                if (this.equals(pair.getOrigin())) {
                    return pair.getReferrer();
                }
            }
        }
        return null;
    }
    
    /**
     * @see dbedit.core.IColumn#getContent(dbedit.core.IContentObserver, dbedit.core.IContentFilter, boolean, int,
     *      int, int[], boolean[], int, boolean)
     */
    public void getContent(IContentObserver observer, IContentFilter filter, boolean refresh, int columnOffset, int numColumns, int[] columns, boolean[] directions, int colCount, boolean waitEvent) {
        // Reading content is delegated to the JDBC manager of this column's space.
        space.getJdbcManager().getContent(this, observer, filter, refresh, columnOffset, numColumns, columns, directions, colCount, waitEvent);
    }

    /**
     * @see dbedit.core.IContentProvider#hasContent()
     */
    public boolean hasContent() {
        // Reports content even before any rows are read.
        return true;
    }
    
    /**
     * @see dbedit.core.IColumn#getCompleteName(boolean)
     */
    public String getCompleteName(boolean quoted) {
        // With quote " and name ID the result is "ID". Unquoted, the bare name is returned without
        // the table name.
        return quoted ? new StringBuffer().append(table.database.identifierQuote).append(name).append(table.database.identifierQuote).toString() : name;
    }

    /**
     * @see dbedit.core.IColumn#getRemarks()
     */
    public String getRemarks() {
        return remarks;
    }
    
}
