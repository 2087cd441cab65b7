/*
 * Builds the connection actions for a tables view and puts them into a connection submenu of its
 * context menu. The constructor binds each action to the view's tree viewer, shell or site. Two of
 * them are inline classes: configure passes the selected element's connection name to a
 * ConfigureConnectionsAction delegate, and add-bookmark adds a shortcut for the selected database
 * to the view. fillContextMenu refreshes the connect, close and reconnect actions and adds only
 * those that are enabled. The commit, rollback and auto-commit actions are considered only while
 * close is enabled, after updateActionBars has set them from the selected database's auto-commit
 * mode.
 */
package dbedit.ui.actions;

import dbedit.core.DataException;
import dbedit.core.IDatabase;
import dbedit.core.IDbElement;
import dbedit.ui.DbEditPreferencePage;
import dbedit.ui.internal.ConfigureConnectionsAction;
import dbedit.ui.internal.SharedMessages;
import dbedit.ui.views.TablesView;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.ActionGroup;
import org.eclipse.ui.actions.SelectionProviderAction;
import org.eclipse.ui.PlatformUI;

/**
 * Action group to open, configure and close a database connection.
 */
public class ConnectionActionGroup extends ActionGroup {

	/** connect to database selected. */
	private OpenConnectionAction fConnectAction;

	/** close connection to database selected. */
	private CloseConnectionAction fCloseAction;

	/** reconnect database connections. */
	private ReconnectAction fReconnectAction;

	/**
	 * Reference to a ConfigureConnectionsAction
	 */
    ConfigureConnectionsAction fConfigureDelegate;

	/**
	 * Runs the configure delegate for the connection of the first selected element; it is always
	 * added to the submenu.
	 */
	private SelectionProviderAction fConfigureAction;
	/**
	 * Besides adding shortcuts, it is used in fillContextMenu just for its getDatabaseFromElement
	 * lookup.
	 */
	private DbElementSelectionAction fAddBookmarkAction;
	
	/**
	 * Action that commits all changes to a database. 
	 */
	private CommitAction fCommitAction;
	
	/**
	 * Action that performs a rollback. 
	 */
	private RollbackAction fRollbackAction;
	
	/**
	 * Action that toggles the auto commit mode of a connnection. 
	 */
	private AutoCommitAction fAutoCommitAction;


	/**
	 * view part the actions belong to.
	 */
	TablesView fPart;
    /**
     * Static cache of the IDatabase Class object, loaded by name on the first configure run and
     * shared by every instance.
     */
    static Class databaseClass;


	/**
	 * The part must already have a site and a tree viewer, because every action is bound to them
	 * here.
	 */
	public ConnectionActionGroup(TablesView part) {
		fPart = part;

		fConnectAction= new OpenConnectionAction(part.getTreeViewer());
		fCloseAction= new CloseConnectionAction(part.getSite().getShell(), part.getTreeViewer());
		fReconnectAction= new ReconnectAction(part.getSite());
		fCommitAction= new CommitAction(part.getTreeViewer(), part.getSite().getShell());
		fRollbackAction= new RollbackAction(part.getTreeViewer(), part.getSite().getShell());
		fAutoCommitAction= new AutoCommitAction(part.getTreeViewer(), part.getSite().getShell());

		fConfigureDelegate = new ConfigureConnectionsAction();
		fConfigureAction= new SelectionProviderAction(part.getTreeViewer(), SharedMessages.getString("configure_action_text")) { //$NON-NLS-1$
		
			public void run() {
				// Only the first selected element counts; if there is none, or it is not an
				// IDbElement, or it has no database adapter, name stays null and the delegate gets
				// a null selection.
				Object element= getStructuredSelection().getFirstElement();
				String name= null;
				if (element instanceof IDbElement) {
					// cast is safe
					IDbElement dbElement= (IDbElement)element;

					// Loads the class on first use and caches it; a missing class is rethrown as
					// the unchecked NoClassDefFoundError.
					Class adapterClass= databaseClass;
					if (adapterClass == null) {
						try {
							adapterClass= Class.forName("dbedit.core.IDatabase");
						} catch (ClassNotFoundException ex) {
							throw new NoClassDefFoundError(ex.getMessage());
						}
						databaseClass= adapterClass;						
					}				
					IDatabase database= (IDatabase)dbElement.getAdapter(adapterClass);
					if (database != null) {
						name= database.getConfiguration().getName();
					}
				}
				// The name must be set before run so that the delegate works on the selected
				// connection.
				fConfigureDelegate.setSelection(name);
				fConfigureDelegate.run();
			}
	
		};

		PlatformUI.getWorkbench().getHelpSystem().setHelp(fConfigureAction, "dbedit.ui.configureConnections"); //$NON-NLS-1$

		fAddBookmarkAction= new DbElementSelectionAction(fPart.getTreeViewer(), SharedMessages.getString("add_bookmark_text")) { //$NON-NLS-1$
			public void run() {
				// Yields null when the first element is not adaptable; the value is passed to
				// addShortCut unchecked.
				IDatabase database= getDatabaseFromElement(getStructuredSelection().getFirstElement());
				fPart.addShortCut(database, false);
			}
		};

		PlatformUI.getWorkbench().getHelpSystem().setHelp(fAddBookmarkAction, "dbedit.ui.addBookmark"); //$NON-NLS-1$
	}

