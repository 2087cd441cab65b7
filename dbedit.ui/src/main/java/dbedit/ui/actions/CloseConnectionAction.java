package dbedit.ui.actions;

import dbedit.core.DataException;
import dbedit.core.IDatabase;
import dbedit.ui.DbEditPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Shell;

/**
 * Closes the connections of the databases of the selected elements.
 */
public class CloseConnectionAction extends DbElementSelectionAction {

	private Shell fShell;

	public CloseConnectionAction(Shell shell, ISelectionProvider provider) {
		super(provider, ActionMessages.getString("CloseConnectionAction.text")); //$NON-NLS-1$
		fShell = shell;
		setToolTipText(ActionMessages.getString("CloseConnectionAction.tooltip")); //$NON-NLS-1$
	}

	public void run() {
		final List databases = getConnectedDatabases();
		BusyIndicator.showWhile(fShell.getDisplay(), new Runnable() {
			public void run() {
				// A failure is reported and the remaining connections are still closed.
				for (int i = 0; i < databases.size(); i++) {
					try {
						((IDatabase) databases.get(i)).disconnect();
					} catch (DataException e) {
						DbEditPlugin.handleError(fShell, ActionMessages.getString("CloseConnectionAction.error"), e); //$NON-NLS-1$
					}
				}
			}
		});
	}

	/**
	 * Enabled when the selection holds at least one connected database and none that is
	 * disconnected. Elements without a database do not count.
	 */
	public void update() {
		Object[] objects = getStructuredSelection().toArray();
		for (int i = 0; i < objects.length; i++) {
			IDatabase database = getDatabaseFromElement(objects[i]);
			if (database != null && !database.isConnected()) {
				setEnabled(false);
				return;
			}
		}
		setEnabled(!getConnectedDatabases().isEmpty());
	}

	/**
	 * Each connected database of the selection, once.
	 */
	private List getConnectedDatabases() {
		Object[] objects = getStructuredSelection().toArray();
		List databases = new ArrayList();
		for (int i = 0; i < objects.length; i++) {
			IDatabase database = getDatabaseFromElement(objects[i]);
			if (database != null && database.isConnected() && !databases.contains(database))
				databases.add(database);
		}
		return databases;
	}
}
