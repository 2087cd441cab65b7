package dbedit.tests;

import static dbedit.tests.CoreChecks.check;

import dbedit.core.DbEditCore;
import dbedit.core.IColumn;
import dbedit.core.IDatabase;
import dbedit.core.ISQLLogListener;
import dbedit.core.ITable;
import dbedit.internal.core.Database;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.DbElementLabelProvider;
import dbedit.ui.IActiveDatabaseProvider;
import dbedit.ui.actions.AutoCommitAction;
import dbedit.ui.actions.CloseConnectionAction;
import dbedit.ui.actions.CommitAction;
import dbedit.ui.actions.CopyAction;
import dbedit.ui.editor.IDbElementEditorInput;
import dbedit.ui.editor.table.OpenEditorAction;
import dbedit.ui.editor.table.internal.OleCellEditor;
import dbedit.ui.internal.MessageDialogWithPreference;
import dbedit.ui.internal.Utilities;
import dbedit.ui.search.DatabaseSearchQuery;
import dbedit.ui.search.DatabaseSearchScope;
import dbedit.ui.search.SearchOptions;
import dbedit.ui.sql.SQLErrorDialog;
import dbedit.ui.editor.table.GridComposite;
import dbedit.ui.sql.IResultPart;
import dbedit.ui.views.InstantSQLView;
import dbedit.ui.views.TablesView;
import dbedit.ui.views.internal.FilterAction;
import dbedit.ui.views.internal.NewConnectionAction;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.search.ui.text.AbstractTextSearchViewPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

/** Checks of the UI classes in the running workbench. */
public class UiChecks {

	private static boolean hasAction(IContributionItem[] items, Class<?> type) {
		for (IContributionItem item : items) {
			if (item instanceof ActionContributionItem && type.isInstance(((ActionContributionItem) item).getAction())) {
				return true;
			}
		}
		return false;
	}

	/** The Tables view's tool bar, view menu, copy handler and context menu are filled. */
	public void checkTablesViewActions() throws Exception {
		TablesView view = ViewChecks.tablesView();
		IActionBars bars = view.getViewSite().getActionBars();
		check(hasAction(bars.getToolBarManager().getItems(), NewConnectionAction.class), "tool bar");
		check(hasAction(bars.getMenuManager().getItems(), FilterAction.class), "view menu");
		check(bars.getGlobalActionHandler(ActionFactory.COPY.getId()) instanceof CopyAction, "copy handler");
		Menu menu = view.getTreeViewer().getControl().getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		check(menu.getItemCount() > 2, "context menu has " + menu.getItemCount() + " items");
	}

	/** An OK with "don't ask again" ticked is stored, and the next confirmation is not asked. */
	public void checkDontAskAgainStored() {
		String key = "warn_before_set_input";
		IPreferenceStore store = DbEditPlugin.getDefault().getPreferenceStore();
		store.setValue(key, false);
		ViewChecks.answer(MessageDialogWithPreference.class, true, IDialogConstants.OK_LABEL);
		check(MessageDialogWithPreference.openConfirm(null, "Title", "Message", key), "OK answered");
		check(store.getBoolean(key), "choice stored");
		check(MessageDialogWithPreference.openConfirm(null, "Title", "Message", key), "asked again");
	}

	/** The OLE cell editor's dialog shows the binary value and hands it back unchanged on OK. */
	public void checkOleCellEditorKeepsValue() {
		String value = Utilities.toBinary(new byte[] {1, 2, 3, (byte) 0xff},
				DbEditPlugin.getDefault().getPreferenceStore().getString("binary_prefix"));
		OleCellEditor editor = new OleCellEditor();
		editor.configure(null, ".bin");
		editor.setContent(value, Types.BINARY);
		ViewChecks.answer(OleCellEditor.ImageDialog.class, true, IDialogConstants.OK_LABEL);
		editor.openDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		check(value.equals(editor.getContent()), editor.getContent());
	}

