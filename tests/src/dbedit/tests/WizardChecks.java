/*
 * Drives each wizard as a user would: open builds a non-blocking WizardDialog on a selection, find
 * walks the widget tree to reach texts, combos, trees and buttons by position or label, and finish
 * presses Finish. Private viewers of a page are read by reflection, and their cell modifiers set
 * values without opening cell editors. Before Finish is pressed, closeDialogs starts a 300 ms
 * timer that closes any dialog raised meanwhile and keeps its label texts, so the check fails with
 * them. After Finish the code waits on ViewChecks.settle before reading the database model.
 */
package dbedit.tests;

import static dbedit.tests.CoreChecks.check;

import dbedit.core.DbEditCore;
import dbedit.core.ITable;
import dbedit.internal.core.Configuration;
import dbedit.internal.core.Database;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.editor.sql.SQLEditor;
import dbedit.ui.wizard.NewSQLEditorWizard;
import dbedit.ui.wizard.NewSchemaWizard;
import dbedit.ui.wizard.NewTableWizard;
import dbedit.ui.wizard.TableExportWizard;
import dbedit.ui.wizard.TableImportWizard;
import dbedit.ui.wizard.WizardMessages;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;

/** Checks of the wizards, each filled through its page's widgets and finished in a wizard dialog. */
public class WizardChecks {

	/** The controls of the type below the parent, in creation order. */
	static <T> List<T> find(Control parent, Class<T> type, List<T> found) {
		// Pre-order and depth-first, with the parent itself counted first, so indexes follow
		// creation order across the whole subtree.
		if (type.isInstance(parent)) {
			found.add(type.cast(parent));
		}
		if (parent instanceof Composite) {
			for (Control child : ((Composite) parent).getChildren()) {
				find(child, type, found);
			}
		}
		return found;
	}

	/**
	 * The index is zero-based over every match below the parent, so a widget added before the
	 * target shifts it; too few matches throw IndexOutOfBoundsException.
	 */
	static <T> T find(Control parent, Class<T> type, int index) {
		return find(parent, type, new ArrayList<T>()).get(index);
	}

