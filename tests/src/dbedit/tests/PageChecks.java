/*
 * Drives the plug-in's preference pages, property pages and several dialogs through their SWT
 * controls, then reads the stored preferences or model objects to confirm the effect. Dialogs are
 * opened without blocking so a check can reach their widgets, and await runs the event loop for
 * work that completes later. Dialogs that block are answered through ViewChecks.answer, registered
 * before they open. Checks that create a database drop it in a finally block, and drop here also
 * hides the Tables view. The helpers check, find and connect come from the sibling check classes.
 */
package dbedit.tests;

import static dbedit.tests.CoreChecks.check;
import static dbedit.tests.WizardChecks.find;

import dbedit.core.ContentHolder;
import dbedit.core.DbEditCore;
import dbedit.core.ITable;
import dbedit.internal.core.Database;
import dbedit.parser.GrammarExtension;
import dbedit.parser.ISubstitution;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.editor.sql.SQLEditorPreferencePage;
import dbedit.ui.internal.ContainerPropertyPage;
import dbedit.ui.internal.DbElementSelectionDialog;
import dbedit.ui.internal.LogEntryPropertyPage;
import dbedit.ui.internal.TablePropertyPage;
import dbedit.ui.sql.SQLErrorDialog;
import dbedit.ui.sql.SQLParameterDialog;
import dbedit.ui.views.LogView;
import dbedit.ui.views.TablesView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.SameShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.dialogs.PropertyDialogAction;

/** Checks of the preference pages, the property pages and the Properties view's entries. */
public class PageChecks {

	/**
	 * Read once when the class is loaded; the flip suppliers call getBoolean on it each time, so
	 * they see the values the page just stored.
	 */
	private static final IPreferenceStore UI = DbEditPlugin.getDefault().getPreferenceStore();

	/** Runs the event loop until the condition holds, at most 5 s. */
	static void await(Supplier<Boolean> condition) {
		// Each turn dispatches at most one pending event and yields when the queue is empty, so
		// this busy-waits until the condition holds or 5000 ms have passed.
		for (long end = System.currentTimeMillis() + 5000; !condition.get() && System.currentTimeMillis() < end;) {
			if (!Display.getCurrent().readAndDispatch()) {
				Thread.yield();
			}
		}
		// The condition is evaluated once more after the loop, so a timeout fails the check
		// instead of passing silently.
		check(condition.get(), "not reached in time");
	}

	/** Twice: opens the preference page, flips every check box and presses OK; each value flips, then comes back. */
	private static void flip(String id, Supplier<List<Object>> values) {
		// Snapshot taken once, before either round; both rounds compare against it.
		List<Object> before = values.get();
		// Round 0 must change every value (each box flipped once) and round 1 must restore every
		// value, which also leaves the preferences as they were. For a value that was true: false
		// after round 0, so equals is false and i == 1 is false, which passes; true after round 1,
		// so both are true.
		for (int i = 0; i < 2; i++) {
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, id, new String[] {id}, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			PreferencePage page = (PreferencePage) dialog.getSelectedPage();
			// Every check box anywhere in the page's control tree is flipped; buttons without the
			// SWT.CHECK style bit, such as push buttons, are left alone.
			for (Button button : find(page.getControl(), Button.class, new ArrayList<Button>())) {
				if ((button.getStyle() & SWT.CHECK) != 0) {
					button.setSelection(!button.getSelection());
				}
			}
			// performOk is called directly instead of pressing the dialog's OK button, and its
			// result must be true.
			check(page.performOk(), "OK refused");
			dialog.close();
			List<Object> after = values.get();
			for (int v = 0; v < after.size(); v++) {
				// Index v must name the same key in before and after, so the supplier has to list
				// its values in a fixed order. A value with no check box on the page would stay
				// equal in round 0 and fail here.
				check(after.get(v).equals(before.get(v)) == (i == 1), id + " value " + v + ": " + before + " " + after);
			}
		}
	}

