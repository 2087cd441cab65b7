package dbedit.tests;

import static dbedit.tests.CoreChecks.check;
import static dbedit.tests.CoreChecks.table;

import dbedit.core.DbEditCore;
import dbedit.core.IColumn;
import dbedit.core.IDbElement;
import dbedit.core.ITable;
import dbedit.internal.core.Database;
import dbedit.internal.core.LogEntry;
import dbedit.ui.DbEditPerspectiveFactory;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.actions.GotoReferenceAction;
import dbedit.ui.actions.OpenPerspectiveAction;
import dbedit.ui.editor.IDbElementEditorInput;
import dbedit.ui.editor.table.TableEditor;
import dbedit.ui.internal.DbElementTransfer;
import dbedit.ui.views.LogView;
import dbedit.ui.views.TablesView;
import dbedit.ui.views.internal.FilterDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.IShowInTarget;
import org.eclipse.ui.part.PageBookView;
import org.eclipse.ui.part.ShowInContext;
import org.eclipse.ui.progress.DeferredTreeContentManager;
import org.eclipse.ui.progress.UIJob;

/** Checks of the perspective, the Tables and SQL Log views and their actions, drag and drop. */
public class ViewChecks {

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	static TablesView tablesView() throws Exception {
		return (TablesView) page().showView(TablesView.VIEW_ID);
	}

	/** Drops the database once the tree has read what it asked for. */
	static void drop(Database database) throws Exception {
		settle();
		CoreChecks.drop(database);
	}

