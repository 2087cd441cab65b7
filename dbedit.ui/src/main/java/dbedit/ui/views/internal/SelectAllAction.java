/*
 * Select-all for a viewer: it replaces the selection with every sibling of the first selected
 * element, taken from the tree content provider, inside a busy indicator.
 */
package dbedit.ui.views.internal;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.PlatformUI;

/**
 * The SelectAllAction is parameterized for each view so that the scope of the select
 * operation can be controlled.
 */

public class SelectAllAction extends Action {

    private ContentViewer fViewer;

    public SelectAllAction(ContentViewer viewer) {
        fViewer= viewer;
        // Attaches the dbedit.ui.selectAll help context to this action.
        PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "dbedit.ui.selectAll");
    }

    /**
     * Does nothing unless the selection is structured and the provider is a tree content provider.
     * The parent of the first selected element sets the scope. If it has one, all of that parent's
     * children are selected; otherwise the top-level elements of the viewer's input are selected.
     */
    private void selectAll() {
        ISelection selection= fViewer.getSelection();
        if (!(selection instanceof IStructuredSelection))
            return;
        Object element= ((IStructuredSelection) selection).getFirstElement();
        IContentProvider provider= fViewer.getContentProvider();
        if (!(provider instanceof ITreeContentProvider))
            return;
        ITreeContentProvider treeContentProvider= (ITreeContentProvider) provider;
        Object parent= treeContentProvider.getParent(element);

        // getElements(...) to handle a two-level tree 
        StructuredSelection structuredSelection;
        if (parent != null)
            structuredSelection= new StructuredSelection(treeContentProvider.getChildren(parent));
        else
            structuredSelection= new StructuredSelection(treeContentProvider.getElements(fViewer.getInput()));
        fViewer.setSelection(structuredSelection);
    }

    public void run() {
        // Runs synchronously on the viewer's display while the busy cursor is shown.
        BusyIndicator.showWhile(fViewer.getControl().getDisplay(), new Runnable() {
            public void run() {
                selectAll();
            }
        });
    }

}