	public void checkMainPreferencePage() {
		Preferences core = DbEditCore.getDefault().getPluginPreferences();
		// The list mixes the UI plug-in's store with the core plug-in's preferences, since this
		// one page writes to both.
		flip("dbedit.ui.DbEditPreferencePage", () -> List.of(UI.getBoolean("warn_before_insert"),
				UI.getBoolean("warn_before_update"), UI.getBoolean("warn_before_delete"), UI.getBoolean("shortcut_row"),
				UI.getBoolean("auto_shortcut"), core.getBoolean("basic_update"), core.getBoolean("show_primary_keys"),
				core.getBoolean("show_foreign_keys"), core.getBoolean("show_indexes")));
	}

	public void checkTableEditorPreferencePage() {
		flip("dbedit.ui.editor.table.TableEditorPreferencePage", () -> List.of(UI.getBoolean("insert_defaults"),
				UI.getBoolean("auto_refresh"), UI.getBoolean("show_row_ruler"), UI.getBoolean("use_references"),
				UI.getBoolean("binary_as_string"), UI.getBoolean("show_table_count"), UI.getBoolean("encoding_enabled")));
	}

	public void checkSqlEditorPreferencePage() {
		List<Object> keys = new ArrayList<Object>();
		for (String key : new String[] {SQLEditorPreferencePage.PREF_SYNC_OUTLINE_WITH_CURSOR,
				SQLEditorPreferencePage.PREF_KEEP_OUTLINE_UPTODATE, SQLEditorPreferencePage.PREF_EVALUTE_TEMPORARY_PROBLEMS,
				SQLEditorPreferencePage.PREF_LINE_NUMBER_RULER, SQLEditorPreferencePage.PREF_MATCHING_BRACKETS,
				SQLEditorPreferencePage.PREF_OVERVIEW_RULER, SQLEditorPreferencePage.PREF_CURRENT_LINE,
				SQLEditorPreferencePage.PREF_PRINT_MARGIN, SQLEditorPreferencePage.PREF_SUPPRESS_ERROR_MARKERS,
				SQLEditorPreferencePage.PREF_AUTO_INSERT, SQLEditorPreferencePage.PREF_AUTO_ACTIVATION}) {
			keys.add(key);
		}
		// The keys are held as Object, so the map casts each back to String; toList keeps the
		// array's order, which flip relies on.
		flip("dbedit.ui.editor.sql.SQLEditorPreferencePage", () -> keys.stream().map(k -> (Object) UI.getBoolean((String) k)).toList());
	}

	/** Unticking a user data type on the page disables it and tells the listeners. */
	public void checkSyntaxExtensionsPreferencePage() throws Exception {
		// An enabled type named money, category 1, is registered before the page opens so the page
		// lists it.
		GrammarExtension.getInstance().addExtension(GrammarExtension.createExtension("money", 1, "", true));
		String id = "dbedit.ui.editor.sql.SyntaxExtensionsPreferencePage";
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, id, new String[] {id}, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		List<String> events = new ArrayList<String>();
		// The listener is added only after the dialog has opened, so it records property changes
		// made while the page is edited and performOk runs.
		IPropertyChangeListener listener = e -> events.add(e.getProperty());
		UI.addPropertyChangeListener(listener);
		PreferencePage page = (PreferencePage) dialog.getSelectedPage();
		for (Table table : find(page.getControl(), Table.class, new ArrayList<Table>())) {
			for (TableItem item : table.getItems()) {
				// The money row ends up unticked; every other row keeps its current state.
				item.setChecked(!item.getText(0).equals("money") && item.getChecked());
			}
		}
		page.performOk();
		dialog.close();
		UI.removePropertyChangeListener(listener);
		// The first category 1 extension is taken as the money type just added.
		GrammarExtension money = GrammarExtension.getInstance().getExtensions(1)[0];
		check(money.getName().equals("money") && !money.isEnabled() && events.contains("syntaxExtension"), events);
		// Removing and saving afterwards keeps the money type out of later checks.
		GrammarExtension.getInstance().removeExtension(money);
		GrammarExtension.getInstance().save();
	}

	/** Drops the database and closes the Tables view, as later checks expect to open it first. */
	private static void drop(Database database) throws Exception {
		// The Tables view is hidden before CoreChecks.drop is called on the database.
		ViewChecks.page().hideView(ViewChecks.page().findView(TablesView.VIEW_ID));
		CoreChecks.drop(database);
	}

