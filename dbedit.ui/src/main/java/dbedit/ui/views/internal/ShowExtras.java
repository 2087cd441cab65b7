/*
 * Toggles whether a given class of extra elements is shown under each selected table. Each table's
 * user data holds a List of such classes. run adds the class to every selected table unless all of
 * them already have it, in which case it removes it, then refreshes each table in the viewer. The
 * loop runs as a forked, cancelable workbench operation, and viewer updates go back to the UI
 * thread through syncExec. update sets the check mark when every selected element carries the
 * class.
 */
package dbedit.ui.views.internal;

import dbedit.core.IDbElement;
import dbedit.core.ITable;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.actions.DbElementSelectionAction;
import dbedit.ui.internal.SharedMessages;
import dbedit.ui.views.TablesView;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.IStructuredSelection;

public class ShowExtras extends DbElementSelectionAction {
    private TablesView fView;
    /**
     * The class stored in each table's user-data list; its presence there marks these extras as
     * shown.
     */
    private Class fElementClass;
    /**
     * When true, the table is refreshed and expanded one level; when false, only the table's
     * presentation is updated.
     */
    private boolean fExpand;
    // used during job
    private ITable fTable;
    
    public ShowExtras(TablesView view, String text, Class elementClass, boolean expand) {
        super(view.getTreeViewer(), text);
        fView = view;
        fElementClass = elementClass;
        fExpand = expand;
    }
    
    /* (non-Javadoc)
     * @see dbedit.ui.actions.DbElementSelectionAction#doOperation(java.lang.Object[], org.eclipse.core.runtime.IProgressMonitor, org.eclipse.jface.viewers.AbstractTreeViewer, boolean)
     */
    protected void doOperation(
            Object[] elements, 
            IProgressMonitor monitor, 
            final AbstractTreeViewer viewer, 
            boolean enable) {
        
        final Runnable op = new Runnable() {
            public void run() {
                if (fExpand) {
                    viewer.refresh(fTable);
                    viewer.expandToLevel(fTable, 1);
                } else {
                    viewer.update(fTable, null);
                }
            }
        };
        
        // One unit of work per selected element, counting elements that are skipped because they
        // are not tables.
        monitor.beginTask(SharedMessages.getString("ShowExtras.monitor_label"), elements.length);
        try {
            for (int i = 0; i < elements.length && !monitor.isCanceled(); ++i) {
                monitor.worked(1);
                
                if (elements[i] instanceof ITable == false)
                    continue;
                
                fTable = (ITable) elements[i];
                Object data = fTable.getUserData();
                // User data that is not a List is replaced by a new empty list, so the earlier
                // value is lost.
                List list = data instanceof List ? (List) data : new ArrayList();
                fTable.setUserData(list);
                if (enable) {
                    // The contains check keeps a single entry per class when tables that already
                    // have it are included in an enable run.
                    if (!list.contains(fElementClass))
                        list.add(fElementClass);
                } else {
                    list.remove(fElementClass);
                }
                
                // refresh in UI thread
                fView.getSite().getShell().getDisplay().syncExec(op);
            }
            // Cleared so the field holds no table once the loop finishes.
            fTable = null;
            
        } finally {
            monitor.done();
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.action.Action#run()
     */
    public void run() {
        // The selection is captured before the forked thread starts, and the toggle direction is
        // decided from it. Example: three tables, two of which have the class, means not all
        // contain it, so enable is true; the third gets the class and the other two stay
        // unchanged.
        final AbstractTreeViewer viewer = fView.getTreeViewer();
        final IStructuredSelection selection = getStructuredSelection();
        final Object[] elements = selection.toArray();
        
        IRunnableWithProgress op = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                doOperation(elements, monitor, viewer, !allContainElement(selection));
            }
        };
        
        try {
            // fork and cancelable are both true. Any exception, including
            // InvocationTargetException from the operation, goes to the plugin's error handler.
            fView.getSite().getWorkbenchWindow().run(true, true, op);
            
        } catch (Exception e) {
            DbEditPlugin.handleError(fView.getSite().getShell(), 
                    SharedMessages.getString("error_occurred"), e);
        }
    }

    /**
     * overridden
     */
    public void update() {
        setChecked(allContainElement(getStructuredSelection()));
    }
    
    /**
     * Returns true for an empty selection, since the loop never runs. Any element that is not an
     * IDbElement, or whose user data is not a List, makes it false.
     */
    private boolean allContainElement(IStructuredSelection selection) {
        Object[] elements = selection.toArray();
        // check if all selected elements have this extras set
        for (int i = 0; i < elements.length; ++i) {
            if (elements[i] instanceof IDbElement == false)
                return false;
            Object userData = ((IDbElement) elements[i]).getUserData();
            if (userData instanceof List == false) 
                return false;
            if (!((List) userData).contains(fElementClass))
                return false;
        }
        
        return true;
    }
}