	/**
	 * Updates the actions enable state
	 */
	public void updateActionBars() {
		// Returns true only when all four actions were set from a live connection; otherwise the
		// lines below disable all of them and clear the check mark.
		if (internalUpdateActionBars())
			return;

		fAutoCommitAction.setEnabled(false);
		fAutoCommitAction.setChecked(false);
		fCommitAction.setEnabled(false);
		fRollbackAction.setEnabled(false);
	}

	private boolean internalUpdateActionBars() {
		// Exactly one element must be selected, so an empty or multiple selection disables the
		// transaction actions.
		if (fAutoCommitAction.getStructuredSelection().size() != 1)
			return false;
		
		IDatabase database= fAutoCommitAction.getDatabaseFromElement(
				fAutoCommitAction.getStructuredSelection().getFirstElement());
				
		// A missing or closed connection is not queried for its mode.
		if (database == null || !database.isConnected())
			return false;
		
		try {
			// With auto=true, auto-commit is checked and enabled while commit and rollback are
			// disabled; with auto=false, all three are enabled and the box is unchecked.
			boolean auto= database.getAutoCommit();
			fAutoCommitAction.setChecked(auto);
			fAutoCommitAction.setEnabled(true);
			fCommitAction.setEnabled(!auto);
			fRollbackAction.setEnabled(!auto);
		} catch (DataException e) {
			// If the mode cannot be read, nothing has been set yet, and the caller disables all
			// four.
			return false;
		}
		
		return true;
	}

	/**
	 * Adds the 'connect' and 'disconnect' actions to the given
	 * menu.
	 * @param menu the menu to populate
	 * @param selection the current selection
	 */
	public void fillContextMenu(IMenuManager menu, IStructuredSelection selection) {
		// The database of the first selected element decides whether the bookmark entry is
		// offered.
		IDatabase database= fAddBookmarkAction.getDatabaseFromElement(selection.getFirstElement());
		boolean bookmarkExists= fPart.hasShortCut(database);

		// update all actions
		fConnectAction.update();
		fCloseAction.update();
		fReconnectAction.update();

		// create connection menu
		IMenuManager submenu= new MenuManager(SharedMessages.getString("connection_menu")); //$NON-NLS-1$

		// Connect, close and reconnect appear only when enabled, each after its update() above;
		// configure is always added.
		if (fConnectAction.isEnabled())
			submenu.add(fConnectAction);

		if (fCloseAction.isEnabled())
			submenu.add(fCloseAction);

		if (fReconnectAction.isEnabled())
			submenu.add(fReconnectAction);

		submenu.add(fConfigureAction);
		
		// The bookmark entry needs a non-empty selection, the shortcut-row preference, and no
		// existing shortcut for this database.
		if (!selection.isEmpty() && DbEditPreferencePage.showShortcutRow() && !bookmarkExists)
			submenu.add(fAddBookmarkAction);
		
		// An enabled close action marks an open connection; updateActionBars must run first so
		// that the enabled checks below see current state.
		if (fCloseAction.isEnabled()) {
			updateActionBars();
			
			if (fCommitAction.isEnabled())
				submenu.add(fCommitAction);
			
			if (fRollbackAction.isEnabled())
				submenu.add(fRollbackAction);
			
			if (fAutoCommitAction.isEnabled())
				submenu.add(fAutoCommitAction);
		}

		menu.add((IContributionItem)submenu);
	}

	/**
	 * Delegates call to the open connection action
	 */
	public void runConnect() {
		// Acts on whatever the tree viewer currently has selected.
		fConnectAction.run();
	}

	/**
	 * Releases every action, including the configure delegate, before the superclass.
	 */
	public void dispose() {
		fAddBookmarkAction.dispose();
		fConfigureDelegate.dispose();
		fConnectAction.dispose();
		fCloseAction.dispose();
		fReconnectAction.dispose();
		fCommitAction.dispose();
		fRollbackAction.dispose();
		fAutoCommitAction.dispose();
		fConfigureAction.dispose();
		super.dispose();
	}
}
