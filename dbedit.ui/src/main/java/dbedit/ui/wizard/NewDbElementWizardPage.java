/*
 * Base wizard page that lets the user pick a database and an optional catalog, by typing a name or
 * by browsing in dialogs. Every text change runs checkForCompleteness, which resolves the typed
 * names against the dataspace and stores the resolved database on the hosting NewDbElementWizard,
 * so that wizard must extend it. Subclasses build the selectors in createControl, extend
 * checkForCompleteness with their own checks, mark the page complete themselves, and call init to
 * prefill from the selection.
 */
package dbedit.ui.wizard;

import dbedit.core.DataException;
import dbedit.core.DbEditCore;
import dbedit.core.ICatalog;
import dbedit.core.IDatabase;
import dbedit.core.IDbElement;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.DbElementLabelProvider;
import dbedit.ui.internal.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.ui.dialogs.TwoPaneElementSelector;

public abstract class NewDbElementWizardPage extends WizardPage {
	private Text txtDatabase;
	private Text txtCatalog;

	private IStructuredSelection initialSelection;
	private ModifyListener modifyHandler;

	public NewDbElementWizardPage(String pageName) {
		super(pageName);
	}

	public NewDbElementWizardPage(String pageName, String title, ImageDescriptor titleImage) {
		super(pageName, title, titleImage);
	}

