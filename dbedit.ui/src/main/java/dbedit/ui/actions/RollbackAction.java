/*
 * Rolls back the database behind the first selected element, reporting a failed rollback in an
 * error dialog on the shell given at construction.
 */
package dbedit.ui.actions;

import dbedit.core.DataException;
import dbedit.core.IDatabase;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.Images;

import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Rollback the active database
 */
public class RollbackAction extends DbElementSelectionAction
{
	/**
	 * Parent shell for the error dialog shown when the rollback fails.
	 */
	private Shell fShell;

	public RollbackAction(ISelectionProvider sProvider, Shell shell)
	{
		super(sProvider, ActionMessages.getString("RollbackAction.text")); //$NON-NLS-1$
		fShell = shell;
		setToolTipText(ActionMessages.getString("RollbackAction.tooltip")); //$NON-NLS-1$
		setImageDescriptor(Images.getEnabledImageDescriptor("rollback.gif")); //$NON-NLS-1$
		PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "dbedit.ui.rollback");
	}

	/**
	 * @see org.eclipse.jface.action.IAction#run()
	 */
	public void run()
	{
		// Only the first selected element is used. Nothing happens without a connected database.
		IDatabase db = getDatabaseFromElement(getStructuredSelection().getFirstElement());
		if (db != null && db.isConnected())
			try
			{
				db.rollback();
			}
			catch (DataException e)
			{
				// The data error is reported here rather than thrown on, so run returns normally
				// even when the rollback fails.
				DbEditPlugin.handleError(fShell, ActionMessages.getString("RollbackAction.error"), e); //$NON-NLS-1$

			}
	}
}
