/*
 * Wizard page for naming a new schema, adding a schema field and a quoting checkbox to the
 * inherited database and catalog selectors. Its validation extends the base check by refusing
 * databases without schema support, empty names, and names that already exist, with case
 * sensitivity depending on quoting.
 */
package dbedit.ui.wizard;

import dbedit.core.DataException;
import dbedit.core.IDatabase;
import dbedit.core.ISchema;
import dbedit.ui.DbEditPlugin;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class NewSchemaWizardPage extends NewDbElementWizardPage {
	private Text txtSchema;
	private Button fQuoteIdentifiers;
	/**
	 * Preference key read for the checkbox's initial state.
	 */
	private static final String PREF_USE_QUOTED_IDENTIFIERS = "NewSchemaWizardPage.useQuotedIdentifiers"; //$NON-NLS-1$

	public NewSchemaWizardPage(String pageName) {
		super(pageName);
	}
	public NewSchemaWizardPage(String pageName, String title, ImageDescriptor titleImage) {
		super(pageName, title, titleImage);
	}

	public void createControl(Composite parent) {
		initializeDialogUnits(parent);
		Composite control= new Composite(parent, SWT.NONE);

		GridLayout layout = new GridLayout(3, false);
		control.setLayout(layout);

		createDatabaseSelector(control);
		createCatalogSelector(control);
		createSchemaField(control);
		createOptionsSection(control);

		setPageComplete(false);
		setControl(control);
		Dialog.applyDialogFont(control);
		// Runs last so every field exists when init's text changes trigger validation; it requires
		// an initial selection to have been set.
		init(getInitialSelection().getFirstElement(), txtSchema);
	}

	protected void createOptionsSection(Composite parent) {
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		Label label = new Label(parent, SWT.NONE);
		label.setLayoutData(data);

		// -------- Adding the checkbox for quoted identifiers
		fQuoteIdentifiers = new Button(parent, SWT.CHECK);
		fQuoteIdentifiers.setText(WizardMessages.getString("wizard.quoted_identifiers")); //$NON-NLS-1$

		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		fQuoteIdentifiers.setLayoutData(data);
		DbEditPlugin.getDefault().getPreferenceStore().setDefault(PREF_USE_QUOTED_IDENTIFIERS, false);

		fQuoteIdentifiers.setSelection(DbEditPlugin.getDefault().getPreferenceStore().getBoolean(PREF_USE_QUOTED_IDENTIFIERS));
		fQuoteIdentifiers.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Toggling quoting re-validates, since it changes how existing names are compared.
				checkForCompleteness();
			}
		});
	}
	

	protected void createSchemaField(Composite parent) {
		// schema name
		Label schemaLabel = new Label(parent, SWT.NONE);
		schemaLabel.setText(WizardMessages.getString("wizard_schema_name")); //$NON-NLS-1$

		txtSchema = new Text(parent, SWT.BORDER);
		GridData grid = new GridData();
		grid.horizontalAlignment = SWT.FILL;
		grid.grabExcessHorizontalSpace = true;
		txtSchema.setLayoutData(grid);
		// An empty label fills the third column so the next row starts aligned.
		new Label(parent, SWT.NONE);

		txtSchema.addModifyListener(getModifyHandler());
	}
	protected boolean checkForCompleteness() {
		boolean completed = super.checkForCompleteness();
		if (!completed)
			return false;
		
		// The base check succeeded, so a database is stored; the cast assumes this page sits in a
		// NewSchemaWizard.
		IDatabase database = ((NewSchemaWizard) getWizard()).getSelectedDatabase();
		
		// Unsupported schemas give a warning instead of an error and keep the page incomplete.
		if (!database.supportsSchema()) {
			setErrorMessage(null);
			setMessage(WizardMessages.getString("wizard_schemas_not_supported"), IMessageProvider.WARNING);
			return false;
		}
		
		// check schema name
		String schemaName = txtSchema.getText();
		if (schemaName.length() == 0) {
			setErrorMessage(WizardMessages.getString("wizard_empty_schema")); //$NON-NLS-1$
			return false;
		}
		
		ISchema schemas[] = null;
		try {
			schemas = database.getSchemas();
		} catch (DataException e) {
			DbEditPlugin.logError(WizardMessages.getString("NewSchemaWizardPage.error_schemas"), e);
			// If schemas cannot be read, the duplicate check is skipped rather than blocking the
			// page.
			schemas = new ISchema[0]; 
		}
		boolean quotedIdentifiers = fQuoteIdentifiers.getSelection();
		// 3 is the store method for mixed case identifiers
		boolean mixed = (quotedIdentifiers)?(database.getQuotedIdentifierStoreMethod() == 3)
				:(database.getUnquotedIdentifierStoreMethod() == 3);
		// Names compare case-sensitively only when quoting is on and quoted identifiers are stored
		// in mixed case; with an existing Sales, typing SALES passes then but is a duplicate
		// otherwise.
		for (int i=0; i < schemas.length; i++) {
			boolean alreadyExists;
		if (mixed && quotedIdentifiers)
				alreadyExists = schemas[i].getName().equals(schemaName);
			else
				alreadyExists = schemas[i].getName().equalsIgnoreCase(schemaName);
			if (alreadyExists) {
				setErrorMessage(WizardMessages.getString("wizard_schema_exists")); //$NON-NLS-1$
				return false;			
			}
		}
		
		// Only this path clears the messages and completes the page.
		setErrorMessage(null);
		setMessage(null);
		setPageComplete(true);
		return true;
	}
	
	public String getSchemaName() {
		return txtSchema.getText();
	}
	
	/**
	 * Read from the checkbox at finish time, not from the stored preference.
	 */
	public boolean useQuotedIdentifiers() {
		return fQuoteIdentifiers.getSelection();
	}	

}
