/*
 * Reopens the connections of the databases behind the current selection. run shows a busy cursor
 * while reconnect resolves each selected element to a database with the inherited
 * getDatabaseFromElement, then passes all of them at once to
 * ConfigureConnectionsAction.reopenConnection. update enables the action only for a non-empty
 * selection.
 */
package dbedit.ui.actions;

import dbedit.core.IDatabase;
import dbedit.ui.internal.ConfigureConnectionsAction;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.PlatformUI;

/**
 * Reconnect action
 */
public class ReconnectAction extends DbElementSelectionAction
{
	private IWorkbenchSite fSite;

	public ReconnectAction(IWorkbenchSite site)
	{
		super(site.getSelectionProvider(), ActionMessages.getString("ReconnectAction.label"));
		fSite = site;
		setToolTipText(ActionMessages.getString("ReconnectAction.tooltip"));
		PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "dbedit.ui.reconnect");
	}

	/**
	 * @see Action#run()
	 */
	public void run()
	{
		// showWhile runs reconnect synchronously on the UI thread, so run returns only after the
		// reopen call has finished.
		BusyIndicator.showWhile(fSite.getShell().getDisplay(), new Runnable()
			{
				public void run()
				{
					reconnect();
				}
			});
	}

	protected void reconnect()
	{
		Object[] elements = getStructuredSelection().toArray();
		List dbs = new ArrayList();
		for (int i = 0; i < elements.length; ++i)
		{
			// Elements that don't resolve to a database are skipped, so a selection holding none
			// of them passes an empty array.
			IDatabase db = getDatabaseFromElement(elements[i]);
			if (db != null)
				dbs.add(db);
		}
		ConfigureConnectionsAction.reopenConnection((IDatabase[])dbs.toArray(new IDatabase[dbs.size()]));
	}

	/**
	 * Enabled only when the selection is not empty and no selected database is disconnected.
	 */
	public void update()
	{
		Object[] elements = getStructuredSelection().toArray();

		// Disabling first means every early return leaves the action disabled.
		setEnabled(false);
		if (elements.length == 0)
			return;

		for (int i = 0; i < elements.length; ++i)
		{
			IDatabase db = getDatabaseFromElement(elements[i]);
			if (db != null && !db.isConnected())
				return;
		}
		setEnabled(true);
	}
}
