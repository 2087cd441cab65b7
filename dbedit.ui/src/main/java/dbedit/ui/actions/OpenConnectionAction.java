/*
 * Connects the databases behind the selected elements, handing them as one array to
 * ConfigureConnectionsAction.openConnection.
 */
package dbedit.ui.actions;

import dbedit.core.IDatabase;
import dbedit.ui.Images;
import dbedit.ui.internal.ConfigureConnectionsAction;
import dbedit.ui.internal.SharedMessages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.PlatformUI;

public class OpenConnectionAction extends DbElementSelectionAction {
	
	public OpenConnectionAction(ISelectionProvider provider) {
		super(provider, SharedMessages.getString("connect_action_text")); //$NON-NLS-1$
		setImageDescriptor(Images.getEnabledImageDescriptor("connected.gif")); //$NON-NLS-1$
		PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "dbedit.ui.openConnection"); //$NON-NLS-1$
	}
	
	public void run() {
		Object[] objects = getStructuredSelection().toArray();
		List databases = new ArrayList();
		// Objects without a database are skipped; there is no duplicate check, so two selected
		// elements of one database add it twice.
		for (int i = 0; i < objects.length; i++) {
			IDatabase database = getDatabaseFromElement(objects[i]);
			if (database != null) databases.add(database);
		}
		
		// Have the dialog perform the actions.
		ConfigureConnectionsAction.openConnection((IDatabase[])databases.toArray(new IDatabase[databases.size()]));
	}
	
	public void update() {
		Object[] objects = getStructuredSelection().toArray();

		// Disabled first so each early return leaves it off: on an empty selection or once any
		// selected element's database is connected. Objects with no database do not block
		// enabling.
		setEnabled(false);
		
		if (objects.length == 0) return;
		
		for (int i = 0; i < objects.length; i++) {
			IDatabase database = getDatabaseFromElement(objects[i]);
			
			if (database != null && database.isConnected())
				return;			
		}
		
		setEnabled(true);
	}
}