	/**
	 * Adds a label, a text field and a browse button in that order, filling one row of a
	 * three-column grid.
	 */
	public void createDatabaseSelector(Composite parent) {
		// databases
		Label databaseLabel = new Label(parent, SWT.NONE);
		databaseLabel.setText(WizardMessages.getString("wizard_db_name_label"));

		txtDatabase = new Text(parent, SWT.BORDER);
		GridData grid = new GridData();
		grid.horizontalAlignment = SWT.FILL;
		grid.grabExcessHorizontalSpace = true;
		txtDatabase.setLayoutData(grid);

		Button browseDat = new Button(parent, SWT.PUSH);
		browseDat.setText(WizardMessages.getString("wizard_db_browse"));
		grid = new GridData();
		grid.widthHint = convertHorizontalDLUsToPixels(61);
		browseDat.setLayoutData(grid);

		browseDat.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleBrowseDatabases();
			}
		});

		// Typing a name re-validates the whole page through the shared handler.
		txtDatabase.addModifyListener(getModifyHandler());

	}

	public void createCatalogSelector(Composite parent) {
		// catalogs
		Label catalogLabel = new Label(parent, SWT.NONE);
		catalogLabel.setText(WizardMessages.getString("wizard_catalog_name_label"));

		txtCatalog = new Text(parent, SWT.BORDER);
		GridData grid = new GridData();
		grid.horizontalAlignment = SWT.FILL;
		grid.grabExcessHorizontalSpace = true;
		txtCatalog.setLayoutData(grid);

		Button browseCat = new Button(parent, SWT.PUSH);
		browseCat.setText(WizardMessages.getString("wizard_cat_browse"));
		grid = new GridData();
		grid.widthHint = convertHorizontalDLUsToPixels(61);
		browseCat.setLayoutData(grid);

		browseCat.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleBrowseCatalogs();
			}
		});

		txtCatalog.addModifyListener(getModifyHandler());

	}

	/**
	 * Created once and reused, so every field on the page shares one listener.
	 */
	protected ModifyListener getModifyHandler() {
		if (modifyHandler == null) {
			modifyHandler = new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					checkForCompleteness();
				}
			};
		}
		return modifyHandler;
	}

	/**
	 * Returns true once the database exists and the catalog is empty or exists, but never marks
	 * the page complete; overriding pages do that after their own checks.
	 */
	protected boolean checkForCompleteness() {
		setPageComplete(false);
		// Clears the stored database first, so a failed check never leaves a stale one behind.
		getNewWizard().setSelectedDatabase(null);
		IDatabase database;
		// databases
		String databaseName = txtDatabase.getText();
		if (databaseName.length() == 0) {
			setErrorMessage(WizardMessages.getString("wizard_error_no_db_selected"));
			return false;
		}
		// Looks the name up through the dataspace root; null means no such database.
		database = DbEditCore.getDataspace().getRoot().getDatabase(databaseName);
		if (database == null) {
			setErrorMessage(WizardMessages.getString("wizard_db_not_exist"));
			return false;
		}
		getNewWizard().setSelectedDatabase(database);
		// catalogs
		String catalogName = txtCatalog.getText();
		if (catalogName.length() == 0) {
			return true; // optional
		}
		ICatalog catalog = null;
		try {
			catalog = database.getCatalog(catalogName);
		} catch (DataException e) {
			// After a lookup error the catalog stays null, so the error dialog is followed by the
			// not-exist message.
			DbEditPlugin.handleError(getShell(), WizardMessages.getString("error_occurred"), e);
		}
		if (catalog == null) {
			setErrorMessage(WizardMessages.getString("wizard_cat_not_exist"));
			return false;
		}
		return true;
	}

	/**
	 * Offers only connected databases; choosing one fills the text field and stores the database
	 * on the wizard.
	 */
	final void handleBrowseDatabases() {
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(getShell(),
				new DbElementLabelProvider()
		) {
			protected void handleEmptyList() {
				super.handleEmptyList();
				validateCurrentSelection();
			}
		};
		dialog.setIgnoreCase(true);
		dialog.setTitle(WizardMessages.getString("wizard_db_title"));
		dialog.setMessage(WizardMessages.getString("wizard_db_msg_select"));
		dialog.setStatusLineAboveButtons(true);

		List elements = new ArrayList();
		IDatabase[] databases = DbEditCore.getDataspace().getRoot().getDatabases();
		for (int i = 0; i < databases.length; i++) {
			IDatabase database = databases[i];
			if (database.isConnected()) {
				elements.add(database);
			}
		}

		// With no connected database, the dialog shows a specific empty-list message instead of
		// the default.
		if (elements.size() == 0) {
			dialog.setEmptyListMessage(WizardMessages.getString("wizard_no_open_connection"));
		}
		dialog.setElements(elements.toArray());

		if (dialog.open() == Window.OK) {
			IDatabase database = (IDatabase) dialog.getFirstResult();
			if (database != null) {
				txtDatabase.setText(database.getName());
				getNewWizard().setSelectedDatabase(database);
			}
		}
	}

	/**
	 * Lists the catalogs of the database already resolved or, when none is, the catalogs of every
	 * connected database; a choice only fills the text field, whose listener then validates it.
	 */
	final void handleBrowseCatalogs() {
		TwoPaneElementSelector selector = new TwoPaneElementSelector(getShell(), new DbElementLabelProvider(),
				// lower pane shows the container of each catalog
				new DbElementLabelProvider() {
					public String getText(Object element) {
						return super.getText(((IDbElement) element).getContainer());
					}

					public Image getImage(Object element) {
						return super.getImage(((IDbElement) element).getContainer());
					}
				}
		) {
			protected void handleEmptyList() {
				super.handleEmptyList();
				validateCurrentSelection();
			}
		};

		selector.setIgnoreCase(true);
		selector.setTitle(WizardMessages.getString("wizard_cat_title"));
		selector.setMessage(WizardMessages.getString("wizard_cat_msg_select"));
		selector.setEmptyListMessage(WizardMessages.getString("wizard_no_catalogs"));
		selector.setStatusLineAboveButtons(true);
		Object[] elements = null;
		IDatabase database = getNewWizard().getSelectedDatabase();
		try {
			if (database == null) {
				IDatabase[] databases = DbEditCore.getDataspace().getRoot().getDatabases();
				// The no-connection message replaces the no-catalogs one only when the dataspace
				// has no databases at all; with databases but none connected, the no-catalogs
				// message stays.
				if (databases.length == 0)
					selector.setEmptyListMessage(WizardMessages.getString("wizard_no_open_connection"));

				for (int i = 0; i < databases.length; i++) {
					IDatabase db = databases[i];
					if (db.isConnected()) {
						// Results accumulate across all connected databases.
						elements = Utilities.addAll(db.getCatalogs(), elements);
					}
				}
			} else {
				elements = database.getCatalogs();
			}

		} catch (DataException e) {
			DbEditPlugin.handleError(getShell(), WizardMessages.getString("wizard.error_catalog"), e); //$NON-NLS-1$
			// A lookup error shows an error dialog and the selector is never opened.
			return;
		}
		selector.setElements(elements);
		if (selector.open() == Window.OK) {
			ICatalog catalog = (ICatalog) selector.getFirstResult();
			if (catalog != null) {
				txtCatalog.setText(catalog.getName());
			}
		}
	}

	//	 Methods for subclasses
	public String getCatalogName() {
		// An empty field maps to null, so callers treat the catalog as absent.
		return (txtCatalog.getText().length() > 0) ? txtCatalog.getText() : null;
	}

	/**
	 * Logs and throws IllegalStateException when the hosting wizard is of another type, so a page
	 * placed in a plain wizard fails on its first validation.
	 */
	public NewDbElementWizard getNewWizard() {
		IWizard wizard = getWizard();
		if (wizard instanceof NewDbElementWizard) {
			return (NewDbElementWizard) wizard;
		} else {
			RuntimeException e = new IllegalStateException("Wizard " + wizard + " does not extend NewDbElementWizard");
			DbEditPlugin.logError("Implementation Error", e);
			throw e;
		}
	}

	public void setInitialSelection(IStructuredSelection selection) {
		initialSelection = selection;
	}

	public IStructuredSelection getInitialSelection() {
		return initialSelection;
	}

	/**
	 * Prefills from an initially selected element; input that is not an element, or has no
	 * database adapter, leaves the fields untouched. Setting the texts fires the modify handler,
	 * which validates; the error message is then cleared so the page opens without one, though it
	 * may still be incomplete, and focus moves to the given control.
	 */
	public void init(Object element, Control control) {
		if (!(element instanceof IDbElement))
			return;

		IDatabase database = null;
		ICatalog catalog = null;

		// When the element adapts to no catalog, only the database field is filled.
		Object cat = ((IDbElement) element).getAdapter(ICatalog.class);
		Object db = ((IDbElement) element).getAdapter(IDatabase.class);

		if (cat != null)
			catalog = (ICatalog) cat;
		if (db == null)
			return;

		database = (IDatabase) db;
		txtDatabase.setText(database.getName());
		if (catalog != null) {
			txtCatalog.setText(catalog.getName());
		}

		getNewWizard().setSelectedDatabase(database);
		setErrorMessage(null);
		control.setFocus();
	}
}
