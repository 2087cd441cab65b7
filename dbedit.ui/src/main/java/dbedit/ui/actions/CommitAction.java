package dbedit.ui.actions;

import dbedit.core.DataException;
import dbedit.core.IDatabase;
import dbedit.ui.DbEditPlugin;

import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Shell;

/**
 * Commits the transaction of the active database
 */
public class CommitAction extends DbElementSelectionAction
{
	private Shell fShell;

	public CommitAction(ISelectionProvider sProvider, Shell shell)
	{
		super(sProvider, ActionMessages.getString("CommitAction.text")); //$NON-NLS-1$
		fShell = shell;
		setToolTipText(ActionMessages.getString("CommitAction.tooltip")); //$NON-NLS-1$
	}

	/**
	 * @see org.eclipse.jface.action.IAction#run()
	 */
	public void run()
	{
		// Like the rollback, only the first selected element counts and a disconnected database
		// is left alone.
		IDatabase db = getDatabaseFromElement(getStructuredSelection().getFirstElement());
		if (db != null && db.isConnected())
			try
			{
				db.commit();
			}
			catch (DataException e)
			{
				DbEditPlugin.handleError(fShell, ActionMessages.getString("CommitAction.error"), e); //$NON-NLS-1$
			}
	}
}
