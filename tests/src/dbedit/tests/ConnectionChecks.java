/*
 * Each check drives the connection dialog or an action as a user would: widgets are looked up with
 * find by class and index, press is given a button's localized label, and SWT events are sent
 * directly with notifyListeners. Results are then read back from the configuration manager or the
 * dataspace. Each check removes the bookmarks or connections it made, and several do so before the
 * final check so a failing assertion still leaves nothing behind.
 */
package dbedit.tests;

import static dbedit.tests.CoreChecks.check;
import static dbedit.tests.WizardChecks.closeDialogs;
import static dbedit.tests.WizardChecks.find;
import static dbedit.tests.WizardChecks.press;

import dbedit.core.DbEditCore;
import dbedit.core.IConfiguration;
import dbedit.core.IDatabase;
import dbedit.internal.core.Database;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.actions.SelectConnectionAction;
import dbedit.ui.internal.ConnectionConfigDialog;
import dbedit.ui.internal.SharedMessages;
import dbedit.ui.views.InstantSQLView;
import dbedit.ui.views.internal.NewConnectionAction;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

/** Checks of the connection configuration dialog and the connection actions. */
public class ConnectionChecks {

	/**
	 * Path of the H2 driver jar, the property WorkbenchIT passes in JAVA_OPTS; it goes into each
	 * bookmark's classpath.
	 */
	private static final String H2 = System.getProperty("dbedit.tests.h2");

	private static Shell shell() {
		return DbEditPlugin.getActiveWorkbenchShell();
	}