	/** Runs the event loop until no job of the deferred tree content is left. */
	static void settle() throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
				&& (Display.getCurrent().readAndDispatch() || Arrays.stream(Job.getJobManager().find(null))
						.anyMatch(job -> job.getClass().getName().contains("DeferredTreeContentManager")));) {
			Thread.sleep(10);
		}
	}

	/** Selects the element in the Tables view (its database's tab shows it) once the tree shows it. */
	static TablesView select(Object element) throws Exception {
		// without database tabs the tree keeps its root and no tab's frame is restored meanwhile
		DbEditPlugin.getDefault().getPreferenceStore().setValue("shortcut_row", false);
		TablesView view = tablesView();
		view.setSelection(element);
		TreeViewer viewer = view.getTreeViewer();
		List<Object> path = new ArrayList<Object>();
		for (Object each = element; each != null && !each.equals(viewer.getInput()); each = ((IDbElement) each).getContainer()) {
			path.add(0, each);
		}
		// the view restores a frame's state as its jobs end, so the selection is made until it stays
		for (long end = System.currentTimeMillis() + 10000; !element.equals(view.getSelection().getFirstElement())
				&& System.currentTimeMillis() < end;) {
			for (Object each : path) {
				while (viewer.testFindItem(each) == null && System.currentTimeMillis() < end) {
					viewer.setExpandedState(((IDbElement) each).getContainer(), true);
					Display.getCurrent().readAndDispatch();
				}
			}
			settle();
			viewer.setSelection(path.isEmpty() ? StructuredSelection.EMPTY : new StructuredSelection(element), true);
			settle();
		}
		check(element.equals(view.getSelection().getFirstElement()), view.getSelection() + " " + viewer.getInput() + path);
		return view;
	}

	static String clipboard() {
		Clipboard clipboard = new Clipboard(Display.getCurrent());
		try {
			return (String) clipboard.getContents(TextTransfer.getInstance());
		} finally {
			clipboard.dispose();
		}
	}

	static void answer(Class<?> type, String button) {
		answer(type, null, button);
	}

	/** Once a dialog of the type opens (within 5 s), sets its check boxes as given unless null, then presses the button. */
	static void answer(Class<?> type, Boolean tick, String button) {
		answer(type, shell -> press(shell, tick, button));
	}

	/** Once a dialog of the type opens (within 5 s), gives its shell to the answer. */
	static void answer(Class<?> type, Consumer<Shell> answer) {
		Display display = Display.getCurrent();
		display.timerExec(100, new Runnable() {
			int tries = 50;

			public void run() {
				for (Shell shell : display.getShells()) {
					if (type.isInstance(shell.getData())) {
						try {
							answer.accept(shell);
						} finally {
							// an answer that failed must not leave the dialog waiting
							if (!shell.isDisposed()) {
								shell.close();
							}
						}
						return;
					}
				}
				if (--tries > 0) {
					display.timerExec(100, this);
				}
			}
		});
	}

	static void press(Composite parent, Boolean tick, String button) {
		for (Control child : parent.getChildren()) {
			if (child.isDisposed()) {
				return;
			} else if (child instanceof Composite) {
				press((Composite) child, tick, button);
			} else if (child instanceof Button && (child.getStyle() & SWT.CHECK) != 0 && tick != null) {
				((Button) child).setSelection(tick);
				child.notifyListeners(SWT.Selection, new Event());
			} else if (child instanceof Button && button.equals(((Button) child).getText())) {
				child.notifyListeners(SWT.Selection, new Event());
			}
		}
	}

	/** The actions of the named class among the items and their submenus. */
	static List<IAction> actions(IContributionItem[] items, String type) {
		List<IAction> found = new ArrayList<IAction>();
		for (IContributionItem item : items) {
			if (item instanceof IMenuManager) {
				found.addAll(actions(((IMenuManager) item).getItems(), type));
			} else if (item instanceof ActionContributionItem
					&& ((ActionContributionItem) item).getAction().getClass().getSimpleName().equals(type)) {
				found.add(((ActionContributionItem) item).getAction());
			}
		}
		return found;
	}

	static IAction action(IContributionItem[] items, String type) {
		List<IAction> found = actions(items, type);
		check(!found.isEmpty(), "no " + type);
		return found.get(0);
	}

	/** The actions of the named class in the Tables view's view menu. */
	private static List<IAction> viewMenu(TablesView view, String type) {
		return actions(view.getViewSite().getActionBars().getMenuManager().getItems(), type);
	}

	/** Shows the menu and its submenus; returns the action of the named class. */
	static IAction menuAction(Menu menu, String type) {
		MenuItem item = item(menu, type);
		check(item != null, type + " is not in the menu");
		return ((ActionContributionItem) item.getData()).getAction();
	}

	/** Shows the menu and its submenus; returns the item of the action of the named class, or null. */
	static MenuItem item(Menu menu, String type) {
		menu.notifyListeners(SWT.Show, new Event());
		for (MenuItem item : menu.getItems()) {
			MenuItem found = item.getMenu() != null ? item(item.getMenu(), type) : null;
			if (found != null) {
				return found;
			}
			if (item.getData() instanceof ActionContributionItem
					&& ((ActionContributionItem) item.getData()).getAction().getClass().getSimpleName().equals(type)) {
				return item;
			}
		}
		return null;
	}

	/** The perspective action opens the perspective; it lays out its parts without a complaint in the log. */
	public void checkPerspectiveOpens() throws Exception {
		Path log = Platform.getLogFileLocation().toFile().toPath();
		// no log is written before the first complaint
		long size = Files.exists(log) ? Files.size(log) : 0;
		new OpenPerspectiveAction().run();
		check(DbEditPerspectiveFactory.PERSPECTIVE_ID.equals(page().getPerspective().getId()), page().getPerspective());
		check(page().findView(TablesView.VIEW_ID) != null, "no Tables view");
		String logged = Files.exists(log) ? Files.readString(log).substring((int) size) : "";
		check(!logged.contains("dbedit"), logged);
	}

	/** The SQL Log lists the sessions; copy, delete, clear and restore act on the list. */
	public void checkLogViewActions() throws Exception {
		CoreChecks.drop(CoreChecks.connect("logview", "create table lv (id int)"));
		LogView view = (LogView) page().showView(LogView.VIEW_ID);
		TableViewer viewer = logViewer(view);
		IContributionItem[] tools = view.getViewSite().getActionBars().getToolBarManager().getItems();
		IAction restore = action(tools, "RestoreAction");
		restore.run();
		LogEntry entry = entry(viewer, "logview (");
		check(entry != null, "no entry of the session");
		viewer.setSelection(new StructuredSelection(entry));
		menuAction(viewer.getControl().getMenu(), "CopyAllAction").run();
		check(clipboard().contains("create table lv (id int)"), clipboard());
		answer(MessageDialog.class, IDialogConstants.OK_LABEL);
		action(tools, "DeleteAction").run();
		check(entry(viewer, "logview (") == null && !entry.getFile().exists(), "entry not deleted");
		action(tools, "ClearAction").run();
		check(viewer.getTable().getItemCount() == 0, "not cleared");
		restore.run();
		check(viewer.getTable().getItemCount() > 0 && entry(viewer, "logview (") == null, "restore");
	}

	static TableViewer logViewer(LogView view) throws Exception {
		Field field = LogView.class.getDeclaredField("fLogViewer");
		field.setAccessible(true);
		return (TableViewer) field.get(view);
	}

	static LogEntry entry(TableViewer viewer, String name) {
		for (TableItem item : viewer.getTable().getItems()) {
			if (((LogEntry) item.getData()).getName().startsWith(name)) {
				return (LogEntry) item.getData();
			}
		}
		return null;
	}

	/** Runs the action of the Tables view's context menu on the selected elements. */
	static void run(String action, Object element) throws Exception {
		menuAction(select(element).getTreeViewer().getControl().getMenu(), action).run();
	}

	/** Refresh from the database shows a table created behind the view's back. */
	public void checkRefreshFromSource() throws Exception {
		Database database = CoreChecks.connect("refresh");
		try {
			check(table(database, "LATER") == null, "too early");
			database.execute("create table later (id int)", false);
			run("RefreshFromSourceAction", database);
			check(table(database, "LATER") != null, "not re-read");
		} finally {
			drop(database);
		}
	}

	/**
	 * Connect gives the database a tab that shows its catalog once, also when the tab's tree has read
	 * the database's children before the view goes on (the listener holds the view until then).
	 */
	public void checkConnectShowsCatalogOnce() throws Exception {
		DbEditPlugin.getDefault().getPreferenceStore().setValue("shortcut_row", true);
		DbEditPlugin.getDefault().getPreferenceStore().setValue("auto_shortcut", true);
		DbEditCore.getConfigManager().addConfiguration(CoreChecks.configuration("once"));
		Database database = (Database) DbEditCore.getDataspace().getRoot().getDatabase("once");
		TreeViewer viewer = tablesView().getTreeViewer();
		ISelectionChangedListener read = event -> {
			for (Job job : Job.getJobManager().find(null)) {
				try {
					if (database.equals(viewer.getInput()) && !(job instanceof UIJob)
							&& job.getClass().getName().startsWith(DeferredTreeContentManager.class.getName())) {
						job.join(5000, null);
					}
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		};
		viewer.addSelectionChangedListener(read);
		try {
			database.connect("");
			settle();
			check(database.equals(viewer.getInput()) && viewer.getTree().getItemCount() == 1,
					Arrays.stream(viewer.getTree().getItems()).map(TreeItem::getText).toList());
		} finally {
			viewer.removeSelectionChangedListener(read);
			drop(database);
		}
	}

	/** Extract DDL copies the CREATE TABLE of the selected table. */
	public void checkExtractDdl() throws Exception {
		Database database = CoreChecks.connect("ddl", "create table d (id int primary key, n varchar(5))");
		try {
			run("ExtractDDLAction", table(database, "D"));
			check(clipboard().matches("(?is)create table .*D.*ID.*N.*;\\s*"), clipboard());
		} finally {
			drop(database);
		}
	}

	/** Delete drops the selected table once the user confirms. */
	public void checkDeleteTable() throws Exception {
		Database database = CoreChecks.connect("delete", "create table gone (id int)");
		DbEditPlugin.getDefault().getPreferenceStore().setValue("warn_before_delete", true);
		try {
			ITable table = table(database, "GONE");
			answer(MessageDialog.class, "Yes");
			run("DeleteAction", table);
			check(tablesView().getTreeViewer().testFindItem(table) == null, "still shown");
			database.refresh();
			check(table(database, "GONE") == null, "not dropped");
		} finally {
			DbEditPlugin.getDefault().getPreferenceStore().setToDefault("warn_before_delete");
			drop(database);
		}
	}

	/** Make offline marks the schema and its tables offline and saves them; the decorator shows it. */
	public void checkMakeOffline() throws Exception {
		Database database = CoreChecks.connect("offline2", "create table o (id int)");
		try {
			ITable table = table(database, "O");
			run("MakeOfflineAction", table.getContainer());
			check(table.isOffLineAvailable() && database.isOffLineAvailable(), "not offline");
			check(new File(DbEditCore.getDefault().getStateLocation().toFile(), ".cache").list().length > 0, "not saved");
			ILightweightLabelDecorator decorator = PlatformUI.getWorkbench().getDecoratorManager()
					.getLightweightLabelDecorator("dbedit.ui.OfflineDecorator");
			List<Object> decorations = new ArrayList<Object>();
			IDecoration decoration = (IDecoration) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] {IDecoration.class}, (proxy, method, args) -> decorations.add(args[0]));
			decorator.decorate(table, decoration);
			table.setUserData(258, Boolean.TRUE, false);
			decorator.decorate(table, decoration);
			check(decorations.size() == 3 && decorations.get(0) instanceof ImageDescriptor
					&& ">".equals(decorations.get(2)), decorations);
		} finally {
			drop(database);
		}
	}

	/** Go to reference selects the column that the selected foreign key column references. */
	public void checkGotoReference() throws Exception {
		Database database = CoreChecks.connect("goto", "create table a (id int primary key)",
				"create table b (id int, a_id int references a (id))");
		try {
			select(table(database, "A").getColumn("ID"));
			TablesView view = select(table(database, "B").getColumn("A_ID"));
			List<Object> selected = new ArrayList<Object>();
			view.getTreeViewer().addSelectionChangedListener(e -> selected.add(e.getStructuredSelection().getFirstElement()));
			new GotoReferenceAction(view.getSite(), (ILabelProvider) view.getTreeViewer().getLabelProvider(), true).run();
			check(selected.contains(table(database, "A").getColumn("ID")), selected);
		} finally {
			drop(database);
		}
	}

	/** Double click opens the table in the table editor; linking selects the editor's table again. */
	public void checkOpenAndLinkWithEditor() throws Exception {
		Database database = CoreChecks.connect("link", "create table t1 (id int)", "create table t2 (id int)");
		try {
			TablesView view = select(table(database, "T1"));
			view.doubleClick(new DoubleClickEvent(view.getTreeViewer(), view.getSelection()));
			IEditorPart editor = page().getActiveEditor();
			check(((IDbElementEditorInput) editor.getEditorInput()).getElement().equals(table(database, "T1")), editor);
			select(table(database, "T2"));
			IAction link = action(view.getViewSite().getActionBars().getToolBarManager().getItems(), "LinkWithEditorAction");
			link.setChecked(true);
			link.run();
			check(view.getSelection().getFirstElement().equals(table(database, "T1")), view.getSelection());
			link.setChecked(false);
			link.run();
			PageChecks.await(() -> !((TableEditor) editor).getViewer().isRefreshing());
			settle();
			page().closeEditor(editor, false);
		} finally {
			drop(database);
		}
	}

	/** Show all catalogs off hides the catalogs other than the connection's. */
	public void checkToggleAllCatalogs() throws Exception {
		TablesView view = tablesView();
		IAction toggle = viewMenu(view, "ToggleAllCatalogsAction").get(0);
		boolean before = DbEditPlugin.getDefault().getPreferenceStore().getBoolean("view_show_all_catalogs");
		int filters = view.getTreeViewer().getFilters().length;
		toggle.run();
		check(view.getTreeViewer().getFilters().length == filters + (before ? 1 : -1), "catalog filter");
		toggle.run();
		check(view.getTreeViewer().getFilters().length == filters, "catalog filter back");
	}

	/** The filter dialog's "hide disconnected" hides a database that is not connected. */
	public void checkFilterHidesDisconnected() throws Exception {
		Database database = CoreChecks.connect("filtered");
		database.disconnect();
		try {
			TablesView view = tablesView();
			IAction filter = viewMenu(view, "FilterAction").get(0);
			answer(FilterDialog.class, true, IDialogConstants.OK_LABEL);
			filter.run();
			check(view.getTreeViewer().testFindItem(database) == null, "disconnected database shown");
			answer(FilterDialog.class, false, IDialogConstants.OK_LABEL);
			filter.run();
			check(view.getTreeViewer().testFindItem(database) != null, "database hidden");
		} finally {
			drop(database);
		}
	}

	/**
	 * The Tables view drags the selected elements, and as text the queries of persisted query tables:
	 * a table without query gives no text.
	 */
	public void checkDragSourceData() throws Exception {
		Database database = CoreChecks.connect("drag", "create table g (id int)");
		try {
			ITable table = table(database, "G");
			DragSource source = (DragSource) select(table).getTreeViewer().getControl().getData(DND.DRAG_SOURCE_KEY);
			check(dragData(source, TextTransfer.getInstance()) == null, "text of a table");
			check(Arrays.equals((Object[]) dragData(source, DbElementTransfer.getInstance()), new Object[] {table}), "elements");
			// a persisted query is a table with its query under 257
			table.setUserData(257, "select id from g", false);
			check("select id from g\n".equals(dragData(source, TextTransfer.getInstance())), "text");
			check(dragData(source, DbElementTransfer.getInstance()) instanceof IDbElement[], "query elements");
		} finally {
			drop(database);
		}
	}

	/** The data the drag source gives for the type, or null when it gives none. */
	private static Object dragData(DragSource source, Transfer type) throws Exception {
		Event event = dndEvent();
		event.widget = source;
		event.doit = true;
		Field dataType = event.getClass().getDeclaredField("dataType");
		dataType.setAccessible(true);
		dataType.set(event, type.getSupportedTypes()[0]);
		DragSourceEvent dragEvent = (DragSourceEvent) DragSourceEvent.class.getConstructors()[0].newInstance(event);
		source.getDragListeners()[0].dragSetData(dragEvent);
		return dragEvent.doit ? dragEvent.data : null;
	}

	/** A new event of SWT's drag and drop, whose class is not public. */
	static Event dndEvent() throws Exception {
		Constructor<?> constructor = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
		constructor.setAccessible(true);
		return (Event) constructor.newInstance();
	}

	/** Tables put on the clipboard as database elements come back as the same tables. */
	public void checkTransferRoundTrip() throws Exception {
		Database database = CoreChecks.connect("transfer", "create table r (id int)");
		Clipboard clipboard = new Clipboard(Display.getCurrent());
		try {
			IDbElement[] tables = {table(database, "R")};
			clipboard.setContents(new Object[] {tables}, new Transfer[] {DbElementTransfer.getInstance()});
			check(Arrays.equals((Object[]) clipboard.getContents(DbElementTransfer.getInstance()), tables), "round trip");
		} finally {
			clipboard.dispose();
			drop(database);
		}
	}

	/** The Properties view lists a selected column's name and type. */
	public void checkPropertiesView() throws Exception {
		Database database = CoreChecks.connect("propsview", "create table p (id int, n varchar(7))");
		try {
			PageBookView sheet = (PageBookView) page().showView(IPageLayout.ID_PROP_SHEET);
			select(table(database, "P").getColumn("N"));
			Tree tree = WizardChecks.find(sheet.getCurrentPage().getControl(), Tree.class, 0);
			PageChecks.await(() -> PageChecks.texts(tree.getItems()).contains("N") && PageChecks.texts(tree.getItems()).toString().contains("7"));
		} finally {
			drop(database);
		}
	}

	/** By type puts tables before views, by name sorts them together. */
	public void checkSort() throws Exception {
		Database database = CoreChecks.connect("sort", "create table z_t (id int)", "create view a_v as select * from z_t");
		try {
			ITable view = table(database, "A_V");
			TablesView tables = select(view);
			List<IAction> sorts = viewMenu(tables, "SortAction");
			sorts.get(1).run();
			select(view);
			check(children(tables, view.getContainer()).equals(List.of("Z_T", "A_V")), children(tables, view.getContainer()));
			sorts.get(0).run();
			select(view);
			check(children(tables, view.getContainer()).equals(List.of("A_V", "Z_T")), children(tables, view.getContainer()));
		} finally {
			drop(database);
		}
	}

	private static List<String> children(TablesView view, Object element) {
		return Arrays.stream(((TreeItem) view.getTreeViewer().testFindItem(element)).getItems()).map(TreeItem::getText).toList();
	}

	/** Show extras adds the row count to the table's label. */
	public void checkShowRowCount() throws Exception {
		Database database = CoreChecks.connect("extras", "create table c (id int)", "insert into c values (1), (2)");
		try {
			ITable table = table(database, "C");
			run("ShowExtras", table);
			TreeViewer viewer = tablesView().getTreeViewer();
			PageChecks.await(() -> ((TreeItem) viewer.testFindItem(table)).getText().equals("C  (2)"));
		} finally {
			drop(database);
		}
	}

	/** Column types on shows a column's type after its name. */
	public void checkColumnTypes() throws Exception {
		Database database = CoreChecks.connect("types", "create table c (n varchar(3))");
		try {
			IColumn column = table(database, "C").getColumn("N");
			TablesView view = select(column);
			IAction toggle = viewMenu(view, "ToggleDetailsAction").get(0);
			TreeItem item = (TreeItem) view.getTreeViewer().testFindItem(column);
			boolean shown = !item.getText().equals("N");
			toggle.setChecked(!toggle.isChecked());
			toggle.run();
			PageChecks.await(() -> shown == item.getText().equals("N"));
			toggle.setChecked(!toggle.isChecked());
			toggle.run();
			PageChecks.await(() -> shown != item.getText().equals("N"));
		} finally {
			drop(database);
		}
	}

	/** Copy puts the selected element's name on the clipboard. */
	public void checkCopy() throws Exception {
		Database database = CoreChecks.connect("copy", "create table a (id int)");
		try {
			TablesView view = select(table(database, "A"));
			view.getViewSite().getActionBars().getGlobalActionHandler(ActionFactory.COPY.getId()).run();
			check(clipboard().equals("A"), clipboard());
		} finally {
			drop(database);
		}
	}

	/** The view menu opens the SQL Log. */
	public void checkShowView() throws Exception {
		TablesView view = tablesView();
		page().hideView(page().findView(LogView.VIEW_ID));
		viewMenu(view, "ShowViewAction").get(1).run();
		check(page().findView(LogView.VIEW_ID) != null, "no SQL Log");
	}

	/**
	 * With the details pane on, a session's statements show beside it and copy to the clipboard;
	 * Find goes on from the selected statement.
	 */
	public void checkLogViewDetailsCopy() throws Exception {
		CoreChecks.drop(CoreChecks.connect("details", "create table dt (id int)", "create table dt_found (id int)"));
		LogView view = (LogView) page().showView(LogView.VIEW_ID);
		TableViewer viewer = logViewer(view);
		IAction toggle = action(view.getViewSite().getActionBars().getToolBarManager().getItems(), "TogglePaneAction");
		toggle.setChecked(true);
		toggle.run();
		viewer.setSelection(new StructuredSelection(entry(viewer, "details (")));
		Tree tree = WizardChecks.find(viewer.getControl().getParent(), Tree.class, 0);
		PageChecks.await(() -> PageChecks.texts(tree.getItems()).contains("create table dt (id int);"));
		tree.setSelection(tree.getItem(0));
		tree.notifyListeners(SWT.Selection, new Event());
		view.getViewSite().getActionBars().getGlobalActionHandler(ActionFactory.COPY.getId()).run();
		check(clipboard().contains("create table dt (id int);"), clipboard());
		int row = viewer.getTable().getSelectionIndex();
		int found = ((IFindReplaceTarget) view.getAdapter(IFindReplaceTarget.class)).findAndSelect(row, "dt_found", true, false, false);
		check(found == row, found);
		toggle.setChecked(false);
		toggle.run();
	}

	/** Find in the SQL Log selects the first session with a statement holding the text. */
	public void checkLogViewFind() throws Exception {
		CoreChecks.drop(CoreChecks.connect("found", "create table needle_t (id int)"));
		LogView view = (LogView) page().showView(LogView.VIEW_ID);
		int row = ((IFindReplaceTarget) view.getAdapter(IFindReplaceTarget.class)).findAndSelect(-1, "NEEDLE_T", true, false, false);
		check(row >= 0 && logViewer(view).getStructuredSelection().getFirstElement().equals(entry(logViewer(view), "found (")), row);
	}

	/** Clicking the name column sorts the sessions by name. */
	public void checkLogViewSort() throws Exception {
		TableViewer viewer = logViewer((LogView) page().showView(LogView.VIEW_ID));
		viewer.getTable().getColumn(0).notifyListeners(SWT.Selection, new Event());
		PageChecks.await(() -> {
			List<String> names = Arrays.stream(viewer.getTable().getItems()).map(item -> item.getText(0)).toList();
			return names.size() > 1 && names.stream().sorted().toList().equals(names);
		});
	}

	/** Show In with a table's qualified name as text selects that table (here one the tree has read). */
	public void checkShowInByName() throws Exception {
		Database database = CoreChecks.connect("showin", "create table s (id int)");
		try {
			ITable table = table(database, "S");
			String name = table.getCompleteName(true);
			TablesView view = select(table);
			view.getTreeViewer().setSelection(StructuredSelection.EMPTY);
			check(((IShowInTarget) view.getAdapter(IShowInTarget.class)).show(new ShowInContext(null,
					new TextSelection(new Document(name), 0, name.length()))), "not found");
			PageChecks.await(() -> table.equals(view.getSelection().getFirstElement()));
		} finally {
			drop(database);
		}
	}

	/** With "delete empty" on, a session without statements leaves neither a list entry nor a file. */
	public void checkLogViewDeletesEmpty() throws Exception {
		LogView view = (LogView) page().showView(LogView.VIEW_ID);
		check(action(view.getViewSite().getActionBars().getToolBarManager().getItems(), "DeleteEmptyAction").isChecked(), "off");
		File folder = new File(DbEditCore.getDefault().getStateLocation().toFile(), ".log");
		int files = folder.list().length;
		CoreChecks.drop(CoreChecks.connect("emptylog"));
		TableViewer viewer = logViewer(view);
		PageChecks.await(() -> entry(viewer, "emptylog (") == null);
		check(folder.list().length == files, "empty log kept");
	}
}
