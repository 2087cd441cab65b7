/*
 * Drives the table editor against an H2 database and checks both what the grid shows and what the
 * database then holds. The constructor rebuilds DEPT and EMP through a JDBC connection of its own,
 * turns off three warning preferences and, on first use, registers and connects the workbench's
 * database. Each check then opens an editor on a table, runs the event loop until its rows are
 * read, and acts through the editor's actions, cell editors, commands or posted widget events. It
 * reads results back with column (grid text) and query (database text), which both end each value
 * with ';'. The connection, the database and the clipboard are shared by the helpers, and a dialog
 * answer is always registered before the action that opens the dialog.
 */
package dbedit.tests;

import static dbedit.tests.CoreChecks.check;
import static dbedit.tests.ParserChecks.same;

import dbedit.core.DbEditCore;
import dbedit.core.IColumn;
import dbedit.core.IDatabase;
import dbedit.core.ITable;
import dbedit.internal.core.Configuration;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.editor.table.DeleteRowAction;
import dbedit.ui.editor.table.InsertAndEditRowAction;
import dbedit.ui.editor.table.ListPresenter;
import dbedit.ui.editor.table.OpenEditorAction;
import dbedit.ui.editor.table.OpenFromSelectionAction;
import dbedit.ui.editor.table.RowCopyAction;
import dbedit.ui.editor.table.TableEditor;
import dbedit.ui.internal.Utilities;
import dbedit.ui.sql.IResultPart;
import dbedit.ui.views.InstantSQLView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.bindings.Binding;
import org.eclipse.jface.bindings.TriggerSequence;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.keys.IBindingService;

/**
 * Checks of the table editor on an H2 database: tables DEPT (10 Sales, 20 Lab) and EMP (1 Ann 10,
 * 2 Bob 20, 3 Cid 10; DEPT refers to DEPT.ID), made anew for each check.
 */
public class TableEditorChecks {

	/**
	 * Name of the configuration that is added, and the name under which its database is then
	 * looked up in the dataspace root.
	 */
	private static final String NAME = "TableEditorChecks"; //$NON-NLS-1$

	/**
	 * Created and connected by the first instance only, then reused by every later check; table()
	 * refreshes it so tables created in a check are found.
	 */
	private static IDatabase database;

	/** A connection of its own (H2 serves both through AUTO_SERVER) to set up and read back. */
	private static Connection connection;

	/**
	 * Runs before every check: closing all editors first keeps editors from an earlier check off
	 * the page, and the tables are built anew below.
	 */
	public TableEditorChecks() throws Exception {
		DbEditPlugin.getActivePage().closeAllEditors(false);
		// A file database under the test temporary directory; AUTO_SERVER lets this connection and
		// the workbench's own connection open the same file at once.
		String url = "jdbc:h2:" + System.getProperty("dbedit.tests.tmp") + "/tableeditor;AUTO_SERVER=TRUE";
		String jar = System.getProperty("dbedit.tests.h2");
		// The driver is loaded once, through a class loader on the H2 jar named by the system
		// property, and used directly instead of through DriverManager.
		if (connection == null) {
			Driver driver = (Driver) new URLClassLoader(new URL[] {new File(jar).toURI().toURL()})
					.loadClass("org.h2.Driver").getDeclaredConstructor().newInstance();
			Properties user = new Properties();
			user.put("user", "sa");
			connection = driver.connect(url, user);
		}
		// EMP is dropped before DEPT because EMP refers to DEPT; in the other order the drop of
		// DEPT would meet the foreign key.
		sql("DROP TABLE IF EXISTS EMP", "DROP TABLE IF EXISTS DEPT",
				"CREATE TABLE DEPT(ID INT PRIMARY KEY, NAME VARCHAR(20))",
				"CREATE TABLE EMP(ID INT PRIMARY KEY, NAME VARCHAR(20), DEPT INT REFERENCES DEPT(ID))",
				"INSERT INTO DEPT VALUES (10, 'Sales'), (20, 'Lab')",
				"INSERT INTO EMP VALUES (1, 'Ann', 10), (2, 'Bob', 20), (3, 'Cid', 10)");
		IPreferenceStore store = DbEditPlugin.getDefault().getPreferenceStore();
		// Set off before any editor is opened; no check registers an answer for an update, insert
		// or delete.
		for (String key : new String[] {"warn_before_update", "warn_before_insert", "warn_before_delete"}) {
			store.setValue(key, false);
		}
		if (database == null) {
			DbEditCore.getConfigManager().addConfiguration(new Configuration(NAME, "sa", "org.h2.Driver", url,
					null, new Properties(), new String[] {jar}));
			database = DbEditCore.getDataspace().getRoot().getDatabase(NAME);
			database.connect("");
		}
	}

