/*
 * Supplies the text and icon for each database element in a JFace viewer. getText uses the
 * element's name, or a column's name with its type and length, and then runs each decorator over
 * it in turn. getImage picks an icon descriptor from the element's numeric type code, and for
 * tables, indexes, column pairs and referenced tables also from a sub-type or the container's
 * type. Decorators may then replace that icon. Images are built from descriptors on demand, cached
 * per provider instance, and disposed together in dispose.
 */
package dbedit.ui;

import dbedit.core.IColumn;
import dbedit.core.IColumnPair;
import dbedit.core.IDatabase;
import dbedit.core.IDbElement;
import dbedit.core.IIndex;
import dbedit.core.IIndex.IIndexColumn;
import dbedit.core.IKeyRef.IRefTable;
import dbedit.core.ITable;
import dbedit.internal.core.CoreUtilities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * A label provider for database elements.
 * Icons are cached after creation and disposed when the provider is disposed.
 */
public class DbElementLabelProvider extends LabelProvider {
    
    /**
     * Descriptors are resolved once, when the class loads. The bookmark icon is the one getDbImage
     * uses for a database that is not connected.
     */
    private static final ImageDescriptor DESC_BOOKMARK= Images.getImageDescriptor("icons/full/obj16/database_off_obj.gif"); //$NON-NLS-1$
    private static final ImageDescriptor DESC_DATABASE= Images.getImageDescriptor("icons/full/obj16/database_obj.gif"); //$NON-NLS-1$
    private static final ImageDescriptor DESC_ALIAS= Images.getImageDescriptor("icons/full/obj16/alias_obj.gif"); //$NON-NLS-1$
    private static final ImageDescriptor DESC_CATALOG= Images.getImageDescriptor("icons/full/obj16/catalog_obj.gif"); //$NON-NLS-1$
    private static final ImageDescriptor DESC_PK= Images.getImageDescriptor("icons/full/obj16/pk_column_obj.gif"); //$NON-NLS-1$
    private static final ImageDescriptor DESC_FK= Images.getImageDescriptor("icons/full/obj16/fk_column_obj.gif"); //$NON-NLS-1$
    private static final ImageDescriptor DESC_INDEX= Images.getImageDescriptor("icons/full/obj16/index_obj.gif"); //$NON-NLS-1$
    private static final ImageDescriptor DESC_PKEY= Images.getImageDescriptor("icons/full/obj16/pk_obj.gif"); //$NON-NLS-1$
    private static final ImageDescriptor DESC_SCHEMA= Images.getImageDescriptor("icons/full/obj16/schema_obj.gif"); //$NON-NLS-1$
    private static final ImageDescriptor DESC_SYSTABLE= Images.getImageDescriptor("icons/full/obj16/systable_obj.gif"); //$NON-NLS-1$
    private static final ImageDescriptor DESC_TABLE= Images.getImageDescriptor("icons/full/obj16/table_obj.gif"); //$NON-NLS-1$
    private static final ImageDescriptor DESC_VIEW= Images.getImageDescriptor("icons/full/obj16/view_obj.gif"); //$NON-NLS-1$
    private static final ImageDescriptor DESC_REFERER= Images.getImageDescriptor("icons/full/obj16/referer_table_obj.gif"); //$NON-NLS-1$
    private static final ImageDescriptor DESC_REFERENCE= Images.getImageDescriptor("icons/full/obj16/reference_table_obj.gif"); //$NON-NLS-1$
    private static final ImageDescriptor DESC_REFERER_PAIR= Images.getImageDescriptor("icons/full/obj16/column_pair_referer_obj.gif"); //$NON-NLS-1$
    private static final ImageDescriptor DESC_REFERENCE_PAIR= Images.getImageDescriptor("icons/full/obj16/column_pair_reference_obj.gif"); //$NON-NLS-1$
    
    /**
     * One column descriptor shared by every instance; getColumnImage sets its overlay flags right
     * before each lookup.
     */
    private static final DbElementImageDescriptor DESC_COLUMN= new DbElementImageDescriptor(
            Images.getImageDescriptor("icons/full/obj16/column_obj.gif"), 0);
    
    /**
     * Maps each descriptor to the Image created from it; these images belong to this provider and
     * are released in dispose.
     */
    private Map images= new HashMap(4);
    
    /**
     * May be null, in which case getText and getImage return their results undecorated.
     */
    private ILabelDecorator[] fLabelDecorators;
    
    /**
     * Defaults to false; setShowColumnTypes changes it, and it takes effect on the next getText
     * call.
     */
    private boolean showColumnTypes;
    
    public DbElementLabelProvider() {
        this(false);
    }
    /**
     * True installs a single OfflineDecorator; false passes null, so nothing is decorated.
     */
    public DbElementLabelProvider(boolean indicateOfflineAvailability) {
        this(indicateOfflineAvailability ? new ILabelDecorator[] { new OfflineDecorator() } : null);
    }

    /**
     * Creates a label provider that applies the given decorators to texts and images.
     */
    public DbElementLabelProvider(ILabelDecorator[] decorators) {
        super();
        fLabelDecorators = decorators;
    }
    
    public String getText(Object element) {

        String text;
        // Columns are tested first so they take the column-specific text path before the generic
        // IDbElement branch.
        if (element instanceof IColumn) {
            text= getText((IColumn) element);
        } else if (element instanceof IDbElement) {
            text= ((IDbElement) element).getName();
        } else if (element instanceof IWorkbenchAdapter) {
            // Workbench adapter labels are returned directly, so decorators are skipped for them.
            return ((IWorkbenchAdapter) element).getLabel(element);
        } else {
            text= String.valueOf(element);
        }

        // Decorators run in array order, and each receives the text returned by the one before it.
        if (fLabelDecorators != null) {
            for (int i= 0; i < fLabelDecorators.length; i++) {
                text= fLabelDecorators[i].decorateText(text, element);
            }
            return text;
        }
        return text;
    }
    