	/** Fills the edited bookmark's name, driver, URL and user, and its path through the in-place editor. */
	private static void fill(Shell shell, String name) {
		// The indexes follow the dialog's layout: Text 0 is the name, Text 1 the URL, Text 2 the
		// user and Table 1 the classpath, so moving a field in the dialog breaks these lookups.
		find(shell, Text.class, 0).setText(name);
		find(shell, Combo.class, 0).setText("org.h2.Driver");
		// DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive between connections; the
		// bookmark name keeps each one distinct.
		find(shell, Text.class, 1).setText("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
		find(shell, Text.class, 2).setText("sa");
		Table path = find(shell, Table.class, 1);
		Event insert = new Event();
		insert.keyCode = SWT.INSERT;
		// Insert comes first so the in-place editor is there for the lookup inside the table;
		// Enter then ends the edit with the jar path.
		path.notifyListeners(SWT.KeyUp, insert);
		Text editor = find(path, Text.class, 0);
		editor.setText(H2);
		Event enter = new Event();
		enter.character = SWT.CR;
		editor.notifyListeners(SWT.KeyUp, enter);
	}

	/** Opens the dialog and presses New. */
	private static ConnectionConfigDialog openNew() {
		ConnectionConfigDialog dialog = new ConnectionConfigDialog(shell());
		dialog.setBlockOnOpen(false);
		dialog.open();
		press(dialog.getShell(), SharedMessages.getString("connection.btn.new"));
		return dialog;
	}

	public void checkBookmarkNewApplyDelete() {
		ConnectionConfigDialog dialog = openNew();
		Shell shell = dialog.getShell();
		fill(shell, "bookmark");
		press(shell, SharedMessages.getString("connection.btn.quotes"));
		// Text 5, looked up after Quotes is pressed, is the field whose value comes back as
		// dbedit.core.quoteOverride.
		find(shell, Text.class, 5).setText("\"");
		press(shell, SharedMessages.getString("connection.btn.apply"));
		IConfiguration configuration = DbEditCore.getConfigManager().getConfiguration("bookmark");
		check(configuration != null && H2.equals(configuration.getClasspath()[0])
				&& "\"".equals(configuration.getAdditionalProperty("dbedit.core.quoteOverride")), configuration);
		List<String> items = Arrays.asList(find(shell, Combo.class, 0).getItems());
		check(items.contains("org.h2.Driver"), "drivers found: " + items);
		// The answer is set up before Delete is pressed, so it is ready when the confirmation
		// opens.
		ViewChecks.answer(MessageDialog.class, IDialogConstants.YES_LABEL);
		press(shell, SharedMessages.getString("connection.btn.delete"));
		check(DbEditCore.getConfigManager().getConfiguration("bookmark") == null, "not deleted");
		dialog.close();
	}

	/** Clearing the selection while a bookmark has unsaved edits offers to save them. */
	public void checkBookmarkEditSavedOnDeselect() {
		ConnectionConfigDialog dialog = openNew();
		Shell shell = dialog.getShell();
		fill(shell, "deselected");
		press(shell, SharedMessages.getString("connection.btn.apply"));
		find(shell, Text.class, 2).setText("edited");
		ViewChecks.answer(MessageDialog.class, SharedMessages.getString("yes_label"));
		Table bookmarks = find(shell, Table.class, 0);
		bookmarks.deselectAll();
		// deselectAll sends no event of its own in SWT, so the Selection event is fired by hand.
		bookmarks.notifyListeners(SWT.Selection, new Event());
		dialog.close();
		IConfiguration configuration = DbEditCore.getConfigManager().getConfiguration("deselected");
		// Removed before the check, so a failing check leaves no bookmark behind.
		DbEditCore.getConfigManager().removeConfiguration(configuration);
		check("edited".equals(configuration.getUser()), configuration.getUser());
	}

	public void checkNewConnectionWithSavedPassword() throws Exception {
		NewConnectionAction action = new NewConnectionAction(shell());
		action.run();
		Shell shell = null;
		for (Shell each : Display.getCurrent().getShells()) {
			// The action's run returns nothing, so the dialog shell is found as the one whose data
			// is a ConnectionConfigDialog.
			shell = each.getData() instanceof ConnectionConfigDialog ? each : shell;
		}
		fill(shell, "saved");
		press(shell, SharedMessages.getString("save_password"));
		find(shell, Text.class, 4).setText("");
		Shell watch = new Shell();
		// The check wants this list empty: connecting with the password saved as empty must raise
		// no message.
		List<String> messages = closeDialogs(watch);
		press(shell, SharedMessages.getString("connection.btn.connect"));
		watch.dispose();
		IDatabase database = DbEditCore.getDataspace().getRoot().getDatabase("saved");
		check(database != null && database.isConnected() && messages.isEmpty(), messages);
		CoreChecks.drop((Database) database);
	}

	public void checkUrlTemplatesOffered() {
		ConnectionConfigDialog dialog = openNew();
		Shell shell = dialog.getShell();
		Combo driver = find(shell, Combo.class, 0);
		driver.setText("org.h2.Driver");
		driver.notifyListeners(SWT.Selection, new Event());
		// Choosing the driver opens the URL templates in a child shell of the dialog; a default
		// selection of the first entry fills Text 1.
		org.eclipse.swt.widgets.List urls = find(shell.getShells()[0], org.eclipse.swt.widgets.List.class, 0);
		urls.select(0);
		urls.notifyListeners(SWT.DefaultSelection, new Event());
		String url = find(shell, Text.class, 1).getText();
		dialog.close();
		DbEditCore.getConfigManager().removeConfiguration(DbEditCore.getConfigManager().getConfiguration(
				SharedMessages.getString("New_Bookmark")));
		check(url.equals("jdbc:h2:dbname"), url);
	}

	public void checkSelectConnection() throws Exception {
		Database database = CoreChecks.connect("selected");
		InstantSQLView view = (InstantSQLView) DbEditPlugin.getActivePage().showView(InstantSQLView.VIEW_ID);
		SelectConnectionAction action = new SelectConnectionAction(view);
		Menu menu = action.getMenu(shell());
		// With one connection the action takes it as active, and the menu lists it as "1
		// selected".
		check(action.getActiveDatabase() == database && menu.getItem(0).getText().equals("1 selected"),
				menu.getItem(0).getText());
		action.dispose();
		Database other = CoreChecks.connect("other");
		action = new SelectConnectionAction(view);
		// A second action, with two connections now open, must still start on the database the
		// first one chose.
		check(action.getActiveDatabase() == database, "the saved choice is not taken with two connections");
		action.dispose();
		DbEditPlugin.getActivePage().hideView(view);
		CoreChecks.drop(other);
		CoreChecks.drop(database);
	}

	/** Choosing a connection that a full list of recent connections holds keeps all ten in the list. */
	public void checkSelectConnectionKeepsRecent() throws Exception {
		IDatabase[] databases = new IDatabase[10];
		for (int i = 0; i < databases.length; i++) {
			DbEditCore.getConfigManager().addConfiguration(CoreChecks.configuration("recent" + i));
			databases[i] = DbEditCore.getDataspace().getRoot().getDatabase("recent" + i);
		}
		InstantSQLView view = (InstantSQLView) DbEditPlugin.getActivePage().showView(InstantSQLView.VIEW_ID);
		// The initializer activates the ten databases in order, so recent9 is the latest and the
		// recent list is full.
		SelectConnectionAction action = new SelectConnectionAction(view) {
			{
				for (IDatabase database : databases) {
					setActiveDatabase(database);
				}
			}
		};
		// Item 4 is recent5, as the list runs from the latest: recent9, recent8, recent7, recent6,
		// recent5. Choosing it must move it to the top without dropping any, leaving twelve items,
		// the ten recent ones and two more.
		action.getMenu(shell()).getItem(4).notifyListeners(SWT.Selection, new Event());
		Menu menu = action.getMenu(shell());
		int count = menu.getItemCount();
		String first = menu.getItem(0).getText();
		action.dispose();
		DbEditPlugin.getActivePage().hideView(view);
		for (IDatabase database : databases) {
			DbEditCore.getConfigManager().removeConfiguration(database.getConfiguration());
		}
		check(count == 12 && first.equals("1 recent5"), count + " " + first);
	}
}