	/** Presses the button of the label (mnemonics ignored). */
	static void press(Control parent, String label) {
		for (Button button : find(parent, Button.class, new ArrayList<Button>())) {
			// Ampersands are stripped on both sides, so "&Finish" matches "Finish"; disabled
			// buttons are skipped and the first enabled match wins.
			if (button.getText().replace("&", "").equals(label.replace("&", "")) && button.isEnabled()) {
				// Selection is set before notifying because notifyListeners alone changes no
				// state; a check box is therefore always ticked, never toggled off.
				button.setSelection(true);
				button.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("no enabled button " + label);
	}

	private static WizardDialog open(IWorkbenchWizard wizard, Object selected) {
		// The wizard gets the selection before the dialog creates its pages, as it would from the
		// workbench.
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(selected));
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				wizard);
		// Without blocking, open returns at once and the caller keeps driving the widgets.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	/**
	 * Presses Finish; then waits for the reads the Tables view started meanwhile (a wizard shows its
	 * new element there), which would share the model with the check.
	 */
	private static void finish(WizardDialog dialog) throws InterruptedException {
		// Started before the press so error dialogs raised by Finish are caught; shells open at
		// this moment are excluded.
		List<String> messages = closeDialogs(dialog.getShell());
		press(dialog.getShell(), IDialogConstants.FINISH_LABEL);
		String open = "";
		// A successful Finish disposes the shell, so a live shell means the wizard refused; its
		// error message is kept and the dialog closed so later checks are not blocked.
		if (dialog.getShell() != null) {
			open = "wizard still open: " + dialog.getErrorMessage();
			dialog.close();
		}
		ViewChecks.settle();
		// Fails on a wizard left open or on any dialog closed while finishing, listing their
		// texts.
		check(open.isEmpty() && messages.isEmpty(), open + messages);
	}

	/** Connects the database, then waits for the Tables view's reads: with database tabs it shows the new one. */
	private static Database connect(String name, String... statements) throws Exception {
		Database database = CoreChecks.connect(name, statements);
		ViewChecks.settle();
		return database;
	}

	/** Until the owner is gone, closes every dialog opened since and keeps its labels. */
	static List<String> closeDialogs(Shell owner) {
		List<String> messages = new ArrayList<String>();
		Display display = owner.getDisplay();
		// Snapshot of the shells open now; only shells created later are ever closed.
		List<Shell> open = Arrays.asList(display.getShells());
		// The timer runs only while the event loop spins, such as inside the loop of a modal
		// dialog that Finish opens, which is how such a dialog gets closed.
		display.timerExec(300, new Runnable() {
			public void run() {
				// Once the owner is disposed nothing more is closed and no new run is scheduled.
				for (Shell shell : owner.isDisposed() ? new Shell[0] : display.getShells()) {
					if (!open.contains(shell) && shell.getData() instanceof Dialog
							&& !(shell.getData() instanceof ProgressMonitorDialog)) {
						for (Label label : find(shell, Label.class, new ArrayList<Label>())) {
							messages.add(label.getText());
						}
						shell.close();
					}
				}
				if (!owner.isDisposed()) {
					// Reschedules itself every 300 ms for as long as the owner lives.
					display.timerExec(300, this);
				}
			}
		});
		// The list is filled later by the timer, so the caller reads it only after pressing.
		return messages;
	}

	public void checkNewSchema() throws Exception {
		Database database = connect("wizschema");
		WizardDialog dialog = open(new NewSchemaWizard(), database);
		// "public" names the existing PUBLIC schema, so the page must stay incomplete and show an
		// error.
		find(dialog.getShell(), Text.class, 2).setText("public");
		check(!dialog.getCurrentPage().isPageComplete() && dialog.getErrorMessage() != null, "PUBLIC taken again");
		find(dialog.getShell(), Text.class, 2).setText("sales");
		finish(dialog);
		// The name typed as "sales" is expected under SALES.
		check(database.getSchema(null, "SALES") != null, Arrays.asList(database.getSchemas()));
		CoreChecks.drop(database);
	}

	private static TableViewer viewer(Object page, String name) throws Exception {
		// getDeclaredField looks only at the page's own class, so the field must be declared
		// there, not in a superclass.
		Field field = page.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (TableViewer) field.get(page);
	}

	/** Presses the index-th button of the label. */
	private static void press(Control parent, String label, int index) {
		List<Button> buttons = new ArrayList<Button>();
		for (Button button : find(parent, Button.class, new ArrayList<Button>())) {
			// Exact text match, unlike the other press: no ampersand stripping and disabled
			// buttons count.
			if (button.getText().equals(label)) {
				buttons.add(button);
			}
		}
		// No selection is set, only listeners fire; a missing index throws
		// IndexOutOfBoundsException.
		buttons.get(index).notifyListeners(SWT.Selection, new Event());
	}

	/** A table with a primary key and a foreign key to another table. */
	public void checkNewTable() throws Exception {
		Database database = connect("wiztable", "create table customers (id int primary key)");
		NewTableWizard wizard = new NewTableWizard();
		WizardDialog dialog = open(wizard, database.getSchema(database.getCatalogName(), "PUBLIC"));
		Shell shell = dialog.getShell();
		find(shell, Text.class, 3).setText("ORDERS");
		TableViewer columns = viewer(wizard.getPages()[0], "fColumnTable");
		TableViewer keys = viewer(wizard.getPages()[0], "fFkTable");
		String add = WizardMessages.getString("wizard_button_add");
		// Each Add appends a row, so the last item is the new column; cc4 gets 1 only for ID, the
		// column later expected to be the primary key.
		for (String name : new String[] { "ID", "CUST" }) {
			press(shell, add, 0);
			TableItem item = columns.getTable().getItem(columns.getTable().getItemCount() - 1);
			columns.getCellModifier().modify(item, "cc0", name);
			columns.getCellModifier().modify(item, "cc1", "INTEGER");
			columns.getCellModifier().modify(item, "cc4", name.equals("ID") ? 1 : 0);
		}
		// The second Add button adds a foreign key row; selecting that key and the CUST column
		// (element 1) before the third Add links them.
		press(shell, add, 1);
		keys.setSelection(new StructuredSelection(keys.getElementAt(0)));
		columns.setSelection(new StructuredSelection(columns.getElementAt(1)));
		press(shell, add, 2);
		ITable customers = CoreChecks.table(database, "CUSTOMERS");
		// The key's target is set to the CUSTOMERS table object.
		keys.getCellModifier().modify(keys.getTable().getItem(0), "fk1", customers);
		finish(dialog);
		ITable table = CoreChecks.table(database, "ORDERS");
		check(table != null && table.getColumn("ID").isPrimaryKey() && table.getForeignKeyRefs().length == 1
				&& table.getColumn("CUST").getReferenceColumn().equals(customers.getColumn("ID")), table);
		check(DbEditPlugin.getActivePage().getActiveEditor().getEditorInput().getName().contains("ORDERS"),
				"table not opened");
		// Editors closed without saving so the next check starts with none open.
		DbEditPlugin.getActivePage().closeAllEditors(false);
		CoreChecks.drop(database);
	}

	/** A database that keeps unquoted names in lower case opens the new table too. */
	public void checkNewTableLowerCase() throws Exception {
		Configuration configuration = CoreChecks.configuration("wizlower");
		// The URL setting makes the database keep unquoted names in lower case, so the schema is
		// then looked up as "public".
		configuration.setUrl(configuration.getUrl() + ";DATABASE_TO_LOWER=TRUE");
		DbEditCore.getConfigManager().addConfiguration(configuration);
		Database database = (Database) DbEditCore.getDataspace().getRoot().getDatabase("wizlower");
		database.connect("");
		// Waits for the view's reads that connecting started.
		ViewChecks.settle();
		NewTableWizard wizard = new NewTableWizard();
		WizardDialog dialog = open(wizard, database.getSchema(database.getCatalogName(), "public"));
		Shell shell = dialog.getShell();
		find(shell, Text.class, 3).setText("orders");
		// unquoted, so the database keeps the name as orders
		for (Button button : find(shell, Button.class, new ArrayList<Button>())) {
			if (button.getText().equals(WizardMessages.getString("wizard.quoted_identifiers"))) {
				// Only the state is changed, no listener fires, so the page must read the box when
				// finishing.
				button.setSelection(false);
			}
		}
		TableViewer columns = viewer(wizard.getPages()[0], "fColumnTable");
		press(shell, WizardMessages.getString("wizard_button_add"), 0);
		// Only the type is set; the column keeps the name the page gives it.
		columns.getCellModifier().modify(columns.getTable().getItem(0), "cc1", "INTEGER");
		finish(dialog);
		check(DbEditPlugin.getActivePage().getActiveEditor() != null
				&& DbEditPlugin.getActivePage().getActiveEditor().getEditorInput().getName().contains("orders"),
				"table not opened");
		DbEditPlugin.getActivePage().closeAllEditors(false);
		// The cleared box was stored as a preference, so the default is restored for later
		// wizards.
		DbEditPlugin.getDefault().getPreferenceStore().setToDefault("NewTableWizardPage.useQuotedIdentifiers");
		CoreChecks.drop(database);
	}

	public void checkNewSqlFile() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("wizards");
		// create throws if the project exists, so this check can run once per workspace.
		project.create(null);
		project.open(null);
		NewSQLEditorWizard wizard = new NewSQLEditorWizard();
		WizardDialog dialog = open(wizard, project);
		((WizardNewFileCreationPage) wizard.getStartingPage()).setFileName("query");
		finish(dialog);
		// The name was given without an extension; the wizard adds .sql.
		check(project.getFile("query.sql").exists(), "no query.sql");
		check(DbEditPlugin.getActivePage().getActiveEditor() instanceof SQLEditor, "not in the SQL editor");
		DbEditPlugin.getActivePage().closeAllEditors(false);
	}

