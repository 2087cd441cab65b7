/*
 * Opens database connections from a toolbar pulldown: its menu lists up to nine recently opened
 * connections, and the button itself opens a configuration dialog. run picks a database, then
 * internalOpenConnection runs a progress operation. For each database that operation gets a
 * password from the Eclipse secure storage or a PasswordDialog, then starts an Opener thread that
 * connects while the calling thread waits in doWait. Each successful connection moves its name to
 * the front of a history list, which is cached per workbench window in a static map and written as
 * XML to the plugin's state location.
 */
package dbedit.ui.internal;

import dbedit.core.DataException;
import dbedit.core.DbEditCore;
import dbedit.core.IConfiguration;
import dbedit.core.IDatabase;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.Images;
import dbedit.ui.views.TablesView;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.equinox.security.storage.EncodingUtils;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.PlatformUI;

public class ConfigureConnectionsAction extends Action implements IWorkbenchWindowPulldownDelegate {

	/**
	 * Prompts for the password of one configuration and shows its user read-only. value and
	 * savePassword are set only by okPressed, so after cancel getValue stays null.
	 */
	private static class PasswordDialog extends Dialog {
		
		private IConfiguration configuration;
		private String value;
		private boolean savePassword;
		private Text txtPwd;
		private Button btnSave;

		public PasswordDialog(Shell parentShell, IConfiguration configuration) {
			super(parentShell);
			this.configuration= configuration;
		}
		
		protected void configureShell(Shell newShell) {
			newShell.setText(SharedMessages.getString("ConfigureConnectionsAction.password_title")); //$NON-NLS-1$
			super.configureShell(newShell);
		}

		private Label createLabel(Composite parent, String text, int span) {
			Label label= new Label(parent, SWT.WRAP | SWT.LEFT);
			label.setText(text);
			GridData data= new GridData();
			data.horizontalSpan= span;
			label.setLayoutData(data);
			return label;
		}
		
		protected Control createDialogArea(Composite parent) {
			Composite composite= (Composite) super.createDialogArea(parent);
			GridLayout layout= (GridLayout) composite.getLayout();
			layout.marginWidth= 10;
			layout.marginHeight= 10;
			layout.numColumns= 2;
			layout.makeColumnsEqualWidth= false;
			Composite group= new Composite(composite, SWT.NONE);
			GridData data= new GridData(GridData.FILL_HORIZONTAL);
			data.horizontalSpan= 2;
			data.widthHint= convertWidthInCharsToPixels(50);
			data.heightHint= convertHeightInCharsToPixels(3);
			group.setLayoutData(data);
			group.setLayout(new FillLayout());
			Label label= new Label(group, SWT.WRAP);
			label.setText(SharedMessages.getFormattedString("ConfigureConnectionsAction.connection_msg", new Object[] {configuration.getName()})); //$NON-NLS-1$
			createLabel(composite, SharedMessages.getString("ConfigureConnectionsAction.user_label"), 1); //$NON-NLS-1$
			Text txtUser= new Text(composite, SWT.BORDER);
			txtUser.setText(configuration.getUser());
			txtUser.setEditable(false);
			txtUser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			createLabel(composite, SharedMessages.getString("ConfigureConnectionsAction.password_label"), 1); //$NON-NLS-1$
			txtPwd= new Text(composite, SWT.BORDER);
			txtPwd.setEchoChar('*');
			// value is null for a newly created dialog, so the field opens empty.
			txtPwd.setText(value != null ? value : ""); //$NON-NLS-1$
			txtPwd.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			txtPwd.setFocus();
			btnSave= new Button(composite, SWT.CHECK);
			btnSave.setText(SharedMessages.getString("ConfigureConnectionsAction.save_label")); //$NON-NLS-1$
			data= new GridData(GridData.HORIZONTAL_ALIGN_END);
			data.horizontalSpan= 2;
			btnSave.setLayoutData(data);
			applyDialogFont(composite);
			PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, "dbedit.ui.passwordDialog"); //$NON-NLS-1$
			return composite;
		}
		
		public boolean savePassword() {
			return savePassword;
		}
		
		public String getValue() {
			return value;
		}
		
