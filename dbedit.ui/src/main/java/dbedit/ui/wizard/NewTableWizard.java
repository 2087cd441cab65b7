/*
 * Creates a database table from the single name page. On finish, it builds a CREATE TABLE
 * statement from the page's query, runs it on the selected database and refreshes that database
 * element. It then looks the new table up again by name so it can be revealed and opened in the
 * table editor. A DataException is reported through the plugin's error handler, and the wizard
 * stays open.
 */
package dbedit.ui.wizard;

import dbedit.core.DataException;
import dbedit.core.DbEditCore;
import dbedit.core.IDatabase;
import dbedit.core.IQueryBuilder;
import dbedit.core.ITable;
import dbedit.core.queries.CreateTableQuery;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.editor.table.OpenEditorAction;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbench;

/**
 * This wizard creates a new database table
 * 
 * @see NewTableWizardPage
 */
public class NewTableWizard extends NewDbElementWizard {
	/** The ID of this wizard */
	public static final String WIZARD_ID =
		"dbedit.ui.wizard.NewTableWizard"; //$NON-NLS-1$
	
	private NewTableWizardPage fSelectNamePage;
	
	
	public NewTableWizard() {
		super();
	}
	
	/*
	 * Overrides method from Wizard
	 */
	public void addPages() {
		fSelectNamePage= new NewTableWizardPage("newname");  //$NON-NLS-1$
		fSelectNamePage.setTitle(WizardMessages.getString("wizard_table_title")); //$NON-NLS-1$
		fSelectNamePage.setDescription(WizardMessages.getString("wizard_table_desc")); //$NON-NLS-1$
		addPage(fSelectNamePage);
		fSelectNamePage.setInitialSelection(getSelection());
	}
	
	/*
	 * Overrides method from Wizard
	 */
	public boolean performFinish() {
		try {
			IDatabase database = getSelectedDatabase();
			if (database != null) {
				IQueryBuilder builder = DbEditCore.getQueryBuilder(database);
				
				CreateTableQuery query = fSelectNamePage.getCreateQuery();
				String sql = builder.buildCreateTableStatement(query);
				ITable table = database.execute(sql, false);
				
				refreshElement(table.getDatabase());
				
				// Unquoted names are looked up in upper case first. For example, an unquoted table
				// name orders is searched as ORDERS and, if that finds nothing, as orders through
				// toLower. Quoted names are used exactly as entered, with no second try.
				boolean quoted = query.useQuotedIdentifiers();
				String catalogName = query.getCatalogName();
				if (!quoted && catalogName != null)
					catalogName = catalogName.toUpperCase();
				String schemaName = query.getSchemaName();
				if (!quoted && schemaName != null)
					schemaName = schemaName.toUpperCase();
				String tableName = query.getTableName();
				if (!quoted && tableName != null)
					tableName = tableName.toUpperCase();
				
				table = database.getTable(catalogName, schemaName, tableName);
				if (table == null && !quoted)
					table = database.getTable(toLower(catalogName), toLower(schemaName), toLower(tableName));
				
				revealInView(table);
				openTable(table); 
				return true;
			}
		}
		catch (DataException e) {
			DbEditPlugin.handleError(getShell(),
					WizardMessages.getString("wizard_table_couldnt_be_created"), //$NON-NLS-1$
					e);
		}
		// Reached when no database is selected or the statement failed; returning false keeps the
		// wizard open.
		return false;
	}
	
	/**
	 * Opens the given table after it has been created.
	 * 
	 * @param table The table which shall be opened in the table editor.
	 */
	protected void openTable(ITable table) {
		OpenEditorAction.openEditor(table, true);
	}
	
	/**
	 * Null-preserving lower-casing, so a missing catalog or schema name stays null in the second
	 * lookup.
	 */
	private static String toLower(String name) {
		return name != null ? name.toLowerCase() : null;
	}
	
	public void init(IWorkbench workbench,
			IStructuredSelection currentSelection) {
		super.init(workbench, currentSelection);
		setWindowTitle(
			WizardMessages.getString("NewTableWizard.title")); //$NON-NLS-1$
	}
}
