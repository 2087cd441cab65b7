package dbedit.ui.actions;

import dbedit.core.DataException;
import dbedit.core.IDatabase;
import dbedit.ui.DbEditPlugin;

import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Shell;

/**
 * Switches the auto-commit mode of the active database. The checked state is set from the
 * database by ConnectionActionGroup.
 */
public class AutoCommitAction extends DbElementSelectionAction
{
	private Shell fShell;

	public AutoCommitAction(ISelectionProvider sProvider, Shell shell)
	{
		super(sProvider, ActionMessages.getString("AutoCommitAction.text")); //$NON-NLS-1$
		fShell = shell;
		setToolTipText(ActionMessages.getString("AutoCommitAction.tooltip")); //$NON-NLS-1$
	}

	/**
	 * The menu has already flipped the checked state; it is handed to the connection. On failure
	 * the state flips back.
	 */
	public void run()
	{
		IDatabase db = getDatabaseFromElement(getStructuredSelection().getFirstElement());
		if (db == null || !db.isConnected())
			return;
		try
		{
			db.setAutoCommit(isChecked());
		}
		catch (DataException e)
		{
			setChecked(!isChecked());
			DbEditPlugin.handleError(fShell, ActionMessages.getString("AutoCommitAction.error"), e); //$NON-NLS-1$
		}
	}
}
