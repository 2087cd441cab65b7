/*
 * Builds every action once in the constructor, hooks the selection-driven ones and a part listener
 * to the tree and workbench page, and removes those hooks again in dispose. The frame navigation
 * (back, forward, go into) exists only after fillActionBars, so each method that uses it first
 * checks for null. fillContextMenu is rebuilt on each showing from the current selection, while
 * the tool bar, view menu and global handlers are set once. The view's double clicks, key releases
 * and shortcut tab changes are passed in here and turned into action runs or frame switches.
 */
package dbedit.ui.views;

import dbedit.core.IColumn;
import dbedit.core.IDatabase;
import dbedit.core.IForeignKeyRef;
import dbedit.core.IIndex;
import dbedit.core.IPrimaryKeyRef;
import dbedit.core.ITable;
import dbedit.ui.actions.ActionChain;
import dbedit.ui.actions.ConnectionActionGroup;
import dbedit.ui.actions.CopyAction;
import dbedit.ui.actions.DeleteAction;
import dbedit.ui.actions.ExtractDDLAction;
import dbedit.ui.actions.MakeOfflineAction;
import dbedit.ui.actions.RefreshFromSourceAction;
import dbedit.ui.editor.table.OpenEditorAction;
import dbedit.ui.internal.ToggleDetailsAction;
import dbedit.ui.views.internal.FilterAction;
import dbedit.ui.views.internal.FilterConfiguration;
import dbedit.ui.views.internal.LinkWithEditorAction;
import dbedit.ui.views.internal.MultiFrameList;
import dbedit.ui.views.internal.NewConnectionAction;
import dbedit.ui.views.internal.SelectAllAction;
import dbedit.ui.views.internal.ShowExtras;
import dbedit.ui.views.internal.ShowViewAction;
import dbedit.ui.views.internal.ToggleAllCatalogsAction;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionGroup;
import org.eclipse.ui.views.framelist.BackAction;
import org.eclipse.ui.views.framelist.ForwardAction;
import org.eclipse.ui.views.framelist.GoIntoAction;

/**
 * Puts the actions of the Tables view into its context menu, tool bar and view menu, and handles
 * the view's double clicks, keys and shortcut tabs.
 */
public class TablesViewActionGroup extends ActionGroup {

	private TablesView fView;
	private FilterConfiguration fFilterConfiguration;
	/**
	 * One clipboard shared by the DDL extraction and copy actions; it is an operating system
	 * resource, so dispose releases it.
	 */
	private Clipboard fClipboard;

	private ConnectionActionGroup fConnectionGroup;
	private NewConnectionAction fNewConnectionAction;
	private RefreshFromSourceAction fRefreshAction;
	private DeleteAction fDeleteAction;
	private ExtractDDLAction fExtractDDLAction;
	private MakeOfflineAction fMakeOfflineAction;
	private CopyAction fCopyAction;
	private SelectAllAction fSelectAllAction;
	/**
	 * Row count, indexes, primary keys and foreign keys, in the order they appear in the Show
	 * submenu of the context menu.
	 */
	private ShowExtras[] fShowExtras;
	private FilterAction fFilterAction;
	private LinkWithEditorAction fLinkAction;
	private ToggleAllCatalogsAction fToggleAllCatalogsAction;
	private ToggleDetailsAction fToggleDetailsAction;
	/**
	 * Open the Instant SQL and Log views; they go into the view menu only.
	 */
	private ShowViewAction[] fShowViewActions;

	/** frame navigation, one frame list per shortcut tab; created with the action bars */
	private MultiFrameList fFrameList;
	/**
	 * Null until fillActionBars runs.
	 */
	private BackAction fBackAction;
	private ForwardAction fForwardAction;
	private GoIntoAction fGoIntoAction;