	/**
	 * Runs the statements in the given order on one statement; the first one that fails throws,
	 * and the statements after it are not run.
	 */
	private void sql(String... statements) throws Exception {
		try (Statement statement = connection.createStatement()) {
			for (String s : statements) {
				statement.execute(s);
			}
		}
	}

	/**
	 * Joins the first column of all rows as text, each followed by ';': the IDs of EMP give
	 * "1;2;3;", an empty result gives "".
	 */
	private String query(String select) throws Exception {
		try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(select)) {
			StringBuilder result = new StringBuilder();
			while (rs.next()) {
				result.append(rs.getString(1)).append(';');
			}
			return result.toString();
		}
	}

	/**
	 * The refresh is needed for tables created after connecting, such as LOBS or BINS; the name is
	 * matched exactly, and H2 keeps unquoted names in upper case.
	 */
	private static ITable table(String name) throws Exception {
		database.refresh();
		for (ITable table : database.getAllTables(new NullProgressMonitor())) {
			if (table.getName().equals(name)) {
				return table;
			}
		}
		throw new AssertionError("no table " + name);
	}

	private static TableEditor open(String name) throws Exception {
		TableEditor editor = (TableEditor) OpenEditorAction.openEditor(table(name), true);
		return waitForRows(editor);
	}

	/** Runs the event loop until the rows of the editor are read and their events are handled. */
	private static TableEditor waitForRows(TableEditor editor) {
		// The wait ends at the latest after 20 seconds without failing; a check whose rows were
		// not read then fails on its own comparison.
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 20000;
		while (editor.getViewer().isRefreshing() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				sleep();
			}
		}
		// Fifty more rounds let events posted once the refresh has ended be handled before the
		// grid is read.
		for (int i = 0; i < 50; i++) {
			if (!display.readAndDispatch()) {
				sleep();
			}
		}
		return editor;
	}

	private static void sleep() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			// An interrupt is turned into an unchecked exception so the event loops need not
			// declare it.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads the text of one widget column for all items. In these checks widget column 0 shows
	 * "1;2;3;" for EMP and "*" for a new row, and table column n sits at widget column n + 1, so
	 * NAME of EMP is read at 2.
	 */
	private static String column(TableEditor editor, int column) {
		StringBuilder result = new StringBuilder();
		Table table = editor.getViewer().getTable();
		for (int i = 0; i < table.getItemCount(); i++) {
			result.append(table.getItem(i).getText(column)).append(';');
		}
		return result.toString();
	}

	/** Types the text into the active cell editor of the column and applies it. */
	private static void edit(TableEditor editor, Object row, int column, String text) {
		// Starts the cell edit first; only then does the column's cell editor have a control to
		// type into.
		editor.editElement(row, column);
		Control control = editor.getCellEditors()[column].getControl();
		// A foreign key column's editor is a combo box: its first child is the text.
		((Text) (control instanceof Text ? control : ((Composite) control).getChildren()[0])).setText(text);
		// Applying writes the typed text to the row; for a table whose rows can be saved, it also
		// reaches the database, as checkEditCell shows.
		editor.getViewer().applyEditorValue();
	}

	/**
	 * Elements are taken in the viewer's order; in these checks they are Object arrays holding the
	 * table's columns from index 0, so index 1 of an EMP row is NAME.
	 */
	private static Object row(TableEditor editor, int index) {
		return editor.getViewer().getElementAt(index);
	}

	/**
	 * Column 0 lists the three rows and column 2 their names, in the order of the IDs.
	 */
	public void checkOpenTable() throws Exception {
		TableEditor editor = open("EMP");
		same("1;2;3;", column(editor, 0));
		same("Ann;Bob;Cid;", column(editor, 2));
	}

	/** Opens EMP with two rows a page. */
	private static TableEditor openPaged() throws Exception {
		// The smaller page only matters while the editor opens: the store goes back to its default
		// in finally, yet the opened editor keeps two rows a page, as the paging check shows.
		IPreferenceStore store = DbEditPlugin.getDefault().getPreferenceStore();
		store.setValue("row_inc_count", 2);
		try {
			return open("EMP");
		} finally {
			store.setToDefault("row_inc_count");
		}
	}

	/**
	 * With three rows and two a page, the first page shows Ann and Bob; FORWARD then shows only
	 * the third row, while BOTTOM shows a full page ending at the last row, "2;3;".
	 */
	public void checkPageThroughRows() throws Exception {
		TableEditor editor = openPaged();
		same("Ann;Bob;", column(editor, 2));
		((IResultPart) editor.getAdapter(IResultPart.class)).scroll(IResultPart.FORWARD);
		waitForRows(editor);
		same("3;", column(editor, 0));
		same("Cid;", column(editor, 2));
		((IResultPart) editor.getAdapter(IResultPart.class)).scroll(IResultPart.BOTTOM);
		waitForRows(editor);
		same("2;3;", column(editor, 0));
	}

	public void checkGotoSearchHit() throws Exception {
		TableEditor editor = openPaged();
		// A plain workspace marker whose "row" attribute is 2 points to the third row, Cid, which
		// lies off the first page of two rows, so going to it must bring that page.
		IMarker marker = ResourcesPlugin.getWorkspace().getRoot().createMarker(IMarker.MARKER);
		marker.setAttribute("row", 2);
		IDE.gotoMarker(editor, marker);
		// The marker is deleted right after the call, so no marker is left for other checks; the
		// rows are awaited afterwards.
		marker.delete();
		waitForRows(editor);
		same("Cid", ((Object[]) editor.getViewer().getStructuredSelection().getFirstElement())[1]);
	}

	public void checkFind() throws Exception {
		TableEditor editor = open("EMP");
		IFindReplaceTarget target = (IFindReplaceTarget) editor.getAdapter(IFindReplaceTarget.class);
		// Forward, case-sensitive whole-word search: "10" is the DEPT of Ann and Cid, so the first
		// hit is Ann's row and the second, searched from one past the first, Cid's.
		int first = target.findAndSelect(-1, "10", true, false, true);
		int second = target.findAndSelect(first + 1, "10", true, false, true);
		same("Cid", ((Object[]) editor.getViewer().getStructuredSelection().getFirstElement())[1]);
		// A third search from past Cid's hit finds nothing and returns -1 rather than wrapping
		// back to Ann.
		same(-1, target.findAndSelect(second + 1, "10", true, false, true));
	}

	public void checkForeignKeyValues() throws Exception {
		TableEditor editor = open("EMP");
		// Column 3 is DEPT, whose cell editor is a combo box offering the rows of the referenced
		// DEPT table: 10 and 20, hence two items.
		editor.editElement(row(editor, 0), 3);
		Object combo = editor.getCellEditors()[3].getControl();
		// The control's class is only known at run time, so its item count is read by reflection.
		Method count = combo.getClass().getMethod("getItemCount");
		count.setAccessible(true);
		same(2, count.invoke(combo));
		// the list of values is drawn in the information colours
		Field field = combo.getClass().getDeclaredField("fListPresenter");
		field.setAccessible(true);
		ListPresenter list = (ListPresenter) field.get(combo);
		Color foreground = Display.getCurrent().getSystemColor(SWT.COLOR_INFO_FOREGROUND);
		same(foreground, list.getText().getForeground());
		same(foreground, list.getList().getChildren()[0].getForeground());
	}

	public void checkLobValues() throws Exception {
		sql("DROP TABLE IF EXISTS LOBS", "CREATE TABLE LOBS(ID INT PRIMARY KEY, C CLOB, B BLOB)",
				"INSERT INTO LOBS VALUES (1, 'text', X'010203')");
		TableEditor editor = open("LOBS");
		same("text;", column(editor, 2));
		// The expectation is formatted with the same helper and prefix preference, so the check
		// holds whatever prefix is configured.
		same(Utilities.toBinary(new byte[] {1, 2, 3},
				DbEditPlugin.getDefault().getPreferenceStore().getString("binary_prefix")) + ";", column(editor, 3));
	}

	public void checkConfiguredCellEditor() throws Exception {
		TableEditor editor = open("EMP");
		// User data 517 names the cell editor class for the column; set after the editor opened,
		// it still takes effect at the next editElement.
		editor.getTableFromEditorInput().getColumn("NAME").setUserData(517,
				"dbedit.ui.editor.table.internal.TextAreaCellEditor", false);
		editor.editElement(row(editor, 0), 2);
		// The contributed editor's format is shown beside the button opening its dialog.
		Control label = ((Composite) editor.getCellEditors()[2].getControl()).getChildren()[0];
		same("Ann", ((Label) label).getText());
	}

	/**
	 * A contributed editor gets and gives the view text of a value: the hex text of binary data,
	 * which Cancel does not apply and OK applies as bytes.
	 */
	public void checkConfiguredCellEditorConverts() throws Exception {
		// B gets the text area editor and S the serialized value editor, both on the same bytes.
		sql("DROP TABLE IF EXISTS BINS", "CREATE TABLE BINS(ID INT PRIMARY KEY, B VARBINARY(9), S VARBINARY(9))",
				"INSERT INTO BINS VALUES (1, X'0102', X'0102')");
		TableEditor editor = open("BINS");
		ITable table = editor.getTableFromEditorInput();
		table.getColumn("B").setUserData(517, "dbedit.ui.editor.table.internal.TextAreaCellEditor", false);
		table.getColumn("S").setUserData(517, "dbedit.ui.editor.table.internal.SerializedValueEditor", false);
		String prefix = DbEditPlugin.getDefault().getPreferenceStore().getString("binary_prefix");
		// Widget column 3 is S; its label shows the bytes as the hex text with the binary prefix.
		editor.editElement(row(editor, 0), 3);
		Control label = ((Composite) editor.getCellEditors()[3].getControl()).getChildren()[0];
		same(Utilities.toBinary(new byte[] {1, 2}, prefix), ((Label) label).getText());
		// Cancel runs first, so after it the stored bytes must still be 0102, and only the OK
		// round may change them to 0304; comparing with == is enough because button is one of the
		// two constants itself.
		for (String button : new String[] {IDialogConstants.CANCEL_LABEL, IDialogConstants.OK_LABEL}) {
			editor.editElement(row(editor, 0), 2);
			// Registered before the button is pressed, since the dialog comes up from inside
			// openDialog.
			ViewChecks.answer(Dialog.class, shell -> {
				WizardChecks.find(shell, Text.class, 0).setText(prefix + "0304");
				WizardChecks.press(shell, button);
			});
			openDialog(editor, 2);
			same(button == IDialogConstants.OK_LABEL ? "0304;" : "0102;", query("SELECT RAWTOHEX(B) FROM BINS"));
		}
	}

	/** Presses the button of the contributed editor of the column, which opens its dialog. */
	private static void openDialog(TableEditor editor, int column) {
		((Composite) editor.getCellEditors()[column].getControl()).getChildren()[1].notifyListeners(SWT.Selection, new Event());
	}

	/** A bean for the Serialized Object editor, which loads it from the class path configured for it. */
	public static class Person implements Serializable {
		/**
		 * A fixed version keeps the bytes written here readable by the copy of the class that the
		 * editor loads from the class folder, and back by this one at the end of editPerson.
		 */
		private static final long serialVersionUID = 1L;
		private String name;
		private int age;

		/**
		 * Serialization needs no public constructor, so this one stays package-private.
		 */
		Person(String name, int age) {
			this.name = name;
			this.age = age;
		}

		/**
		 * These getter and setter pairs are the properties whose tree items editPerson finds by
		 * their text, "name" and "age".
		 */
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getAge() { return age; }
		public void setAge(int age) { this.age = age; }
	}

	/**
	 * In the Serialized Object editor of OBJS.OBJ, holding the person (NULL for null), types the value
	 * into the property's cell, presses the button and returns the person stored then.
	 */
	private Person editPerson(Person person, String property, String value, String button) throws Exception {
		// The person is serialized up front; for null the stream goes unused, as the INSERT then
		// writes NULL.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(person);
		}
		// The serialized bytes go in as a hex binary literal, so the cell holds exactly the
		// written stream.
		sql("DROP TABLE IF EXISTS OBJS", "CREATE TABLE OBJS(ID INT PRIMARY KEY, OBJ BLOB)", "INSERT INTO OBJS VALUES (1, "
				+ (person == null ? "NULL" : "X'" + HexFormat.of().formatHex(bytes.toByteArray()) + "'") + ")");
		// The class file is copied into a package folder under the temporary directory; with that
		// folder as the configured class path (user data 518), a class loader finds the class by
		// its binary name.
		Path classes = Paths.get(System.getProperty("dbedit.tests.tmp"), "classes");
		Path file = classes.resolve("dbedit/tests/TableEditorChecks$Person.class");
		Files.createDirectories(file.getParent());
		try (InputStream in = Person.class.getResourceAsStream("TableEditorChecks$Person.class")) {
			Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
		}
		TableEditor editor = open("OBJS");
		IColumn column = editor.getTableFromEditorInput().getColumn("OBJ");
		column.setUserData(517, "dbedit.ui.editor.table.internal.SerializedValueEditor", false);
		column.setUserData(518, classes.toString(), false);
		// The cell edit is started before the answer is registered and the button pressed, since
		// the button is a child of the active cell editor's control.
		editor.editElement(row(editor, 0), 2);
		ViewChecks.answer(Dialog.class, shell -> {
			TreeViewer viewer;
			try {
				// The dialog object is kept as the shell's data; its private viewer holds the
				// property tree.
				Field field = shell.getData().getClass().getDeclaredField("fViewer");
				field.setAccessible(true);
				viewer = (TreeViewer) field.get(shell.getData());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			// Only a top-level item whose first column equals the property is edited in column 2;
			// with a null property nothing matches, so the dialog is closed untouched.
			for (TreeItem item : viewer.getTree().getItems()) {
				if (item.getText(0).equals(property)) {
					viewer.editElement(item.getData(), 2);
					Text text = WizardChecks.find(viewer.getTree(), Text.class, 0);
					text.setText(value);
					// DefaultSelection stands for Return in the text and applies the typed value
					// to the property.
					text.notifyListeners(SWT.DefaultSelection, new Event());
				}
			}
			WizardChecks.press(shell, button);
		});
		openDialog(editor, 2);
		try (Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery("SELECT OBJ FROM OBJS")) {
			// Reads back the stored bytes: a NULL cell gives null, any other value is deserialized
			// into a Person.
			rs.next();
			byte[] stored = rs.getBytes(1);
			return stored == null ? null : (Person) new ObjectInputStream(new ByteArrayInputStream(stored)).readObject();
		}
	}

	/** An edited property of a serialized object is the one stored, though the properties are equal elements. */
	public void checkSerializedValueEditsTheProperty() throws Exception {
		same(41, editPerson(new Person("Ann", 30), "age", "41", IDialogConstants.OK_LABEL).getAge());
	}

	public void checkSerializedValueKeepsStrings() throws Exception {
		same("Robert", editPerson(new Person("Bob", 45), "name", "Robert", IDialogConstants.OK_LABEL).getName());
	}

	public void checkSerializedValueCancelKeepsCell() throws Exception {
		// Cancel keeps the stored age of 30, though 41 was typed into the dialog.
		same(30, editPerson(new Person("Ann", 30), "age", "41", IDialogConstants.CANCEL_LABEL).getAge());
	}

	/** A NULL cell opens the Serialized Object editor empty, without an error. */
	public void checkSerializedValueOpensNull() throws Exception {
		// Everything logged while the editor opens on a NULL cell is collected; the listener is
		// removed in finally even if the edit fails.
		List<IStatus> logged = new ArrayList<IStatus>();
		ILogListener listener = (status, plugin) -> logged.add(status);
		Platform.addLogListener(listener);
		Person person;
		try {
			person = editPerson(null, null, null, IDialogConstants.CANCEL_LABEL);
		} finally {
			Platform.removeLogListener(listener);
		}
		check(person == null && logged.isEmpty(), person + " " + logged);
	}

	/** Bytes that are no serialized object are reported, and OK then keeps the cell. */
	public void checkSerializedValueUnreadableKeepsCell() throws Exception {
		// Two bytes without a serialized stream header; OK is pressed on the dialog, and the cell
		// must still hold 0102.
		sql("DROP TABLE IF EXISTS OBJS", "CREATE TABLE OBJS(ID INT PRIMARY KEY, OBJ BLOB)",
				"INSERT INTO OBJS VALUES (1, X'0102')");
		TableEditor editor = open("OBJS");
		editor.getTableFromEditorInput().getColumn("OBJ").setUserData(517,
				"dbedit.ui.editor.table.internal.SerializedValueEditor", false);
		editor.editElement(row(editor, 0), 2);
		ViewChecks.answer(Dialog.class, IDialogConstants.OK_LABEL);
		openDialog(editor, 2);
		same("0102;", query("SELECT RAWTOHEX(OBJ) FROM OBJS"));
	}

	public void checkFilterAndSort() throws Exception {
		TableEditor editor = open("EMP");
		// Enter in the ruler's text applies the condition; a click on a column header sorts.
		StyledText condition = (StyledText) editor.getFilterRuler().getChildren()[1];
		condition.setText("DEPT = 10");
		Event enter = new Event();
		enter.character = SWT.CR;
		condition.notifyListeners(SWT.KeyDown, enter);
		waitForRows(editor);
		// DEPT = 10 leaves Ann and Cid, in ID order.
		same("Ann;Cid;", column(editor, 2));
		// Widget column 1 is ID; after two clicks on its header the order is Cid before Ann, the
		// reverse of the ID order, and the rows are awaited after each click.
		for (int i = 0; i < 2; i++) {
			editor.getViewer().getTable().getColumn(1).notifyListeners(SWT.Selection, new Event());
			waitForRows(editor);
		}
		same("Cid;Ann;", column(editor, 2));
	}

	/** A refresh selects again the row selected before, not one that differs only by a NULL. */
	public void checkRefreshKeepsSelectedRow() throws Exception {
		// The two rows share NAME 'a' and differ only in NOTE, one NULL and one 'b'; the second,
		// with 'b', is selected.
		sql("DROP TABLE IF EXISTS NOTES", "CREATE TABLE NOTES(NAME VARCHAR(9), NOTE VARCHAR(9))",
				"INSERT INTO NOTES VALUES ('a', NULL), ('a', 'b')");
		TableEditor editor = open("NOTES");
		editor.getViewer().setSelection(new StructuredSelection(row(editor, 1)));
		editor.refreshViewer(true);
		waitForRows(editor);
		// After the refresh the selection must be the row with 'b' at index 1, not the one with
		// NULL.
		same("b", ((Object[]) editor.getViewer().getStructuredSelection().getFirstElement())[1]);
	}

	public void checkEditCell() throws Exception {
		TableEditor editor = open("EMP");
		edit(editor, row(editor, 0), 2, "Anna");
		// The edit reaches the database and the grid, both showing Anna for ID 1.
		same("Anna;", query("SELECT NAME FROM EMP WHERE ID = 1"));
		same("Anna;Bob;Cid;", column(editor, 2));
	}

	/** Return on a DATE cell without typing keeps the row's date: an unchanged value is not written. */
	public void checkUnchangedDateNotUpdated() throws Exception {
		sql("DROP TABLE IF EXISTS HIRES", "CREATE TABLE HIRES(ID INT PRIMARY KEY, HIRED DATE)",
				"INSERT INTO HIRES VALUES (1, DATE '2021-11-02')");
		TableEditor editor = open("HIRES");
		Object[] row = (Object[]) row(editor, 0);
		Object hired = row[1];
		// Widget column 2 is HIRED; applying without typing must leave the row's value at index 1
		// as it was.
		editor.editElement(row, 2);
		editor.getViewer().applyEditorValue();
		same(hired, row[1]);
	}

	public void checkEditSomeColumns() throws Exception {
		ITable table = table("EMP");
		IColumn[] columns = {table.getColumn("ID"), table.getColumn("DEPT")};
		// An editor of ID and DEPT only; here widget column 2 is DEPT, so Ann moves to department
		// 20.
		TableEditor editor = waitForRows((TableEditor) OpenEditorAction.openEditor(columns, true));
		edit(editor, row(editor, 0), 2, "20");
		same("Ann 20;", query("SELECT NAME || ' ' || DEPT FROM EMP WHERE ID = 1"));
	}

	public void checkInsertRow() throws Exception {
		TableEditor editor = open("EMP");
		// The new row's widget columns 1 to 3 are ID, NAME and DEPT; fireApplyValues writes the
		// whole row as one insert.
		Object row = newRow(editor, new InsertAndEditRowAction());
		edit(editor, row, 1, "4");
		edit(editor, row, 2, "Dan");
		edit(editor, row, 3, "20");
		editor.fireApplyValues();
		waitForRows(editor);
		same("Dan;", query("SELECT NAME FROM EMP WHERE ID = 4 AND DEPT = 20"));
		// After the insert the grid is read again and shows four rows.
		same("1;2;3;4;", column(editor, 0));
	}

	/** Adds a row to the three rows of EMP with the editor's insert action and returns it. */
	private static Object newRow(TableEditor editor, InsertAndEditRowAction action) {
		// The action acts on the part it was last activated with, so it must be told of the editor
		// before running.
		action.partActivated(editor);
		action.run();
		// The new row is taken at index 3, after EMP's three rows; this helper only fits an editor
		// showing exactly three rows.
		return row(editor, 3);
	}

	public void checkEscCancelsInsert() throws Exception {
		TableEditor editor = open("EMP");
		newRow(editor, new InsertAndEditRowAction());
		// Ends the cell edit the insert action started, so the ESC key events below go to the
		// table itself.
		editor.getViewer().cancelEditing();
		Event esc = new Event();
		esc.character = SWT.ESC;
		// The first ESC only ends the cell edit, the second drops the new row.
		editor.getViewer().getTable().notifyListeners(SWT.KeyUp, esc);
		same("1;2;3;*;", column(editor, 0));
		editor.getViewer().getTable().notifyListeners(SWT.KeyUp, esc);
		same("1;2;3;", column(editor, 0));
		same(Boolean.FALSE, editor.isInsertMode());
	}

	public void checkQueryResultIsReadOnly() throws Exception {
		// A result of an executed SELECT; editing its cell must reach neither the database nor the
		// grid.
		ITable result = database.execute("SELECT * FROM EMP", false);
		TableEditor editor = waitForRows((TableEditor) OpenEditorAction.openEditor(result, true));
		edit(editor, row(editor, 0), 2, "Anna");
		same("Ann;", query("SELECT NAME FROM EMP WHERE ID = 1"));
		same("Ann;Bob;Cid;", column(editor, 2));
	}

	public void checkCopyRows() throws Exception {
		TableEditor editor = open("EMP");
		// A plain copy joins the row's values with ", ", in column order.
		same("1, Ann, 10", copy(editor, false, 0));
	}

	public void checkCopyAsInsert() throws Exception {
		TableEditor editor = open("EMP");
		String text = copy(editor, true, 0);
		if (!text.startsWith("insert into") || !text.endsWith("values (1, 'Ann', 10);")) {
			throw new AssertionError(text);
		}
	}

	/** Binary values are copied as binary literals, so the statement copied runs. */
	public void checkCopyBinaryAsInsert() throws Exception {
		sql("DROP TABLE IF EXISTS BINS", "CREATE TABLE BINS(ID INT PRIMARY KEY, B VARBINARY(9), L BLOB)",
				"INSERT INTO BINS VALUES (1, X'cafebabe', X'0102')");
		// The copied INSERT is run after emptying the table; the hex of both columns shows that
		// the binary and the BLOB value were restored.
		String text = copy(open("BINS"), true, 0);
		sql("DELETE FROM BINS", text);
		same("cafebabe0102;", query("SELECT RAWTOHEX(B) || RAWTOHEX(L) FROM BINS"));
	}

	/** Rows of an editor of some columns make no INSERT statements: the user is told so, once. */
	public void checkCopyAsInsertReportsMissingRows() throws Exception {
		ITable table = table("EMP");
		IColumn[] columns = {table.getColumn("ID"), table.getColumn("DEPT")};
		// An editor of some columns only, as in checkEditSomeColumns, with two rows selected
		// below.
		TableEditor editor = waitForRows((TableEditor) OpenEditorAction.openEditor(columns, true));
		List<String> shown = new ArrayList<String>();
		ViewChecks.answer(Dialog.class, shell -> {
			shown.add(shell.getText());
			WizardChecks.press(shell, IDialogConstants.OK_LABEL);
		});
		RowCopyAction action = new RowCopyAction(clipboard, true);
		action.setShell(editor.getSite().getWorkbenchWindow().getShell());
		action.selectionChanged(new StructuredSelection(new Object[] {row(editor, 0), row(editor, 1)}));
		action.run();
		// The list of shown titles must equal the action's text once: one dialog for the two rows,
		// not one for each.
		same(Arrays.asList(action.getText()), shown);
	}

	/**
	 * One clipboard for all copies of this instance; it is made on the current display when the
	 * instance is created, so instances must be made on the UI thread.
	 */
	private final Clipboard clipboard = new Clipboard(Display.getCurrent());

	/** Copies the given row with the editor's row copy and returns the clipboard's text. */
	private String copy(TableEditor editor, boolean asInserts, int index) {
		RowCopyAction action = new RowCopyAction(clipboard, asInserts);
		action.setShell(editor.getSite().getWorkbenchWindow().getShell());
		// The action copies only the rows of the selection it was last given.
		action.selectionChanged(new StructuredSelection(row(editor, index)));
		action.run();
		return (String) clipboard.getContents(TextTransfer.getInstance());
	}

	/**
	 * Keys do what the parts show: Copy as INSERT copies, Select All in a cell editor selects its
	 * text; in the Instant SQL view the table keys do not clash with the text editor's.
	 */
	public void checkKeys() throws Exception {
		TableEditor editor = open("EMP");
		IHandlerService handlers = editor.getSite().getService(IHandlerService.class);
		editor.getViewer().setSelection(new StructuredSelection(row(editor, 1)));
		// Runs the command through the editor's handler service on the selected second row, so the
		// copied statement ends with Bob's values.
		handlers.executeCommand("dbedit.ui.copy_as_insert", null);
		String copied = (String) clipboard.getContents(TextTransfer.getInstance());
		check(copied.endsWith("values (2, 'Bob', 20);"), copied);
		// Select All acts on the focus, which a dialog closed before may have taken out of the window.
		editor.getSite().getShell().forceActive();
		editor.editElement(row(editor, 0), 2);
		Text text = (Text) editor.getCellEditors()[2].getControl();
		PageChecks.await(text::isFocusControl);
		// Clearing the selection first makes sure Select All is what selects "Ann".
		text.setSelection(0);
		handlers.executeCommand("org.eclipse.ui.edit.selectAll", null);
		same("Ann", text.getSelectionText());
		IViewPart view = DbEditPlugin.getActivePage().showView(InstantSQLView.VIEW_ID);
		Collection<?> active = PlatformUI.getWorkbench().getService(IContextService.class).getActiveContextIds();
		Map<String, Set<TriggerSequence>> keys = new HashMap<String, Set<TriggerSequence>>();
		// Only bindings of active contexts, of the default key scheme and for all platforms are
		// collected, grouped by context.
		for (Binding binding : PlatformUI.getWorkbench().getService(IBindingService.class).getBindings()) {
			if (active.contains(binding.getContextId()) && binding.getPlatform() == null
					&& binding.getSchemeId().equals("org.eclipse.ui.defaultAcceleratorConfiguration")) {
				keys.computeIfAbsent(binding.getContextId(), id -> new HashSet<TriggerSequence>())
						.add(binding.getTriggerSequence());
			}
		}
		DbEditPlugin.getActivePage().hideView(view);
		Set<TriggerSequence> clashes = keys.get("dbedit.ui.tableScope");
		// Keeps only the key sequences bound both in the table scope and in the text editor scope;
		// there must be none.
		clashes.retainAll(keys.get("org.eclipse.ui.textEditorScope"));
		check(clashes.isEmpty(), clashes);
	}

	public void checkPasteRow() throws Exception {
		TableEditor editor = open("EMP");
		copy(editor, false, 1);
		// Bob's row is copied, pasted as a new row by the insert action with the clipboard, and
		// given ID 5 because 2 is taken.
		edit(editor, newRow(editor, new InsertAndEditRowAction(clipboard)), 1, "5");
		editor.fireApplyValues();
		waitForRows(editor);
		// Department 20 then holds Bob twice, in ID order 2 and 5.
		same("Bob;Bob;", query("SELECT NAME FROM EMP WHERE DEPT = 20 ORDER BY ID"));
	}

	public void checkDeleteRows() throws Exception {
		TableEditor editor = open("EMP");
		// Rows 0 and 2 are Ann and Cid, leaving only Bob with ID 2.
		editor.getViewer().setSelection(new StructuredSelection(new Object[] {row(editor, 0), row(editor, 2)}));
		DeleteRowAction action = new DeleteRowAction();
		action.partActivated(editor);
		action.run();
		waitForRows(editor);
		same("2;", query("SELECT ID FROM EMP"));
		same("Bob;", column(editor, 2));
		// the log page, beside the grid page, tells how many rows were deleted
		for (Control page : editor.getGrid().getParent().getParent().getChildren()) {
			if (page instanceof Table && Arrays.stream(((Table) page).getItems()).noneMatch(
					item -> item.getText().equals("2 rows deleted."))) {
				throw new AssertionError("no count in the log");
			}
		}
	}

	public void checkOpenReferencedRow() throws Exception {
		TableEditor editor = open("EMP");
		// Row 1 is Bob, whose DEPT is 20.
		StructuredSelection selection = new StructuredSelection(row(editor, 1));
		OpenFromSelectionAction action = new OpenFromSelectionAction();
		action.partActivated(editor);
		MenuManager menu = new MenuManager();
		action.fillMenu(menu, selection);
		// The first menu entry is a submenu of columns, and its first action opens the row
		// referenced through DEPT.
		MenuManager columns = (MenuManager) menu.getItems()[0];
		((ActionContributionItem) columns.getItems()[0]).getAction().run();
		TableEditor referenced = waitForRows((TableEditor) DbEditPlugin.getActiveEditor());
		same("DEPT", referenced.getTableFromEditorInput().getName());
		// The opened editor shows DEPT with only the referenced row, Lab.
		same("Lab;", column(referenced, 2));
	}
}
