/*
 * Switches the active workbench window to the DbEdit perspective.
 */
package dbedit.ui.actions;

import dbedit.ui.DbEditPerspectiveFactory;
import dbedit.ui.DbEditPlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;

public class OpenPerspectiveAction extends Action {

	/**
	 * @see IAction#run()
	 */
	public void run() {
		IWorkbenchPage page = DbEditPlugin.getActivePage();
		// Without an active page there is no window to show it in, so nothing happens; a failure
		// to show is only logged.
		if (page == null) {
			return;
		}
		
		try {
			PlatformUI.getWorkbench().showPerspective(DbEditPerspectiveFactory.PERSPECTIVE_ID, page.getWorkbenchWindow());
		} catch (WorkbenchException e) {
			DbEditPlugin.logError("", e); //$NON-NLS-1$
		}
	}
}