	/** selects the element of an activated table editor while linking is on */
	private IPartListener fPartListener= new IPartListener() {
		// Only the part's type and the global linking flag are checked; the part itself is not
		// handed to the view.
		public void partActivated(IWorkbenchPart part) {
			if (part instanceof IEditorPart && LinkWithEditorAction.isLinkingEnabled())
				fView.setLinkEnabled(true);
		}
		// A part brought to the top is handled as if it had been activated.
		public void partBroughtToTop(IWorkbenchPart part) {
			partActivated(part);
		}
		// Closing, deactivation and opening need no reaction.
		public void partClosed(IWorkbenchPart part) {
		}
		public void partDeactivated(IWorkbenchPart part) {
		}
		public void partOpened(IWorkbenchPart part) {
		}
	};

	/**
	 * The view must already have its tree viewer and site, since both are read here.
	 */
	public TablesViewActionGroup(TablesView view, FilterConfiguration filterConfiguration) {
		fView= view;
		fFilterConfiguration= filterConfiguration;
		TreeViewer viewer= view.getTreeViewer();
		Shell shell= view.getSite().getShell();
		fClipboard= new Clipboard(shell.getDisplay());

		fConnectionGroup= new ConnectionActionGroup(view);
		fNewConnectionAction= new NewConnectionAction(shell);
		fRefreshAction= new RefreshFromSourceAction(view);
		// Dropped tables and toggled catalogs refresh their containers or database afterwards.
		ActionChain refreshChain= new ActionChain(new IAction[] {new RefreshFromSourceAction(view)});
		// This chained refresh is its own instance, not fRefreshAction, and is not registered as a
		// selection listener here; delete and the all-catalogs toggle share it.
		fDeleteAction= new DeleteAction(refreshChain);
		fExtractDDLAction= new ExtractDDLAction(viewer, view, fClipboard);
		fMakeOfflineAction= new MakeOfflineAction(viewer);
		fCopyAction= new CopyAction(fClipboard);
		fSelectAllAction= new SelectAllAction(viewer);
		// The array order is the submenu order.
		fShowExtras= new ShowExtras[] {
			new ShowExtras(view, ViewsMessages.getString("TablesViewActionGroup.row_count"), int.class, false), //$NON-NLS-1$
			new ShowExtras(view, ViewsMessages.getString("TablesViewActionGroup.indexes"), IIndex.class, true), //$NON-NLS-1$
			new ShowExtras(view, ViewsMessages.getString("TablesViewActionGroup.primary_keys"), IPrimaryKeyRef.class, true), //$NON-NLS-1$
			new ShowExtras(view, ViewsMessages.getString("TablesViewActionGroup.foreign_keys"), IForeignKeyRef.class, true) //$NON-NLS-1$
		};
		fFilterAction= new FilterAction(view, filterConfiguration);
		fLinkAction= new LinkWithEditorAction();
		fToggleAllCatalogsAction= new ToggleAllCatalogsAction(view, refreshChain);
		fToggleDetailsAction= new ToggleDetailsAction(viewer, "column_details"); //$NON-NLS-1$
		fShowViewActions= new ShowViewAction[] {
			new ShowViewAction(ViewsMessages.getString("TablesViewActionGroup.show_instant_sql"), view.getSite().getPage(), InstantSQLView.VIEW_ID), //$NON-NLS-1$
			new ShowViewAction(ViewsMessages.getString("TablesViewActionGroup.show_log"), view.getSite().getPage(), LogView.VIEW_ID) //$NON-NLS-1$
		};

		// The selection listener actions follow the tree's selection themselves.
		viewer.addSelectionChangedListener(fRefreshAction);
		viewer.addSelectionChangedListener(fDeleteAction);
		viewer.addSelectionChangedListener(fCopyAction);
		// The part listener stays on the page until dispose removes it.
		view.getSite().getPage().addPartListener(fPartListener);
	}