	/** Opens the Properties dialog on the selection, as the workbench's Properties command does. */
	private static PreferencePage properties(ISelectionProvider provider, Class<?> type) {
		// The dialog is built by PropertyDialogAction on the active shell, so the page it shows is
		// the one registered for the selection's type.
		PreferenceDialog dialog = new PropertyDialogAction(new SameShellProvider(Display.getCurrent().getActiveShell()),
				provider).createDialog();
		dialog.setBlockOnOpen(false);
		dialog.open();
		// Fails with the actual page when the page shown first is not of the expected type.
		check(type.isInstance(dialog.getSelectedPage()), dialog.getSelectedPage());
		return (PreferencePage) dialog.getSelectedPage();
	}

	/** A query table's page renames it and changes its query. */
	public void checkTablePropertyPage() throws Exception {
		Database database = CoreChecks.connect("tableprops", "create table t (id int, n varchar(5))");
		try {
			ITable query = database.execute("select id from t", true);
			TablesView view = ViewChecks.select(CoreChecks.table(database, "T"));
			view.getTreeViewer().refresh();
			PreferencePage page = properties(ViewChecks.select(query).getTreeViewer(), TablePropertyPage.class);
			// The page is edited only once a StyledText exists in it, waiting up to 5 s.
			await(() -> !find(page.getControl(), StyledText.class, new ArrayList<StyledText>()).isEmpty());
			// The first Text is taken as the name field and the first StyledText as the query
			// field.
			find(page.getControl(), Text.class, 0).setText("renamed");
			find(page.getControl(), StyledText.class, 0).setText("select n from t");
			page.performOk();
			page.getShell().close();
			// The query must now read "renamed", user data 257 must hold the new query text, and
			// the first column must come from the new query, so it is N instead of ID.
			check(query.getName().equals("renamed") && "select n from t".equals(query.getUserData(257))
					&& query.getColumns()[0].getName().equals("N"), query.getName() + " " + query.getUserData(257));
		} finally {
			drop(database);
		}
	}

	/** A database's page stores a type's JDBC type override. */
	public void checkContainerPropertyPage() throws Exception {
		Database database = CoreChecks.connect("containerprops");
		try {
			PreferencePage page = properties(ViewChecks.select(database.getCatalogs()[0]).getTreeViewer(),
					ContainerPropertyPage.class);
			List<Combo> combos = find(page.getControl(), Combo.class, new ArrayList<Combo>());
			// Values are chosen only once the first combo has items, waiting up to 5 s.
			await(() -> combos.get(0).getItemCount() > 0);
			// SWT does not send Selection events for a programmatic select, so each select is
			// followed by an explicit notifyListeners for the page to react.
			combos.get(0).select(combos.get(0).indexOf("INTEGER"));
			combos.get(0).notifyListeners(SWT.Selection, new Event());
			combos.get(1).select(combos.get(1).indexOf("bigint"));
			combos.get(1).notifyListeners(SWT.Selection, new Event());
			page.performOk();
			page.getShell().close();
			// After OK, user data 516 must read exactly INTEGER(4)=-5, where -5 is
			// java.sql.Types.BIGINT, the type picked as bigint, and user data 258 must be TRUE.
			check(String.valueOf(database.getCatalogs()[0].getUserData(516)).matches("INTEGER\\(4\\)=-5")
					&& Boolean.TRUE.equals(database.getCatalogs()[0].getUserData(258)), database.getCatalogs()[0].getUserData(516));
		} finally {
			drop(database);
		}
	}

	/** The SQL Log's Properties show a session's statements. */
	public void checkLogEntryPropertyPage() throws Exception {
		// The database is created and dropped at once; only the log's session for it is needed.
		CoreChecks.drop(CoreChecks.connect("logprops", "create table lp (id int)"));
		LogView view = (LogView) ViewChecks.page().showView(LogView.VIEW_ID);
		// The log entry whose text starts with "logprops (" is selected before the Properties
		// handler is taken.
		ViewChecks.logViewer(view).setSelection(new StructuredSelection(ViewChecks.entry(ViewChecks.logViewer(view), "logprops (")));
		// The view's global properties handler is used, as the workbench's Properties command
		// would use it.
		PropertyDialogAction action = (PropertyDialogAction) view.getViewSite().getActionBars().getGlobalActionHandler("properties");
		PreferenceDialog dialog = action.createDialog();
		dialog.setBlockOnOpen(false);
		dialog.open();
		check(dialog.getSelectedPage() instanceof LogEntryPropertyPage, dialog.getSelectedPage());
		Tree tree = find(((PreferencePage) dialog.getSelectedPage()).getControl(), Tree.class, 0);
		// The tree is searched in both columns and in all nested items until the create statement,
		// followed by a semicolon, shows up.
		await(() -> texts(tree.getItems()).contains("create table lp (id int);"));
		dialog.close();
	}