	/** Exports table T with a row of the database into the folder or zip file. */
	static void export(Database database, File target, boolean zip) throws Exception {
		WizardDialog dialog = open(new TableExportWizard(), CoreChecks.table(database, "T"));
		if (zip) {
			// Ticks the zip option before the target path is entered.
			press(dialog.getShell(), WizardMessages.getString("TableExport.zip_text"));
		}
		// The first combo takes the target folder or file path.
		find(dialog.getShell(), Combo.class, 0).setText(target.getPath());
		finish(dialog);
	}

	public void checkTableExport() throws Exception {
		Database database = connect("wizexport", "create table t (id int primary key, name varchar(9))",
				"insert into t values (1, 'one')");
		// Requires the dbedit.tests.tmp system property to point at a writable folder.
		File folder = new File(System.getProperty("dbedit.tests.tmp"), "export");
		export(database, folder, false);
		// Files are laid out as database/schema/table under the target, with type.map at its root.
		String text = Files.readString(new File(folder, "WIZEXPORT/PUBLIC/T").toPath());
		check(text.contains("#create") && text.contains("#inserts") && text.contains("'one'")
				&& new File(folder, "type.map").isFile(), text);
		// an export holds the rows that the table has when it runs
		database.execute("insert into t values (2, 'two')", false);
		// A fresh folder so files of the first export cannot satisfy the second check.
		File again = new File(System.getProperty("dbedit.tests.tmp"), "export2");
		export(database, again, false);
		text = Files.readString(new File(again, "WIZEXPORT/PUBLIC/T").toPath());
		check(text.contains("'two'"), text);
		CoreChecks.drop(database);
	}