	/**
	 * Without a context an empty selection is used, which makes tables false and hides Go Into,
	 * DDL, delete and the Show submenu.
	 */
	public void fillContextMenu(IMenuManager menu) {
		IStructuredSelection selection= getContext() != null
			? (IStructuredSelection) getContext().getSelection() : StructuredSelection.EMPTY;
		boolean tables= containsOnlyTables(selection);

		menu.add(new GroupMarker(TablesView.OPEN_MENU_ID));
		// Go Into is offered for exactly one element that is not a table, for example one
		// database, and only once fillActionBars has created it.
		if (fGoIntoAction != null && selection.size() == 1 && !tables) {
			fGoIntoAction.update();
			menu.add(fGoIntoAction);
		}
		menu.add(new Separator());
		fConnectionGroup.fillContextMenu(menu, selection);
		menu.add(fNewConnectionAction);
		menu.add(new Separator());
		// Copy's enablement follows the tree selection through its listener, so it is only checked
		// here.
		if (fCopyAction.isEnabled())
			menu.add(fCopyAction);
		if (tables) {
			menu.add(fExtractDDLAction);
			menu.add(fDeleteAction);
		}
		menu.add(new Separator());
		menu.add(fRefreshAction);
		// Make offline is not a selection listener, so it is updated before its enablement is
		// read.
		fMakeOfflineAction.update();
		if (fMakeOfflineAction.isEnabled())
			menu.add(fMakeOfflineAction);
		if (tables) {
			// A new submenu is built on each showing, with every entry updated to the current
			// selection first.
			IMenuManager extras= new MenuManager(ViewsMessages.getString("TablesViewActionGroup.show_menu")); //$NON-NLS-1$
			for (int i= 0; i < fShowExtras.length; i++) {
				fShowExtras[i].update();
				extras.add(fShowExtras[i]);
			}
			menu.add((IContributionItem) extras);
		}
		// The standard additions group lets other plug-ins contribute to this menu.
		menu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
	}

	/**
	 * Creates the frame navigation; the tree must have its input by now.
	 */
	public void fillActionBars(IActionBars actionBars) {
		// Once this is set, the shortcut tab and shortcut removal handlers start to act.
		fFrameList= new MultiFrameList(fView.getTreeViewer());
		fBackAction= new BackAction(fFrameList);
		fForwardAction= new ForwardAction(fFrameList);
		fGoIntoAction= new GoIntoAction(fFrameList);

		IToolBarManager toolBar= actionBars.getToolBarManager();
		toolBar.add(fBackAction);
		toolBar.add(fForwardAction);
		toolBar.add(new Separator());
		toolBar.add(fNewConnectionAction);
		toolBar.add(fFilterAction);
		toolBar.add(fLinkAction);

		IMenuManager menu= actionBars.getMenuManager();
		menu.add(fFilterAction);
		menu.add(fToggleAllCatalogsAction);
		menu.add(fToggleDetailsAction);
		menu.add(fLinkAction);
		menu.add(new Separator());
		for (int i= 0; i < fShowViewActions.length; i++)
			menu.add(fShowViewActions[i]);

		// Routes the workbench's Copy, Select All, Back and Forward commands to these actions
		// while the view is active.
		actionBars.setGlobalActionHandler(ActionFactory.COPY.getId(), fCopyAction);
		actionBars.setGlobalActionHandler(ActionFactory.SELECT_ALL.getId(), fSelectAllAction);
		actionBars.setGlobalActionHandler(ActionFactory.BACK.getId(), fBackAction);
		actionBars.setGlobalActionHandler(ActionFactory.FORWARD.getId(), fForwardAction);
		// Makes the workbench pick up the handlers set above.
		actionBars.updateActionBars();
	}

	/**
	 * Tables open in the table editor, a column opens its table with that column, a disconnected
	 * database is connected; other elements expand or collapse.
	 */
	public void handleDoubleClick(ISelection selection) {
		// The cast requires a structured selection; with several elements only the first is acted
		// on.
		Object element= ((IStructuredSelection) selection).getFirstElement();
		TreeViewer viewer= fView.getTreeViewer();
		if (element instanceof ITable)
			OpenEditorAction.openEditor((ITable) element, true);
		else if (element instanceof IColumn)
			OpenEditorAction.openEditor(new IColumn[] {(IColumn) element}, true);
		else if (element instanceof IDatabase && !((IDatabase) element).isConnected())
			fConnectionGroup.runConnect();
		else if (element != null)
			viewer.setExpandedState(element, !viewer.getExpandedState(element));
	}

