package dbedit.tests;

import dbedit.internal.core.Database;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.views.TablesView;

import org.eclipse.ui.actions.ActionFactory;

/**
 * Database tabs and frame navigation of the Tables view; after them the view restores its frames for a
 * while, so they run last.
 */
public class ViewFrameChecks {

	/** Go into shows the schema as the tree's root; back returns to the database. */
	public void checkGoIntoAndBack() throws Exception {
		Database database = CoreChecks.connect("gointo", "create table a (id int)");
		try {
			Object schema = CoreChecks.table(database, "A").getContainer();
			TablesView view = ViewChecks.select(schema);
			Object input = view.getTreeViewer().getInput();
			ViewChecks.run("GoIntoAction", schema);
			CoreChecks.check(schema.equals(view.getTreeViewer().getInput()), view.getTreeViewer().getInput());
			view.getViewSite().getActionBars().getGlobalActionHandler(ActionFactory.BACK.getId()).run();
			CoreChecks.check(input.equals(view.getTreeViewer().getInput()), view.getTreeViewer().getInput());
		} finally {
			ViewChecks.drop(database);
		}
	}

	/** Connecting adds the database's tab, whose tree the view then shows; disconnecting removes it. */
	public void checkShortcutTabs() throws Exception {
		DbEditPlugin.getDefault().getPreferenceStore().setValue("shortcut_row", true);
		TablesView view = ViewChecks.tablesView();
		Database database = CoreChecks.connect("tab");
		try {
			CoreChecks.check(view.hasShortCut(database) && database.equals(view.getTreeViewer().getInput()), "no tab");
		} finally {
			ViewChecks.drop(database);
		}
		CoreChecks.check(!view.hasShortCut(database) && !database.equals(view.getTreeViewer().getInput()), "tab left");
	}
}