    /**
     * With column types on, a column named ID of length 10 gives "ID  - " followed by the type
     * string and " (10)". With them off it gives just "ID".
     */
    public String getText(IColumn column) {
        StringBuffer sb = new StringBuffer();
        sb.append(column.getName());
        if (showColumnTypes) {
            sb.append("  - "); //$NON-NLS-1$
            sb.append(CoreUtilities.getTypeString(column.getDataType()));
            sb.append(" ("); //$NON-NLS-1$
            sb.append(column.getLength());
            sb.append(')');
        }
        return sb.toString();
    }

    
    /**
     * Starts from the undecorated icon, which may be null.
     */
    public Image getImage(Object element) {
        Image image= internalGetImage(element);
        
        if (fLabelDecorators != null) {
            for (int i= 0; i < fLabelDecorators.length; i++) {
                // A decorator that returns null leaves the current image in place for the next
                // decorator.
                Image img= fLabelDecorators[i].decorateImage(image, element);
                if (img != null) 
                    image= img;
            }
            return image;
        }
        
        return image;
    }
    
    private Image internalGetImage(Object element) {
        // Anything that is not a database element gets no icon.
        if (!(element instanceof IDbElement))
            return null;

        IDbElement dbElement = (IDbElement) element;
        int type = dbElement.getType();
        switch (type) {
            case 32: // database
                return getDbImage((IDatabase) dbElement);

            case 64: // catalog
                return getImage(DESC_CATALOG);

            case 128: // schema
                return getImage(DESC_SCHEMA);

            case 256: // table
                // The table's own type picks the icon. Alias and synonym share one icon, and any
                // other table type falls back to the plain table icon.
                int tableType = ((ITable) dbElement).getTableType();
                switch (tableType) {
                    case ITable.TABLE_TYPE_VIEW: // view
                        return getImage(DESC_VIEW);
                    case ITable.TABLE_TYPE_ALIAS:
                    case ITable.TABLE_TYPE_SYNONYM: // alias or synonym
                        return getImage(DESC_ALIAS);
                    case ITable.TABLE_TYPE_SYSTABLE: // system table
                        return getImage(DESC_SYSTABLE);
                    default:
                        return getImage(DESC_TABLE);
                }

            case 512: // column
                IColumn column = (IColumn) dbElement;
                return getColumnImage(column);

            case 1024: // index; type 9 is the primary key index
                IIndex index = (IIndex) dbElement;
                return getImage(index.getIndexType() == IIndex.INDEX_PRIMARY_KEY ? DESC_PKEY : DESC_INDEX);

            case 2048: // primary key
                return getImage(DESC_PK);

            case 4096: // foreign key
                return getImage(DESC_FK);

            case 8192 : { // column pair
                IColumnPair pair = (IColumnPair) dbElement;
                // The icon depends on the container. Under type 2048 the pair gets the referer
                // icon, and under 4096 the reference icon. Any other container breaks out and
                // yields null.
                IDbElement tmp = pair.getContainer();
                switch (tmp.getType()) {
                    case 2048 :
                        return getImage(DESC_REFERER_PAIR);
                    case 4096 :
                        return getImage(DESC_REFERENCE_PAIR);
                }
                break;
            }
            case 16384 :{ // referenced table
                // Same container rule as for column pairs: 2048 gives the referer icon, 4096 the
                // reference icon, and anything else null.
                IRefTable f = (IRefTable)dbElement;
                IDbElement container = f.getContainer();
                switch (container.getType()) {
                	case 2048:
						return getImage(DESC_REFERER);
                	case 4096:
						return getImage(DESC_REFERENCE);
                }
                break;
            }
            case 32768 : { // index column
                IIndexColumn index2 = (IIndexColumn) dbElement;
                // An index column shows the icon of the column it refers to, including that
                // column's key and constraint overlays.
                return getColumnImage(index2.getReferringColumn());
            }
        }

        // otherwise null
        return null;
    }

    /**
     * Looks the image up by descriptor. A missing or already disposed image is created anew and
     * replaces the old entry.
     */
    private Image getImage(ImageDescriptor descriptor) {
        Image image= (Image) images.get(descriptor);
        if (image == null || image.isDisposed()) {
            image= descriptor.createImage();
            images.put(descriptor, image);
        }
        return image;
    }

    /**
     * Example: a primary-key column that is not nullable gets 1 | 8 = 9, so both of those overlays
     * are requested.
     */
    protected Image getColumnImage(IColumn column) {
        // overlay flags: 1 primary key, 2 foreign key, 4 unique, 8 not null
        int flags = (column.isPrimaryKey() ? 1 : 0)
            | (column.isForeignKey() ? 2 : 0)
            | (column.isUnique() ? 4 : 0)
            | (!column.isNullable() ? 8 : 0);
        DESC_COLUMN.setFlags(flags);
        return getImage(DESC_COLUMN);
    }

    protected Image getDbImage(IDatabase database) {
        // A connected database gets the database icon; otherwise it gets the bookmark icon.
        return getImage(database.isConnected() ? DESC_DATABASE : DESC_BOOKMARK );
    }
    
    /**
     * Sets whether column types are shown.
     */
    public void setShowColumnTypes(boolean enabled) {
        showColumnTypes = enabled;
    }
    
    
    /**
     * The map is not cleared. If an image is requested again later, getImage sees it is disposed
     * and recreates it.
     */
    public void dispose() {
        Iterator it= images.values().iterator();
        while (it.hasNext()) {
            ((Image)it.next()).dispose();
        }
    }
}
