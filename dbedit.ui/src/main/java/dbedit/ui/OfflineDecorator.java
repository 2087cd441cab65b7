package dbedit.ui;

import dbedit.core.IDbElement;
import dbedit.core.ITable;
import dbedit.ui.internal.ImageDecorator;

import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.swt.graphics.Image;

/**
 * A label decorator that can be used for decoration of database 
 * elements with references to local copies.
 */
public class OfflineDecorator extends ImageDecorator implements ILightweightLabelDecorator{

    public OfflineDecorator() {
        // The default flags value 16 matches the overlay that decorate() adds.
        this(16);
    }
    
    public OfflineDecorator(int flags) {
        super(flags);
    }
    
    /*
     * @see org.eclipse.jface.viewers.ILabelDecorator#decorateImage(org.eclipse.swt.graphics.Image, java.lang.Object)
     */
    public Image decorateImage(Image image, Object element) {
        // Only elements available offline get the overlay. Others return the image unchanged,
        // which may be null.
        if (element instanceof IDbElement) {
            IDbElement dbElement = (IDbElement) element;
            if (dbElement.isOffLineAvailable()) {
                return super.decorateImage(image, element);
            }
        }
        return image;
    }
    
    /*
     * @see org.eclipse.jface.viewers.ILabelDecorator#decorateText(java.lang.String, java.lang.Object)
     */
    public String decorateText(String text, Object element) {
        if (element instanceof IDbElement) {
            IDbElement dbElement = (IDbElement) element;
            // Either user data key being set marks the element, so ORDERS shows as ">ORDERS".
            if (dbElement.getUserData(ITable.KEY_QUERY) != null || dbElement.getUserData(ITable.KEY_CHANGED) != null) { 
                return '>' + text;
            }
        }
        return text;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ILightweightLabelDecorator#decorate(java.lang.Object, org.eclipse.jface.viewers.IDecoration)
     */
    public void decorate(Object element, IDecoration decoration) {
        // The lightweight form gives the same two decorations: an overlay for offline availability
        // and a ">" prefix for user data KEY_QUERY or KEY_CHANGED.
        if (element instanceof IDbElement) {
            IDbElement dbElement = (IDbElement) element;
            if (dbElement.isOffLineAvailable()) {
                decoration.addOverlay(DbElementImageDescriptor.getOverlay(16));
            }
            if (dbElement.getUserData(ITable.KEY_QUERY) != null || dbElement.getUserData(ITable.KEY_CHANGED) != null) { 
                decoration.addPrefix(">"); //$NON-NLS-1$
            }
        }
    }
}