	/** Inputs of one table are equal whatever their filters; another table's input differs. */
	public void checkEditorInputEquality() throws Exception {
		Database database = CoreChecks.connect("input", "CREATE TABLE A (ID INT PRIMARY KEY, N VARCHAR(9))",
				"CREATE TABLE B (ID INT PRIMARY KEY)");
		try {
			ITable a = CoreChecks.table(database, "A");
			ITable b = CoreChecks.table(database, "B");
			IDbElementEditorInput all = OpenEditorAction.prepareInput(a, null, null);
			IDbElementEditorInput some = OpenEditorAction.prepareInput(a, new IColumn[] {a.getColumn("N")}, "ID = 1");
			check(all.equals(some) && all.hashCode() == some.hashCode(), "same table");
			check("N".equals(some.getContentFilter().getColumnList()), some.getContentFilter().getColumnList());
			check(!all.equals(OpenEditorAction.prepareInput(b, null, null)), "other table");
			check(all.getName().equals("A") && all.getAdapter(ITable.class) == a, all.getName());
		} finally {
			CoreChecks.drop(database);
		}
	}

	/** Column icons differ by their key overlays, though one descriptor draws them all. */
	public void checkColumnOverlays() throws Exception {
		Database database = CoreChecks.connect("overlay", "CREATE TABLE C (ID INT PRIMARY KEY, N VARCHAR(9))");
		DbElementLabelProvider provider = new DbElementLabelProvider();
		try {
			ITable table = CoreChecks.table(database, "C");
			Image key = provider.getImage(table.getColumn("ID"));
			check(key != provider.getImage(table.getColumn("N")), "one image for key and plain column");
			check(key == provider.getImage(table.getColumn("ID")), "key column image not cached");
		} finally {
			provider.dispose();
			CoreChecks.drop(database);
		}
	}

	/** The connection menu of the Tables view switches auto-commit off, then offers commit. */
	public void checkConnectionMenu() throws Exception {
		Database database = CoreChecks.connect("menu");
		try {
			TablesView view = ViewChecks.tablesView();
			view.getTreeViewer().setSelection(new StructuredSelection(database));
			check(database.getAutoCommit(), "auto-commit at start");
			MenuItem autoCommit = item(AutoCommitAction.class, view);
			autoCommit.setSelection(false);
			autoCommit.notifyListeners(SWT.Selection, new Event());
			check(!database.getAutoCommit(), "auto-commit still on");
			check(item(CommitAction.class, view) != null, "no commit in the menu");
			item(CloseConnectionAction.class, view).notifyListeners(SWT.Selection, new Event());
			check(!database.isConnected(), "still connected");
		} finally {
			CoreChecks.drop(database);
		}
	}

	/** Instant SQL executes its text on the chosen connection, logs it once and shows the result in a tab. */
	public void checkInstantSqlExecute() throws Exception {
		Database database = CoreChecks.connect("exec", "CREATE TABLE E (ID INT)", "INSERT INTO E VALUES (7)");
		List<Object> logged = new ArrayList<Object>();
		ISQLLogListener listener = (message, code, file, when) -> logged.add(message);
		DbEditCore.getDefault().getSQLLog().addLogListener(listener);
		try {
			InstantSQLView view = (InstantSQLView) ViewChecks.page().showView(InstantSQLView.VIEW_ID);
			// the connection is chosen as in the connection dialog of the view's tool bar
			Object provider = view.getAdapter(IActiveDatabaseProvider.class);
			Method choose = provider.getClass().getDeclaredMethod("setActiveDatabase", IDatabase.class);
			choose.setAccessible(true);
			choose.invoke(provider, database);
			IDocument document = ((ITextViewer) view.getAdapter(ITextOperationTarget.class)).getDocument();
			IAction execute = view.getViewSite().getActionBars().getGlobalActionHandler("dbedit.ui.actions.Execute");
			document.set("SELECT * FROM E");
			check(view.getAdapter(IResultPart.class) == null, "result before execution");
			execute.run();
			GridComposite grid = (GridComposite) view.getAdapter(IResultPart.class);
			check(grid != null, "no result tab");
			// the tab reads its rows and counts them on other threads: both end before the connection closes
			PageChecks.await(() -> !grid.getViewer().isRefreshing());
			while (Display.getCurrent().readAndDispatch()) {
			}
			check(Collections.frequency(logged, "SELECT * FROM E") == 1, logged);
			// a statement without result set runs once and adds no tab
			document.set("INSERT INTO E VALUES (8)");
			execute.run();
			check(view.getAdapter(IResultPart.class) == grid && CoreChecks.table(database, "E").getRowCount() == 2,
					"insert");
			// a failing statement, canceled in the error dialog, leaves no run behind
			ViewChecks.answer(SQLErrorDialog.class, IDialogConstants.CANCEL_LABEL);
			ViewChecks.answer(ErrorDialog.class, IDialogConstants.OK_LABEL);
			document.set("SELECT * FROM MISSING");
			execute.run();
			Field running = InstantSQLView.class.getDeclaredField("fStatusVisible");
			running.setAccessible(true);
			check(!running.getBoolean(view), "a run is left");
		} finally {
			DbEditCore.getDefault().getSQLLog().removeLogListener(listener);
			CoreChecks.drop(database);
		}
	}