	/**
	 * Flattens the items depth first: each item's text, and for a TreeItem also its second column
	 * and then its children's texts.
	 */
	static List<String> texts(Item[] items) {
		List<String> texts = new ArrayList<String>();
		for (Item item : items) {
			texts.add(item.getText());
			if (item instanceof TreeItem) {
				texts.add(((TreeItem) item).getText(1));
				texts.addAll(texts(((TreeItem) item).getItems()));
			}
		}
		return texts;
	}

	/** A failing statement opens the SQL error dialog; retrying with the corrected text gives its result. */
	public void checkSqlErrorDialogRetries() throws Exception {
		Database database = CoreChecks.connect("sqlerror", "create table t (id int)", "insert into t values (3)");
		try {
			DbEditPlugin.getDefault().getDefaultErrorHandler().setContext(null);
			// The answer is registered before the failing statement runs; it puts a valid query in
			// the dialog and presses Retry.
			ViewChecks.answer(SQLErrorDialog.class, shell -> {
				find(shell, StyledText.class, 0).setText("select id from t");
				ViewChecks.press(shell, null, IDialogConstants.RETRY_LABEL);
			});
			ContentHolder rows = new ContentHolder();
			// The select on the missing table fails, the dialog retries with the corrected text,
			// and its rows, a single row holding 3, end up in the holder.
			database.execute("select id from missing", false).getContent(rows, null, false, -1, -1, null, null, 0, true);
			check(Arrays.deepEquals(rows.getContent(), new Object[][] {{3}}), Arrays.deepToString(rows.getContent()));
		} finally {
			CoreChecks.drop(database);
		}
	}

	/** The parameter dialog hands the entered value to the statement's placeholder. */
	public void checkSqlParameterDialog() {
		String sql = "select * from t where id = ${id,integer}";
		// The ${id,integer} placeholder yields one substitution, which the dialog fills.
		ISubstitution[] substitutions = DbEditCore.getDefault().extractSubstitutions(sql);
		// Registered before the dialog opens, since openParameterDialog does not return until the
		// dialog is closed.
		ViewChecks.answer(SQLParameterDialog.class, shell -> {
			find(shell, CCombo.class, 0).setText("42");
			ViewChecks.press(shell, null, "&Execute");
		});
		SQLParameterDialog.openParameterDialog(Display.getCurrent().getActiveShell(), "t", "m", sql, substitutions);
		check("42".equals(substitutions[0].getValue()), substitutions[0].getValue());
	}

	/** The element selection dialog hands back the database picked in its tree. */
	public void checkElementSelectionDialog() throws Exception {
		Database database = CoreChecks.connect("picked");
		try {
			DbElementSelectionDialog dialog = new DbElementSelectionDialog(Display.getCurrent().getActiveShell(), "t",
					DbEditCore.getDataspace().getRoot(), false, 32, "m");
			// The answer selects the top-level item whose data is the database, sends Selection so
			// the dialog takes it up, and presses OK.
			ViewChecks.answer(DbElementSelectionDialog.class, shell -> {
				Tree tree = find(shell, Tree.class, 0);
				for (TreeItem item : tree.getItems()) {
					if (database.equals(item.getData())) {
						tree.setSelection(item);
						tree.notifyListeners(SWT.Selection, new Event());
					}
				}
				ViewChecks.press(shell, null, IDialogConstants.OK_LABEL);
			});
			// open returns after the answer has pressed OK, so getSelectedElement reads the choice
			// made in the tree.
			dialog.open();
			check(database.equals(dialog.getSelectedElement()), dialog.getSelectedElement());
		} finally {
			CoreChecks.drop(database);
		}
	}
}
