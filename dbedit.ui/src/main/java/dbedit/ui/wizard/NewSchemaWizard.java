/*
 * Wizard that creates a schema. Its single page gathers the database, optional catalog, name and
 * quoting choice; finishing executes a statement built by the database's query builder, then
 * refreshes the database and selects the new schema in the tables view.
 */
package dbedit.ui.wizard;

import dbedit.core.DataException;
import dbedit.core.DbEditCore;
import dbedit.core.IDatabase;
import dbedit.core.IQueryBuilder;
import dbedit.core.ISchema;
import dbedit.ui.DbEditPlugin;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbench;

public class NewSchemaWizard extends NewDbElementWizard {
	private NewSchemaWizardPage fSelectNamePage;
	public static final String WIZARD_ID = "dbedit.ui.wizard.NewSchemaWizard"; //$NON-NLS-1$    
	
	public void addPages() {
		fSelectNamePage = new NewSchemaWizardPage("newname"); //$NON-NLS-1$
		
		fSelectNamePage.setTitle(WizardMessages.getString("wizard_schema_title")); //$NON-NLS-1$
		fSelectNamePage.setDescription(WizardMessages.getString("wizard_schema_desc")); //$NON-NLS-1$
		addPage(fSelectNamePage);
		// Must run before the page control is built, since createControl reads the initial
		// selection.
		fSelectNamePage.setInitialSelection(getSelection());
	}		

	public boolean performFinish() {
		String catalogName, name;
		catalogName = fSelectNamePage.getCatalogName();
		name = fSelectNamePage.getSchemaName();
		boolean useQuotedIdentifers = fSelectNamePage.useQuotedIdentifiers();
		try {
			IDatabase database = getSelectedDatabase();
			// Without a database resolved by the page, nothing runs and finishing is refused.
			if (database != null) {
				IQueryBuilder builder = DbEditCore.getQueryBuilder(database);
				String sql = builder.buildCreateSchemaStatement(catalogName, name, useQuotedIdentifers);
				database.execute(sql, false);
				// The database is refreshed before the lookup so the new schema can be found and
				// shown.
				refreshElement(database);
				ISchema schema = database.getSchema(catalogName, name);
				revealInView(schema);
				return true;
			}	
		} catch(DataException e) {
			DbEditPlugin.handleError(getShell(), WizardMessages.getString("wizard_schema_couldnt_be_created"), e); //$NON-NLS-1$
		}
		// False keeps the wizard open, after a database error or when no database is set.
		return false;
	}
	
	public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
		super.init(workbench, currentSelection);
		setWindowTitle(WizardMessages.getString("NewSchemaWizard.titleNew_Schema_1")); //$NON-NLS-1$
	}

}