	public void checkTableImport() throws Exception {
		importTables("import", false, "");
	}

	public void checkTableImportFromZip() throws Exception {
		importTables("import.zip", true, "");
	}

	/** With indexes and constraints ticked, Import adds the unique constraint that Export writes among T's indexes. */
	public void checkTableImportUniqueConstraint() throws Exception {
		importTables("unique", false, ", constraint uq_t_name unique (name)");
	}

	/**
	 * Exports T, then imports it into another database with INTEGER mapped to BIGINT. T has a
	 * primary key in the zip file only; with a unique constraint its indexes and constraints are imported too.
	 */
	private static void importTables(String name, boolean zip, String unique) throws Exception {
		// Dots are removed so every variant gets its own names, e.g. "import.zip" gives
		// wizsourceimportzip and wiztargetimportzip.
		Database source = connect("wizsource" + name.replace(".", ""), "create table t (id int"
				+ (zip ? " primary key" : "") + ", name varchar(9)" + unique + ")", "insert into t values (1, 'one')");
		File file = new File(System.getProperty("dbedit.tests.tmp"), name);
		export(source, file, zip);
		// The source is dropped before importing, so the rows can come only from the exported
		// file.
		CoreChecks.drop(source);
		Database target = connect("wiztarget" + name.replace(".", ""));
		WizardDialog dialog = open(new TableImportWizard(), target.getSchema(target.getCatalogName(), "PUBLIC"));
		if (zip) {
			find(dialog.getShell(), Button.class, 0).setSelection(false);
			press(dialog.getShell(), WizardMessages.getString("TableImport.zip_text"));
		}
		find(dialog.getShell(), Combo.class, 0).setText(file.getPath());
		Tree tree = find(dialog.getShell(), Tree.class, 0);
		// setChecked fires no event, so a Selection event with detail CHECK is sent as a user's
		// click would.
		tree.getItem(0).setChecked(true);
		Event event = new Event();
		event.item = tree.getItem(0);
		event.detail = SWT.CHECK;
		tree.notifyListeners(SWT.Selection, event);
		// Each press ticks its option; indexes and constraints are added only when a unique
		// constraint was exported.
		press(dialog.getShell(), WizardMessages.getString("TableImport.createTable_text"));
		press(dialog.getShell(), WizardMessages.getString("TableImport.insertContent_text"));
		if (!unique.isEmpty()) {
			press(dialog.getShell(), WizardMessages.getString("TableImport.createIndex_text"));
			press(dialog.getShell(), WizardMessages.getString("TableImport.alterTables_text"));
		}
		// Next leads to the type-mapping page, whose viewer is read from the current page.
		press(dialog.getShell(), IDialogConstants.NEXT_LABEL);
		TableViewer map = viewer(dialog.getCurrentPage(), "fViewer");
		// The modifier takes an index into the combo's items; indexOf returns -1 if BIGINT is
		// absent.
		List<String> types = Arrays.asList(((ComboBoxCellEditor) map.getCellEditors()[0]).getItems());
		for (TableItem item : map.getTable().getItems()) {
			if (item.getText(0).equals("INTEGER")) {
				map.getCellModifier().modify(item, "0", types.indexOf("BIGINT"));
			}
		}
		finish(dialog);
		// The model is reread so the imported table is visible.
		target.refresh();
		ITable table = CoreChecks.table(target, "T");
		// One row, ID mapped to BIGINT and, with a constraint, NAME unique.
		check(table != null && table.getRowCount() == 1 && table.getColumn("ID").getDataType() == Types.BIGINT
				&& (unique.isEmpty() || table.getColumn("NAME").isUnique()), table);
		CoreChecks.drop(target);
	}
}
