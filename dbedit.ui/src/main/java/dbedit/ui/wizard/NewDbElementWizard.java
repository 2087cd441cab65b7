/*
 * Base for wizards that create database elements: pages store the chosen database here, and
 * subclasses refresh and reveal what they created.
 */
package dbedit.ui.wizard;

import dbedit.core.DataException;
import dbedit.core.IDatabase;
import dbedit.core.IDbElement;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.views.TablesView;

import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

public abstract class NewDbElementWizard extends BasicNewResourceWizard {
	private IDatabase fDatabase;

	public IDatabase getSelectedDatabase() {
		return fDatabase;
	}

	protected void setSelectedDatabase(IDatabase database) {
		fDatabase = database;
	}

	/**
	 * Null is ignored and refresh failures are logged, not thrown, so finishing can continue.
	 */
	protected void refreshElement(IDbElement element) {
		if (element == null) {
			return;
		}
		try {
			element.refresh();
		} catch (DataException e) {
			DbEditPlugin.logError(WizardMessages.getString("wizard.refresh_error"), e); //$NON-NLS-1$
		}
	}

	/**
	 * Does nothing unless the tables view is open.
	 */
	protected void revealInView(IDbElement element) {
		TablesView view = DbEditPlugin.findTablesView();
		if (view != null) {
			view.setSelection(element);
			view.refreshTreeViewer();
		}
	}
}
