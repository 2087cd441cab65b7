/*
 * Brings a view to the front of a workbench page, opening it first if the page does not have it;
 * failures to open are logged, not shown to the user.
 */
package dbedit.ui.views.internal;

import dbedit.ui.DbEditPlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

public class ShowViewAction extends Action {
    private IWorkbenchPage fPage;
    private String fViewId;

    public ShowViewAction(String text, IWorkbenchPage page, String viewId) {
        super(text);
        fPage = page;
        fViewId = viewId;
    }

    public void run() {
        try {
            // An existing view is reused; showView runs only when findView returns null.
            IViewPart part = fPage.findView(fViewId);
            if (part == null)
                part = fPage.showView(fViewId);
            fPage.bringToTop(part);
        } catch (PartInitException e) {
            DbEditPlugin.logError("Couldn't show view: " + fViewId, e);
        }
    }
}