		protected void okPressed() {
			// These are read before super.okPressed closes the dialog, which disposes the widgets.
			value= txtPwd.getText();
			savePassword= btnSave.getSelection();
			super.okPressed();
		}
	}
	
	/**
	 * Maps a workbench window, or null when no page is active, to its list of configuration names,
	 * most recent first. getConnectionHistory creates the map on first use.
	 */
	private static Map fConnectionHistories;
	/**
	 * Holds the openers that have started and have not yet finished doWait. dispose interrupts the
	 * threads in this list.
	 */
	private static List fOpeners= new ArrayList();

	private IDatabase favoriteDatabase;
	private String fInitialSelection;
	
	private static final String FILE_HISTORY= ".history"; //$NON-NLS-1$
	private static final String ELEMENT_HISTORY= "history"; //$NON-NLS-1$
	private static final String ELEMENT_ENTRY= "entry"; //$NON-NLS-1$

	public static final String REALM= "dbedit.ui";  //$NON-NLS-1$
	/**
	 * REALM and SCHEME become the last two segments of the secure storage path. Passwords are
	 * stored there under each configuration name.
	 */
	public static final String SCHEME= "Basic";  //$NON-NLS-1$

	/**
	 * Path of the secure storage node that holds the saved passwords of a server URL, realm and
	 * scheme, one key per configuration name.
	 */
	private static String getAuthorizationPath(URL serverUrl, String realm, String authScheme) {
		// encodeSlashes keeps the slashes inside the URL from being read as extra node levels, so
		// the whole URL stays a single node name.
		return EncodingUtils.encodeSlashes(String.valueOf(serverUrl)) + '/' + realm + '/' + authScheme;
	}

	/**
	 * Returns the saved passwords of the URL, realm and scheme from the secure storage, or null
	 * if none were saved.
	 */
	static Map getAuthorizationInfo(URL serverUrl, String realm, String authScheme) {
		ISecurePreferences root= SecurePreferencesFactory.getDefault();
		String path= getAuthorizationPath(serverUrl, realm, authScheme);
		if (!root.nodeExists(path)) {
			return null;
		}
		ISecurePreferences node= root.node(path);
		String[] keys= node.keys();
		Map info= new HashMap();
		for (int i= 0; i < keys.length; i++) {
			try {
				// An entry that can't be read is logged and left out, so the returned map can lack
				// keys that the storage still holds.
				info.put(keys[i], node.get(keys[i], null));
			} catch (StorageException e) {
				DbEditPlugin.logError("Couldn't read Authorization Info", e); //$NON-NLS-1$
			}
		}
		return info;
	}

	/**
	 * Replaces the saved passwords of the URL, realm and scheme in the secure storage by the
	 * entries of the given map. Saved entries that cannot be read are kept.
	 */
	static void addAuthorizationInfo(URL serverUrl, String realm, String authScheme, Map info) throws CoreException {
		ISecurePreferences node= SecurePreferencesFactory.getDefault().node(getAuthorizationPath(serverUrl, realm, authScheme));
		String[] keys= node.keys();
		for (int i= 0; i < keys.length; i++) {
			if (!info.containsKey(keys[i])) {
				try {
					// This read only probes the entry: if it throws, remove is skipped.
					node.get(keys[i], null);
					node.remove(keys[i]);
				} catch (StorageException e) {
					// an unreadable entry stays in the storage
				}
			}
		}
		try {
			for (Iterator it= info.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry= (Map.Entry) it.next();
				// The third argument asks the secure storage to encrypt the value.
				node.put((String) entry.getKey(), (String) entry.getValue(), true);
			}
			// flush writes the changes to the persistent storage.
			node.flush();
		} catch (StorageException | IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, DbEditPlugin.PLUGIN_ID, e.getMessage(), e));
		}
	}

	/**
	 * Removes the saved passwords of the URL, realm and scheme from the secure storage.
	 */
	static void flushAuthorizationInfo(URL serverUrl, String realm, String authScheme) throws CoreException {
		ISecurePreferences root= SecurePreferencesFactory.getDefault();
		root.node(getAuthorizationPath(serverUrl, realm, authScheme)).removeNode();
		try {
			root.flush();
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, DbEditPlugin.PLUGIN_ID, e.getMessage(), e));
		}
	}

	/**
	 * Connects one database on its own thread so the calling thread can watch for cancellation.
	 * run and doWait meet on the database object's monitor, and run notifies that monitor when it
	 * finishes.
	 */
	private static class Opener extends Thread {

		public Opener(IDatabase database, String pwd, IProgressMonitor monitor, boolean reconnect) {
			// The static counter only numbers the thread names, e.g. "Database Opener-1",
			// "Database Opener-2".
			super(new StringBuffer("Database Opener-").append(++fOpenerCount).toString());
			fDatabase= database;
			fPwd= pwd;
			fMonitor= monitor;
			fReconnect= reconnect;
		}
		
		/**
		 * Blocks the calling thread until the database is connected, run has finished its attempts
		 * (tryAgain false), the monitor is cancelled or this thread is interrupted. It wakes at
		 * least once a second to check. fCanceled then records whether the user cancelled, and run
		 * reads it after connecting.
		 */
		public void doWait() {
			while (!fMonitor.isCanceled()) {
				try {
					synchronized (fDatabase) {
						fDatabase.wait(1000);
						if ((fDatabase.isConnected() || !tryAgain)) {
							fOpeners.remove(this);
							break;
						}
					}
				} catch (InterruptedException e) {
					fOpeners.remove(this);
					break;
				}
			}
			fOpeners.remove(this);
			fCanceled= fMonitor.isCanceled();
		}
		
		public synchronized void start() {
			// The opener is registered before it starts, so dispose can interrupt it as soon as it
			// runs.
			fOpeners.add(this);
			super.start();
		}
		
		public void run() {
			tryAgain= true;
			// With fRetryCount at 1, the task has 3 units and the loop below makes one attempt.
			fMonitor.beginTask(fDatabase.getName(), 2 + fRetryCount);
			for (int i= 0; i < fRetryCount; i++) {
				fMonitor.subTask(SharedMessages.getFormattedString("ConfigureConnectionsAction.attempt_msg", new Object[] {new Integer(i + 1)})); //$NON-NLS-1$
				try {
					if (fReconnect) {
						fDatabase.reconnect(fPwd);
					} else {
						fDatabase.connect(fPwd);
					}
					// If the user cancelled while connect was blocking, doWait has already
					// returned and set fCanceled. The late connection is then closed again instead
					// of refreshed.
					if (fCanceled) {
						fDatabase.disconnect();
					} else {
						fDatabase.refresh();
					}
					break;
				} catch (DataException e) {
					// The failure is kept for the caller, which reports it through
					// DbEditPlugin.handleError.
					fException= e;
				}
				try {
					// This pause comes before the next attempt. An interrupt from dispose ends the
					// loop at once.
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					break;
				}
			}
			// tryAgain is cleared before notify, so doWait, woken below, stops waiting even when
			// the connection failed.
			tryAgain= false;
			if (!fMonitor.isCanceled()) {
				fMonitor.done();
			}
			synchronized (fDatabase) {	
				// Wakes doWait early instead of letting it sit out the rest of its one-second
				// wait.
				fDatabase.notify();
			}
		}
		
		public Throwable getException() {
			return fException;
		}
		
		private IDatabase fDatabase;
		private String fPwd;
		private IProgressMonitor fMonitor;
		private boolean fReconnect;
		private Throwable fException;
		/**
		 * tryAgain is true while run is still attempting. doWait reads it under the database lock.
		 */
		private boolean tryAgain;

		private static int fOpenerCount;
		
		/**
		 * doWait writes this on the calling thread and run reads it on this thread, hence
		 * volatile.
		 */
		volatile boolean fCanceled;

		private static final int fRetryCount= 1;
	}

	public ConfigureConnectionsAction() {
		super(SharedMessages.getString("view.open_connection")); //$NON-NLS-1$
		setToolTipText(SharedMessages.getString("view.open_connection")); //$NON-NLS-1$
		setImageDescriptor(Images.getImageDescriptor("icons/full/ctool16/newconnection_wiz.gif")); //$NON-NLS-1$
		// Each menu entry's label is "&N name", with N from 1 to 9, and the name is recovered with
		// substring(3).
		setMenuCreator(new IMenuCreator() {

			private Menu fMenu;
			
			class EntryAction extends Action {

				public EntryAction(String text) {
					super(text);
				}

				public void run() {
					Event event= new Event();
					// substring(3) drops the "&N " prefix, e.g. "&2 sales" gives "sales". Passing
					// the database in event.data makes run skip the dialog.
					event.data= DbEditCore.getDataspace().getRoot().getDatabase(getText().substring(3));
					ConfigureConnectionsAction.this.runWithEvent(event);
				}
			}
			
			public void dispose() {
				if (fMenu != null) {
					fMenu.dispose();
					fMenu= null;
				}
			}
			
			public Menu getMenu(Control parent) {
				List history= getConnectionHistory();
				if (mustBeUpdated(history)) {
					// A new Menu is created only when the history no longer matches the current
					// menu. Otherwise the cached menu is returned.
					fillMenu(new Menu(parent), history);
				}
				return fMenu;
			}

			public Menu getMenu(Menu parent) {
				List history= getConnectionHistory();
				if (mustBeUpdated(history)) {
					fillMenu(new Menu(parent), history);
				}
				return fMenu;
			}
			
			private void fillMenu(Menu menu, List history) {
				if (fMenu != null) {
					fMenu.dispose();
				}
				fMenu= menu;
				// At most nine entries are shown, so N is a single digit and the three-character
				// prefix holds. Entries whose configuration has been deleted are removed from the
				// shared history itself, and i-- revisits the index that now holds the next entry.
				for (int i= 0; i < history.size() && i < 9; i++) {
					String entry= (String) history.get(i);
					if (DbEditCore.getConfigManager().getConfiguration(entry) == null) {
						history.remove(i); i--;
					} else {
						String text= new StringBuffer("&").append(i + 1).append(" ").append(entry).toString(); //$NON-NLS-2$ //$NON-NLS-1$
						EntryAction action= new EntryAction(text);
						ActionContributionItem item= new ActionContributionItem(action);
						item.fill(fMenu, -1);
					}
				}
			}
			
			// A rebuild is needed when there is no menu yet, when the item count differs from the
			// history size, when a label differs from its entry, or when an entry's configuration
			// has gone.
			private boolean mustBeUpdated(List history) {
				if (fMenu == null) {
					return true;
				}
				MenuItem[] items= fMenu.getItems();
				int n= history.size();
				if (n != items.length) {
					return true;
				}
				for (int i= 0; i < n; i++) {
					String entry= (String) history.get(i);
					if (!entry.equals(items[i].getText().substring(3))) {
						return true;
					}
					if (DbEditCore.getConfigManager().getConfiguration(entry) == null) {
						return true;
					}
				}
				return false;
			}
		});
	}

	public void runWithEvent(Event event) {
		// A menu entry sets this to the chosen database. null means the dialog must ask.
		favoriteDatabase= (IDatabase) event.data;
		run();
	}

	public void run() {
		IWorkbenchWindow window= DbEditPlugin.getActiveWorkbenchWindow();
		if (window == null) {
			return;
		}
		// Without a preset database, a dialog chooses one, and a chosen database that is already
		// connected is reconnected. A database from the menu goes straight to openConnection,
		// which skips it if it is already connected.
		if (favoriteDatabase == null) {
			favoriteDatabase= openDialog(window);
			if (favoriteDatabase == null) {
				return;
			}
			if (favoriteDatabase.isConnected()) {
				reopenConnection(new IDatabase[] {favoriteDatabase});
				return;
			}
		}
		openConnection(new IDatabase[] {favoriteDatabase});
	}	
	
	protected IDatabase openDialog(IWorkbenchWindow window) {
		List history= getConnectionHistory();
		// The dialog preselects setSelection's value if there is one, otherwise the most recently
		// opened connection, otherwise nothing.
		ConnectionConfigDialog dlg= new ConnectionConfigDialog(window.getShell(), fInitialSelection != null ? fInitialSelection : history.size() > 0 ? (String) history.get(0) : null);
		return dlg.open() == Dialog.OK ? dlg.getSelectedFavorite() : null;
	}
	
	private static void internalOpenConnection(final IDatabase[] databases, final boolean reconnect) {
		final IWorkbenchPage page= DbEditPlugin.getActivePage();
		final TablesView part= DbEditPlugin.findTablesView();
		final IRunnableWithProgress op= new IRunnableWithProgress() {
			public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				int amount= databases.length;
				// A single database gets an indeterminate bar. Several databases get one unit
				// each, matching the SubProgressMonitor of 1 unit created per database.
				if (amount == 1) {
					amount= IProgressMonitor.UNKNOWN;
				}
				monitor.beginTask(SharedMessages.getString("ConfigureConnectionsAction.opening"), amount); //$NON-NLS-1$
				internalOpenConnection(part, getShell(), databases, monitor, reconnect);
				monitor.done();
			}
		};
		Shell shell= getShell();
		// Without a shell or page, the work runs on the current thread with no progress UI, and
		// errors are only logged.
		if (shell == null || page == null) {
			try {
				op.run(new NullProgressMonitor());
			} catch (Exception e) {
				DbEditPlugin.logError("Unexpected Error", e); //$NON-NLS-1$
			}
		} else {
			shell.getDisplay().syncExec(new Runnable() {
				public void run() {
				try {
						// fork true runs op off the UI thread, so the dialogs it needs are posted
						// back with syncExec. cancelable true lets the user cancel, which
						// Opener.doWait notices. syncExec makes the caller wait until the whole
						// operation is done.
						page.getWorkbenchWindow().run(true, true, op);
					}
					catch (Exception e) { // $JL-EXC$
						DbEditPlugin.logError("Unexpected Error", e); //$NON-NLS-1$
					}
				}	
			});
		}
	}
	
	private static void internalOpenConnection(TablesView part, Shell shell, IDatabase[] databases, final IProgressMonitor monitor, boolean reconnect) {
		List history= getConnectionHistory();
		// A one-element array lets the Runnable below, which can capture only final variables,
		// read a flag the loop sets.
		final boolean[] canceled= new boolean[1];
		for (int i= 0; i < databases.length && !monitor.isCanceled(); i++) {
			IDatabase database= databases[i];
			// Null entries are skipped. A database that is already connected is handled only when
			// reconnecting.
			if (database != null && (reconnect || !database.isConnected())) {				
				monitor.subTask(databases[i].getName());
				String pwd= checkPassword(database, shell);
				// A null password means the prompt was cancelled or no shell was available, and
				// the database is skipped.
				if (pwd != null) {
					SubProgressMonitor subMonitor= new SubProgressMonitor(monitor, 1, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK);
					Opener opener= new Opener(database, pwd, subMonitor, reconnect);
					opener.start();
					// Blocks this thread until the opener finishes or the user cancels.
					opener.doWait();
					if (opener.fCanceled) {
						canceled[0]= true;
					} else if (opener.getException() != null) {
						DbEditPlugin.handleError(shell, SharedMessages.getString("connect_failure"), opener.getException()); //$NON-NLS-1$
					} else {
						String name= database.getName();
						// remove followed by add(0) keeps each name once, e.g. [a, b, c] becomes
						// [c, a, b] after opening c. The whole list is then written to the file.
						history.remove(name);
						history.add(0, name);
						saveHistory(history);
					}
				}
			}
		}
		// After the loop, the cancel state is handed back to the monitor on the UI thread.
		if (shell != null && part != null && !reconnect) {
			shell.getDisplay().asyncExec(new Runnable() {
				public void run() {
					monitor.setCanceled(canceled[0]);
				}
			});
		}
	}
	
	private static String checkPassword(IDatabase database, Shell shell) {
		// Saved passwords are looked up by configuration name under the plugin URL, REALM and
		// SCHEME.
		Map auth= getAuthorizationInfo(DbEditPlugin.URL, REALM, SCHEME);
		String pwd= auth != null ? (String) auth.get(database.getConfiguration().getName()) : null;
		if (pwd == null && shell != null) {
			final PasswordDialog dialog= new PasswordDialog(shell, database.getConfiguration());
			final int[] ret= new int[1];
			// The prompt is opened through syncExec because this method runs on the forked
			// operation thread. The dialog's return code comes back through the one-element array.
			shell.getDisplay().syncExec(new Runnable() {
				public void run() {
					ret[0]= dialog.open();
				}
			});
			if (ret[0] == Dialog.OK) {
				pwd= dialog.getValue();
				if (dialog.savePassword()) {
					if (auth == null) {
						auth= new HashMap();
					}
					// The whole map, with the new password added, is written back, because
					// addAuthorizationInfo removes any saved name that is not in the map.
					auth.put(database.getConfiguration().getName(), pwd);
					try {
						addAuthorizationInfo(DbEditPlugin.URL, REALM, SCHEME, auth);
					} catch (CoreException e) {
						DbEditPlugin.logError("Couldn't write Authorization Info", e); //$NON-NLS-1$
					}
				}
			} else {
				// Cancel gives null, so the caller skips this database.
				pwd= null;
			}
		}
		return pwd;
	}
	
	public static void reopenConnection(final IDatabase[] databases) {
		internalOpenConnection(databases, true);
	}	
	
	public static void openConnection(final IDatabase[] databases) {
		internalOpenConnection(databases, false);
	}

	private static Shell getShell() {
		return DbEditPlugin.getActiveWorkbenchShell();
	}

	/**
	 * Reads the .history XML from the plugin state location, one entry element per name. A missing
	 * file gives an empty list without logging. Other errors are logged, and the method returns
	 * whatever was read so far.
	 */
	private static List loadHistory() {
		List history= new ArrayList();
		try {
			FileReader reader= new FileReader(DbEditPlugin.getDefault().getStateLocation().append(FILE_HISTORY).toFile());
			try {
				XMLMemento memento= XMLMemento.createReadRoot(reader);
				IMemento[] children= memento.getChildren(ELEMENT_ENTRY);
				for (int i= 0; i < children.length; i++) {
					history.add(children[i].getTextData());
				}
			} finally {
				reader.close();
			}
		} catch (FileNotFoundException e) {
			// nothing to do
		} catch (Exception e) {
			DbEditPlugin.logError("Unable to load history", e); //$NON-NLS-1$
		}
		return history;
	}
	
	private static void saveHistory(List history) {
		// Rewrites the whole file from the list. Every window's history is read from and written
		// to this one file.
		XMLMemento memento= XMLMemento.createWriteRoot(ELEMENT_HISTORY);
		Iterator it= history.iterator();
		while (it.hasNext()) {
			IMemento child= memento.createChild(ELEMENT_ENTRY);
			child.putTextData((String) it.next());
		}
		try {
			FileWriter writer= new FileWriter(DbEditPlugin.getDefault().getStateLocation().append(FILE_HISTORY).toFile());
			try {
				memento.save(writer);
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			DbEditPlugin.logError("Unable to save history", e); //$NON-NLS-1$
		}
	}

	public Menu getMenu(Control parent) {
		return getMenuCreator().getMenu(parent);
	}

	public void dispose() {
		// There is nothing to release if no history was ever requested.
		if (fConnectionHistories == null) {
			return;
		}
		IWorkbenchPage page= DbEditPlugin.getActivePage();
		// Only the active window's cached history is dropped, or all of them if no page is active.
		// The next getConnectionHistory call reloads from the file.
		if (page == null) {
			fConnectionHistories.clear();
		} else {
			IWorkbenchWindow window= page.getWorkbenchWindow();
			fConnectionHistories.remove(window);
		}
		// Interrupting an opener ends its pause between attempts.
		for (int i= 0; i < fOpeners.size(); i++) {
			((Thread) fOpeners.get(i)).interrupt();
		}
	}

	public void init(IWorkbenchWindow window) {
		// nothing to do
	}

	public void run(IAction action) {
		// A toolbar click clears the menu choice and the preset selection, so the dialog opens
		// with its default preselection.
		favoriteDatabase= null;
		fInitialSelection= null;
		run();
	}
	
	/**
	 * Makes the next run show the dialog with this name preselected.
	 */
	public void setSelection(String selection) {
		fInitialSelection= selection;
		favoriteDatabase= null;
	}

	public void selectionChanged(IAction action, ISelection selection) {
		// nothing to do
	}

	/**
	 * Builds the per-window cache on demand. A window's list is loaded from the file once and then
	 * shared, so edits made by fillMenu and internalOpenConnection show up in every later call for
	 * that window.
	 */
	static List getConnectionHistory() {
		if (fConnectionHistories == null) {
			fConnectionHistories= new HashMap();
		}
		IWorkbenchPage page= DbEditPlugin.getActivePage();
		IWorkbenchWindow window= null;
		if (page != null) {
			window= page.getWorkbenchWindow();
		}
		// With no active page the key is null, which HashMap accepts, so all such calls share one
		// list.
		List history= (List) fConnectionHistories.get(window);
		if (history == null) {
			history= loadHistory();
			fConnectionHistories.put(window, history);
		}
		return history;
	}
}