	/** Instant SQL opens again with its saved text as it was, also when a character takes several bytes. */
	public void checkInstantSqlRestoresText() throws Exception {
		IViewPart open = ViewChecks.page().findView(InstantSQLView.VIEW_ID);
		if (open != null) {
			ViewChecks.page().hideView(open);
		}
		String text = "SELECT 'gr\u00fc\u00dfe'";
		File file = DbEditPlugin.getDefault().getStateLocation().append(".workfile").toFile();
		Files.writeString(file.toPath(), text, Charset.defaultCharset());
		InstantSQLView view = (InstantSQLView) ViewChecks.page().showView(InstantSQLView.VIEW_ID);
		IDocument document = ((ITextViewer) view.getAdapter(ITextOperationTarget.class)).getDocument();
		check(document.get().equals(text), document.get().replace('\0', '#'));
	}

	/** A search for a value lists the database and, below it, the table holding the value. */
	public void checkDatabaseSearch() throws Exception {
		Database database = CoreChecks.connect("search", "CREATE TABLE S (ID INT, N VARCHAR(9))",
				"INSERT INTO S VALUES (1, 'needle')", "INSERT INTO S VALUES (2, 'hay')");
		try {
			// the page's options, whose constructor only the page may call
			Constructor<SearchOptions> options = SearchOptions.class.getDeclaredConstructor(String.class,
					boolean.class, boolean.class, int.class, int.class);
			options.setAccessible(true);
			DatabaseSearchQuery query = new DatabaseSearchQuery(options.newInstance("needle", false, true,
					SearchOptions.SEARCH_CHAR, DatabaseSearchScope.SELECTED_ELEMENTS),
					new DatabaseSearchScope("search", new ArrayList<Object>(List.of(database))));
			NewSearchUI.activateSearchResultView();
			NewSearchUI.runQueryInForeground(null, query);
			check(query.getSearchResult().getLabel().contains("needle"), query.getSearchResult().getLabel());
			// the result page's own viewer, whose getter is protected
			Method getViewer = AbstractTextSearchViewPage.class.getDeclaredMethod("getViewer");
			getViewer.setAccessible(true);
			TreeViewer viewer = (TreeViewer) getViewer.invoke(NewSearchUI.getSearchResultView().getActivePage());
			Tree tree = viewer.getTree();
			// the result page fills its viewer in a later UI job
			PageChecks.await(() -> tree.getItemCount() > 0);
			check(tree.getItemCount() == 1 && tree.getItem(0).getData() == database, "roots " + tree.getItemCount());
			// the viewer makes every level's items at once, with their elements
			viewer.expandAll();
			TreeItem item = tree.getItem(0);
			while (item.getItemCount() > 0) {
				item = item.getItem(0);
			}
			check(item.getData() instanceof ITable && ((ITable) item.getData()).getName().equals("S"), item.getData());
		} finally {
			CoreChecks.drop(database);
		}
	}

	/** Shows the context menu and its submenus; returns the item of the action type, or null. */
	private static MenuItem item(Class<?> type, TablesView view) {
		return ViewChecks.item(view.getTreeViewer().getControl().getMenu(), type.getSimpleName());
	}
}
