package dbedit.internal.core;

import dbedit.core.DataException;
import dbedit.core.ICatalog;
import dbedit.core.IColumn;
import dbedit.core.IDatabase;
import dbedit.core.IDbElement;
import dbedit.core.IForeignKeyRef;
import dbedit.core.IIndex;
import dbedit.core.IPrimaryKeyRef;
import dbedit.core.ISchema;
import dbedit.core.ITable;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * Counts the elements a traversal would visit, by type, so that progress can be sized beforehand.
 * Each visit method counts its element. It returns true only when that type's bit is set in depth,
 * which lets the traversal descend into the children.
 */
public class AmountOfWorkCalculator extends DbElementVisitor {
    private int servers;
    private int catalogs;
    private int schemas;
    private int tables;
    private int columns;
    private int indexes;
    private int primaryKeys;
    private int foreignKeys;
    private int depth;
    private MultiStatus status;
    
    /**
     * standard constructor
     * @param monitor     monitor receives progress information asynchronous
     * @param totalUnits  int specifies maximum number of work units
     * @param depth  bit mask of the element types whose children are traversed
     */
    public AmountOfWorkCalculator(IProgressMonitor monitor, int totalUnits, int depth) {
        super(monitor, totalUnits);
        // The bits equal the getType codes, e.g. Catalog 64 (0x40) and Column 512 (0x200). A depth
        // of 0xC0 expands catalogs and schemas, so tables are counted but their columns are not.
        this.depth = depth;
    }
    
    protected boolean visitIndex(IIndex index) {
        indexes++;
        if ((depth&0x400) != 0) {
            return true;
        }
        return false;
    }

    protected boolean visitForeignKey(IForeignKeyRef keyRef) {
        foreignKeys++;
        if ((depth&0x1000) != 0) {
            return true;
        }
        return false;
    }

    protected boolean visitPrimaryKey(IPrimaryKeyRef keyRef) {
        primaryKeys++;
        if ((depth&0x800) != 0) {
            return true;
        }
        return false;
    }

    protected boolean visitColumn(IColumn column) {
        columns++;
        if ((depth&0x200) != 0) {
            return true;
        }
        return false;
    }

    protected boolean visitTable(ITable table) {
        tables++;
        if ((depth&0x100) != 0) {
            return true;
        }
        return false;
    }

    protected boolean visitSchema(ISchema schema) {
        schemas++;
        if ((depth&0x80) != 0) {
            return true;
        }
        return false;
    }

    protected boolean visitCatalog(ICatalog catalog) {
        catalogs++;
        if ((depth&0x40) != 0) {
            return true;
        }
        return false;
    }

    protected boolean visitServer(IDatabase database) {
        servers++;
        if ((depth&0x20) != 0) {
            return true;
        }
        return false;
    }
    
    /**
     * traverses all specified database elements and subelements (depending on depth) and determine how many elements of a
     * given type will be visited
     * 
     * @param elements  elements to traverse; entries which are no database elements are skipped
     */
    public void process(Object[] elements) {
        // The counters are never reset, so a second call to process adds to the earlier totals.
        for (int i = 0; i < elements.length; i++) {
            if (elements[i] instanceof IDbElement) {
                IDbElement dbElement = (IDbElement) elements[i];
                // A failing element is recorded and the loop goes on with the rest. Whatever it
                // counted before the failure stays in the totals.
                try {
                    dbElement.accept(this);
                } catch (DataException e) {
                    // Created on the first error only, so getStatus returns null when every
                    // element succeeded.
                    if (status == null) {
                        status = new MultiStatus("dbedit.core", 0, CoreMessages.getString("errors_occurred"), null); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    status.add(new Status(IStatus.ERROR, "dbedit.core", 0, e.toString(), e)); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * returns status in case that an error occurs during determine execution. otherwise status is null
     * @return the status of the determine process
     */
    public IStatus getStatus() {
        return status;
    }
    
    /**
     * @return Returns the number of visited catalogs
     */
    public int getCatalogs() {
        return catalogs;
    }

    /**
     * @return Returns the number of visited columns
     */
    public int getColumns() {
        return columns;
    }

    /**
     * @return Returns the number of visited foreign keys
     */
    public int getForeignKeys() {
        return foreignKeys;
    }

    /**
     * @return Returns the number of visited indexes
     */
    public int getIndexes() {
        return indexes;
    }

    /**
     * @return Returns the number of visited primary keys
     */
    public int getPrimaryKeys() {
        return primaryKeys;
    }

    /**
     * @return Returns the number of visited schemas
     */
    public int getSchemas() {
        return schemas;
    }

    /**
     * @return Returns the number of visited servers
     */
    public int getServers() {
        return servers;
    }

    /**
     * @return Returns the number of visited tables
     */
    public int getTables() {
        return tables;
    }
    
}