	/**
	 * DEL drops the selected tables, F5 refreshes from the database.
	 */
	public void handleKeyReleased(KeyEvent event) {
		// Any modifier cancels the shortcut, so Shift+DEL or Ctrl+F5 does nothing.
		if (event.stateMask != 0)
			return;
		// DEL is matched by its character and F5 by its key code, as function keys carry no
		// character.
		if (event.character == SWT.DEL && fDeleteAction.isEnabled())
			fDeleteAction.run();
		else if (event.keyCode == SWT.F5 && fRefreshAction.isEnabled())
			fRefreshAction.run();
	}

	/**
	 * Shows the tree of the given shortcut (the data root or a database), with its own frames.
	 */
	public void handleShortCutSelected(Object element) {
		// Before fillActionBars there are no frames, so the call is ignored.
		if (fFrameList != null && element != null)
			fFrameList.setActive(element);
	}

	/**
	 * Forgets the frames of the database's removed shortcut.
	 */
	public void handleRemoveShortCut(IDatabase database) {
		// Ignored before fillActionBars or for a null database.
		if (fFrameList != null && database != null)
			fFrameList.remove(database);
	}

	public void saveFilterState(IPreferenceStore store) {
		fFilterConfiguration.saveState(store);
	}

	public void restoreFilterState(IPreferenceStore store) {
		fFilterConfiguration.readState(store);
	}

	/**
	 * Enables or disables the actions of the tool bar and view menu while the view is busy.
	 */
	public void setEnabled(boolean enabled) {
		// Go Into is not touched here; fillContextMenu updates it whenever it is shown.
		fNewConnectionAction.setEnabled(enabled);
		fFilterAction.setEnabled(enabled);
		fLinkAction.setEnabled(enabled);
		fToggleAllCatalogsAction.setEnabled(enabled);
		fToggleDetailsAction.setEnabled(enabled);
		for (int i= 0; i < fShowViewActions.length; i++)
			fShowViewActions[i].setEnabled(enabled);
		// Before fillActionBars only the actions above change.
		if (fFrameList == null)
			return;
		// Enabled again, back and forward follow the frames.
		if (enabled) {
			// Update recomputes each action's enablement from the frame list's state rather than
			// forcing it on.
			fBackAction.update();
			fForwardAction.update();
		} else {
			fBackAction.setEnabled(false);
			fForwardAction.setEnabled(false);
		}
	}

	public void dispose() {
		// Undoes the registrations the constructor made, so the tree and page no longer call into
		// a disposed group.
		TreeViewer viewer= fView.getTreeViewer();
		viewer.removeSelectionChangedListener(fRefreshAction);
		viewer.removeSelectionChangedListener(fDeleteAction);
		viewer.removeSelectionChangedListener(fCopyAction);
		fView.getSite().getPage().removePartListener(fPartListener);
		fConnectionGroup.dispose();
		fExtractDDLAction.dispose();
		fMakeOfflineAction.dispose();
		fToggleAllCatalogsAction.dispose();
		for (int i= 0; i < fShowExtras.length; i++)
			fShowExtras[i].dispose();
		// These exist only if fillActionBars ran.
		if (fFrameList != null) {
			fBackAction.dispose();
			fForwardAction.dispose();
			fGoIntoAction.dispose();
			fFrameList.dispose();
		}
		// Released after the actions that were given the clipboard have been disposed.
		fClipboard.dispose();
		super.dispose();
	}

	/**
	 * An empty selection counts as no tables, and one non-table element makes the whole selection
	 * fail; a table together with a column gives false.
	 */
	private boolean containsOnlyTables(IStructuredSelection selection) {
		if (selection.isEmpty())
			return false;
		Object[] elements= selection.toArray();
		for (int i= 0; i < elements.length; i++) {
			if (!(elements[i] instanceof ITable))
				return false;
		}
		return true;
	}
}
