/*
 * Supplies the menus, toolbar buttons, global action handlers and key bindings for table editors,
 * and keeps their enabled state in line with the active editor. The constructor and init build one
 * shared set of actions, and setActiveEditor points them at a newly active TableEditor through
 * partActivated; editorClosed detaches them again. updateActions derives enablement from the
 * active editor's table, insert mode and refresh state, and is called after selection changes,
 * refresh start and end, and menu filling. init must run before setActiveEditor, fillContextMenu
 * or doCopy, because the clipboard-based actions are created there. Refresh progress is tracked in
 * a map shared with the refresh and cancel actions, and per-origin status texts are shown on the
 * status line for the active editor.
 */
package dbedit.ui.editor.table;

import dbedit.core.DbEditCore;
import dbedit.core.IMessageListener;
import dbedit.core.ITable;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.actions.CopyAction;
import dbedit.ui.actions.FindAction;
import dbedit.ui.editor.IDbElementEditorInput;
import dbedit.ui.editor.table.internal.TableEditorMessages;
import dbedit.ui.sql.IResultPart;
import dbedit.ui.sql.ScrollRowsAction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IKeyBindingService;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.PartEventAction;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.EditorSite;
import org.eclipse.ui.part.MultiPageEditorActionBarContributor;

public class TableEditorActionContributor extends MultiPageEditorActionBarContributor
{
    private IAction fFindAction;
    private DeleteRowAction fDeleteRowAction;
    private RefreshAction fRefreshAction;
    private CancelAction fCancelAction;
    private EditConditionAction fEditConditionAction;
    private InsertAndEditRowAction fInsertAndEditRowAction;
    private InsertAndEditRowAction fPasteAndEditRowAction;
    private InsertAndEditRowAction fInsertDefaultsAction;
    private TableEditorAction fApplyInsertAction;
    private TableEditorAction fCancelInsertAction;
    private EditModeAction fEditModeAction;
    private RowCopyAction fRowCopyAction;
    private RowCopyAction fCopyAsInsertAction;
    private CopyAction fLogCopyAction;
    private SelectCellAction fUpAction;
    private SelectCellAction fDownAction;
    private SelectCellAction fLeftAction;
    private SelectCellAction fRightAction;
    private ScrollRowsAction fForwardAction;
    private ScrollRowsAction fBackwardAction;
    private ScrollRowsAction fTopAction;
    private ScrollRowsAction fBottomAction;
    private TableEditorAction fPackColumnsAction;
    private TableEditorAction fFitColumnsAction;
    private TableEditorAction fSelectAllAction;
    private OpenFromSelectionAction fOpenFromSelectionAction;
    private RestrictToSelectionAction fRestrictAction;
    private ClearFilterAction fClearFilterAction;
    private GotoColumnAction fGotoColumnAction;
    /**
     * Maps a workbench part to the progress monitor of its running refresh. The same map instance
     * is handed to RefreshAction and CancelAction, so entries added by getRefreshMonitor and
     * removed by ProgressMonitor.done are visible to them.
     */
    private Map fMonitors ;
    /**
     * Maps a message origin to the last status text set for it by setStatusMessage; a later text
     * for the same origin replaces the earlier one.
     */
    private Map fStatusTexts;
    /**
     * The last TableEditor passed to setActiveEditor. It is null before the first activation and
     * after that editor is closed, and updateActions treats null as "no table".
     */
    private TableEditor fActiveEditor;
    /**
     * Created in init from the workbench window's display and disposed in dispose; it stays null
     * if init never ran.
     */
    private Clipboard fClipboard;

    /**
     * Monitor handed out for a refresh; its only job is to drop its own entry from fMonitors when
     * the refresh finishes, so the refresh and cancel actions see that it has ended.
     */
    private static class ProgressMonitor extends NullProgressMonitor
    {
        final TableEditorActionContributor contributor;

        ProgressMonitor(TableEditorActionContributor contributor) 
        {
            this.contributor = contributor;
        }

        /**
         * Finds the entry whose value is this monitor, removes it and recomputes action state with
         * an empty selection. The loop stops right after the removal, so the iterator is not
         * advanced over the changed map. If the entry was already replaced by a newer monitor for
         * the same part, nothing matches and nothing changes.
         */
        public void done()
        {
            for (Iterator i = contributor.fMonitors.entrySet().iterator(); i.hasNext(); )
            {
                Map.Entry entry = (Map.Entry)i.next();
            
                if (equals(entry.getValue()))
                {
                    contributor.fMonitors.remove(entry.getKey());
                    contributor.updateActions(StructuredSelection.EMPTY);
                    break;
                }
            }
        }
    }

    /**
     * Forwards data space messages to the active table editor's log. Only the active editor is
     * checked, so a message whose origin is another table is dropped even if an editor for that
     * table is open.
     */
    private final IMessageListener fMessageListener = new IMessageListener()
    {
        public void message(int level, int severity, Object origin, Object msg)
        {
            ITable table = null;
            IEditorPart part = getPage().getActiveEditor();
            
            if (part instanceof TableEditor)
            {
                table = ((TableEditor)part).getTableFromEditorInput();

                // Level 1 messages go to the editor's log
                if (level == 1 && table.equals(origin))
                    ((TableEditor)part).appendToLog(String.valueOf(msg));
            }
        }
    };

    /**
     * Builds the actions that need no clipboard and binds each to its command id. The
     * clipboard-based actions wait for init, because the clipboard needs the display of the page.
     */
    public TableEditorActionContributor()
    {
        fMonitors = new HashMap();
        fStatusTexts = new HashMap();
        fFindAction = new FindAction();
        fDeleteRowAction = new DeleteRowAction();
        fDeleteRowAction.setActionDefinitionId("org.eclipse.ui.edit.delete");
        fRefreshAction = new RefreshAction(fMonitors);
        fRefreshAction.setActionDefinitionId("dbedit.ui.refresh");
        fCancelAction = new CancelAction(fMonitors);
        fCancelAction.setActionDefinitionId("dbedit.ui.cancel");
        fEditConditionAction = new EditConditionAction();
        fEditConditionAction.setActionDefinitionId("dbedit.ui.editcondition");
        fEditModeAction = new EditModeAction();
        fEditModeAction.setActionDefinitionId("dbedit.ui.editmode");
        fUpAction = new SelectCellAction(TableEditorMessages.getString("step_up.text"), SelectCellAction.UP);
        fUpAction.setActionDefinitionId("dbedit.ui.up");
        fDownAction = new SelectCellAction(TableEditorMessages.getString("step_down.text"), SelectCellAction.DOWN);
        fDownAction.setActionDefinitionId("dbedit.ui.down");
        fLeftAction = new SelectCellAction(TableEditorMessages.getString("step_left.text"), SelectCellAction.LEFT);
        fLeftAction.setActionDefinitionId("dbedit.ui.left");
        fRightAction = new SelectCellAction(TableEditorMessages.getString("step_right.text"), SelectCellAction.RIGHT);
        fRightAction.setActionDefinitionId("dbedit.ui.right");
        // Read once here and shared by all four scroll actions; a later change to the preference
        // does not reach this contributor's actions.
        int increment = DbEditPlugin.getDefault().getPreferenceStore().getInt("row_inc_count");
        fForwardAction = new ScrollRowsAction(increment, IResultPart.FORWARD);
        fForwardAction.setActionDefinitionId("dbedit.ui.scroll_forward");
        fBackwardAction = new ScrollRowsAction(increment, IResultPart.BACKWARD);
        fBackwardAction.setActionDefinitionId("dbedit.ui.scroll_backward");
        fTopAction = new ScrollRowsAction(increment, IResultPart.TOP);
        fTopAction.setActionDefinitionId("dbedit.ui.scroll_top");
        fBottomAction = new ScrollRowsAction(increment, IResultPart.BOTTOM);
        fBottomAction.setActionDefinitionId("dbedit.ui.scroll_bottom");
        fOpenFromSelectionAction = new OpenFromSelectionAction();
        fRestrictAction = new RestrictToSelectionAction();
        fClearFilterAction = new ClearFilterAction();
        // This and the next four anonymous actions look up the active editor when run and do
        // nothing when there is none.
        fPackColumnsAction = new TableEditorAction(TableEditorMessages.getString("pack.columns"))
        {
            public void run()
            {
                TableEditor editor = getActiveEditor();
                
                if (editor != null)
                    editor.getViewer().packColumns();
            }
        };
        fFitColumnsAction = new TableEditorAction(TableEditorMessages.getString("fit.columns"))
        {
            public void run()
            {
                TableEditor editor = getActiveEditor();
                
                if (editor != null)
                    editor.getViewer().fitColumns();
            }
        };
        fSelectAllAction = new TableEditorAction(TableEditorMessages.getString("select_all.text"))
        {
            public void run()
            {
                TableEditor editor = getActiveEditor();
                
                if (editor == null)
                    return;
                
                // In a cell editor or the condition field the text is selected, not the rows.
                Control focus = editor.getViewer().getTable().getDisplay().getFocusControl();
                
                // For example, with the cursor in a cell editor Ctrl+A selects that cell's text;
                // with focus on the table itself all rows are selected.
                if (focus instanceof Text)
                    ((Text)focus).selectAll();
                else if (focus instanceof StyledText)
                    ((StyledText)focus).selectAll();
                else
                {
                    editor.getViewer().getTable().selectAll();
                    // Selecting rows programmatically does not pass through the usual selection
                    // path here, so the actions are refreshed by hand so that delete and copy see
                    // the new rows.
                    TableEditorActionContributor.this.updateActions(editor.getViewer().getSelection());
                }
            }
        };
        fApplyInsertAction = new TableEditorAction(TableEditorMessages.getString("apply_insert.text"))
        {
            public void run()
            {
                TableEditor editor = getActiveEditor();
                
                // The insert-mode check repeats the enablement rule from updateActions, so a stale
                // enabled state cannot apply or cancel an insert that is not in progress.
                if (editor != null && editor.isInsertMode())
                    editor.fireApplyValues();
            }
        };
        fCancelInsertAction = new TableEditorAction(TableEditorMessages.getString("cancel_insert.text"))
        {
            public void run()
            {
                TableEditor editor = getActiveEditor();
                
                if (editor != null && editor.isInsertMode())
                    editor.cancelInsert();
            }
        };
        PlatformUI.getWorkbench().getHelpSystem().setHelp(fPackColumnsAction, "dbedit.ui.tableEditor_pack");
        PlatformUI.getWorkbench().getHelpSystem().setHelp(fFitColumnsAction, "dbedit.ui.tableEditor_fit");
        fGotoColumnAction = new GotoColumnAction();
        fGotoColumnAction.setActionDefinitionId("dbedit.ui.goto_column");
    }

    /**
     * Adds a "DbEdit" group to the Edit menu holding the edit-condition action, and puts the
     * go-to-column action into the Navigate menu. Each menu is skipped when the workbench menu bar
     * has no menu at that path.
     */
    public void contributeToMenu(IMenuManager mgr)
    {
        IMenuManager editMenu = mgr.findMenuUsingPath(IWorkbenchActionConstants.M_EDIT);
        
        if (editMenu != null)
        {
            editMenu.add(new GroupMarker("DbEdit"));
            editMenu.appendToGroup("DbEdit", new Separator());
            editMenu.appendToGroup("DbEdit", fEditConditionAction);
        }

        IMenuManager navMenu = mgr.findMenuUsingPath(IWorkbenchActionConstants.M_NAVIGATE);

        if (navMenu != null)
            navMenu.appendToGroup(IWorkbenchActionConstants.SHOW_EXT, fGotoColumnAction);
    }

    public void contributeToToolBar(IToolBarManager mgr)
    {
        mgr.add(new Separator("DbEdit"));
        mgr.add(fRefreshAction);
        mgr.add(fCancelAction);
        mgr.add(new Separator());
        mgr.add(fEditConditionAction);
    }

    /**
     * Undoes what init and the constructor set up: stops listening to the data space, forgets
     * monitors and status texts, and releases the clipboard and the go-to-column action.
     */
    public void dispose()
    {
        DbEditCore.getDataspace().removeMessageListener(fMessageListener);
        fMonitors.clear();
        fStatusTexts.clear();
        
        if (fClipboard != null)
            fClipboard.dispose();
        
        fGotoColumnAction.dispose();
    }

    /**
     * Creates the actions that share the clipboard, registers the global action handlers, starts
     * listening for data space messages and computes the initial enablement. With no active editor
     * yet, updateActions treats the viewer as refreshing, so the insert actions start disabled.
     */
    public void init(IActionBars bars, IWorkbenchPage page)
    {
        super.init(bars, page);
        fClipboard = new Clipboard(page.getWorkbenchWindow().getShell().getDisplay());
        fRowCopyAction = new RowCopyAction(fClipboard, false);
        fRowCopyAction.setActionDefinitionId("org.eclipse.ui.edit.copy");
        fCopyAsInsertAction = new RowCopyAction(fClipboard, true);
        fCopyAsInsertAction.setActionDefinitionId("dbedit.ui.copy_as_insert");
        fLogCopyAction = new CopyAction(fClipboard);
        fInsertAndEditRowAction = new InsertAndEditRowAction();
        fInsertAndEditRowAction.setActionDefinitionId("dbedit.ui.insert_row");
        fPasteAndEditRowAction = new InsertAndEditRowAction(fClipboard);
        fPasteAndEditRowAction.setActionDefinitionId("dbedit.ui.paste_row");
        fInsertDefaultsAction = new InsertAndEditRowAction(InsertAndEditRowAction.MODE_DEFAULTS);
        fInsertDefaultsAction.setActionDefinitionId("dbedit.ui.insert_row_defaults");
        
        // Global handler ids let workbench-wide commands reach these actions; the cursor and
        // scroll handlers are registered again per editor in registerCursorActions.
        bars.setGlobalActionHandler("refresh", fRefreshAction);
        bars.setGlobalActionHandler("edit_cond", fEditConditionAction);
        bars.setGlobalActionHandler("cancel", fCancelAction);
        bars.setGlobalActionHandler(ActionFactory.FIND.getId(), fFindAction);
        bars.setGlobalActionHandler(ActionFactory.DELETE.getId(), fDeleteRowAction);
        bars.setGlobalActionHandler(ActionFactory.COPY.getId(), fRowCopyAction);
        bars.setGlobalActionHandler("up", fUpAction);
        bars.setGlobalActionHandler("down", fDownAction);
        bars.setGlobalActionHandler("left", fLeftAction);
        bars.setGlobalActionHandler("right", fRightAction);
        bars.setGlobalActionHandler("forward", fForwardAction);
        bars.setGlobalActionHandler("backward", fBackwardAction);
        bars.setGlobalActionHandler("top", fTopAction);
        bars.setGlobalActionHandler("bottom", fBottomAction);
        bars.setGlobalActionHandler("goto_column", fGotoColumnAction);
        bars.setGlobalActionHandler("insert_row", fInsertAndEditRowAction);
        bars.setGlobalActionHandler("insert_row_defaults", fInsertDefaultsAction);
        bars.setGlobalActionHandler("paste_row", fPasteAndEditRowAction);
        bars.setGlobalActionHandler("edit_mode", fEditModeAction);

        // Activate active parts
        //
        IWorkbenchPart activePart = getPage().getActivePart();
        
        // The page's active part may be some other part at this point; the actions receive it
        // anyway, and setActiveEditor later activates them with the real table editor.
        if (activePart != null)
        {
            fDeleteRowAction.partActivated(activePart);
            fCancelAction.partActivated(activePart);
            fUpAction.partActivated(activePart);
            fDownAction.partActivated(activePart);
            fLeftAction.partActivated(activePart);
            fRightAction.partActivated(activePart);
            fForwardAction.partActivated(activePart);
            fBackwardAction.partActivated(activePart);
            fTopAction.partActivated(activePart);
            fBottomAction.partActivated(activePart);
            fOpenFromSelectionAction.partActivated(activePart);
            fRestrictAction.partActivated(activePart);
            fClearFilterAction.partActivated(activePart);
            fGotoColumnAction.partActivated(activePart);
        }

        DbEditCore.getDataspace().addMessageListener(fMessageListener);
        updateActions(StructuredSelection.EMPTY);
    }

    /**
     * Enablement from setActivePage is updated for any part. For a part that is not a TableEditor
     * the method stops there, and fActiveEditor keeps its previous value.
     */
    public void setActiveEditor(IEditorPart part)
    {
        setActivePage(part);

        if (!(part instanceof TableEditor))
            return;
        
        registerCursorActions(part);
        fActiveEditor = (TableEditor)part;
        // The table scopes come before the global scope, so table key bindings take precedence
        // while this editor is active.
        part.getEditorSite().getKeyBindingService().setScopes(new String[] { "dbedit.ui.tableEditorScope", "dbedit.ui.tableScope", "org.eclipse.ui.contexts.window" });
        // Registering with the key binding service lets the bound command ids invoke these actions
        // while this editor has focus.
        IKeyBindingService service = part.getEditorSite().getKeyBindingService();
        service.registerAction(fEditConditionAction);
        service.registerAction(fRefreshAction);
        service.registerAction(fCancelAction);
        service.registerAction(fGotoColumnAction);
        service.registerAction(fInsertAndEditRowAction);
        service.registerAction(fInsertDefaultsAction);
        service.registerAction(fPasteAndEditRowAction);
        service.registerAction(fEditModeAction);
        service.registerAction(fCopyAsInsertAction);
        
        // Activate active parts
        //
        fRefreshAction.partActivated(part);
        fCancelAction.partActivated(part);
        fDeleteRowAction.partActivated(part);
        fInsertAndEditRowAction.partActivated(part);
        fPasteAndEditRowAction.partActivated(part);
        fInsertDefaultsAction.partActivated(part);
        fApplyInsertAction.partActivated(part);
        fCancelInsertAction.partActivated(part);
        fPackColumnsAction.partActivated(part);
        fFitColumnsAction.partActivated(part);
        fEditModeAction.partActivated(part);
        fUpAction.partActivated(part);
        fDownAction.partActivated(part);
        fLeftAction.partActivated(part);
        fRightAction.partActivated(part);
        fForwardAction.partActivated(part);
        fBackwardAction.partActivated(part);
        fTopAction.partActivated(part);
        fBottomAction.partActivated(part);
        fSelectAllAction.partActivated(part);
        fOpenFromSelectionAction.partActivated(part);
        fRestrictAction.partActivated(part);
        fClearFilterAction.partActivated(part);
        // The row copy action takes the editor's shell instead of partActivated.
        fRowCopyAction.setShell(fActiveEditor.getSite().getWorkbenchWindow().getShell());
        fGotoColumnAction.partActivated(part);
        // The condition action edits the filter ruler of this editor, so it must be rebound on
        // each activation.
        fEditConditionAction.setRuler(((TableEditor)part).getFilterRuler());
        // Action state and the status line are recomputed for the new editor's current selection
        // and its stored status text.
        updateActions(fActiveEditor.getViewer().getSelection());
        updateStatusMessage();
    }

    /**
     * A closed editor that was the active one is forgotten, so an editor made before the next
     * activation, and the shared actions, no longer reach it.
     */
    void editorClosed(TableEditor editor)
    {
        if (editor != fActiveEditor)
            return;
        fActiveEditor = null;
        // Holds the same actions that setActiveEditor passes to partActivated, so each one
        // receives the matching partClosed.
        PartEventAction[] actions = { fRefreshAction, fCancelAction, fDeleteRowAction, fInsertAndEditRowAction,
            fPasteAndEditRowAction, fInsertDefaultsAction, fApplyInsertAction, fCancelInsertAction, fPackColumnsAction,
            fFitColumnsAction, fEditModeAction, fUpAction, fDownAction, fLeftAction, fRightAction, fForwardAction,
            fBackwardAction, fTopAction, fBottomAction, fSelectAllAction, fOpenFromSelectionAction, fRestrictAction,
            fClearFilterAction, fGotoColumnAction };
        for (int i = 0; i < actions.length; i++)
            actions[i].partClosed(editor);
    }

    /**
     * Installs the four cell-step and four scroll actions as handlers in this editor's own action
     * bars and key binding service. The cast requires the part's site to be an EditorSite,
     * otherwise a ClassCastException is thrown.
     */
    void registerCursorActions(IEditorPart part)
    {
        IActionBars bars = ((EditorSite)part.getEditorSite()).getActionBars();
        
        bars.setGlobalActionHandler("up", fUpAction);
        bars.setGlobalActionHandler("down", fDownAction);
        bars.setGlobalActionHandler("left", fLeftAction);
        bars.setGlobalActionHandler("right", fRightAction);
        bars.setGlobalActionHandler("forward", fForwardAction);
        bars.setGlobalActionHandler("backward", fBackwardAction);
        bars.setGlobalActionHandler("top", fTopAction);
        bars.setGlobalActionHandler("bottom", fBottomAction);

        IKeyBindingService service = part.getEditorSite().getKeyBindingService();
        service.registerAction(fUpAction);
        service.registerAction(fDownAction);
        service.registerAction(fLeftAction);
        service.registerAction(fRightAction);
        service.registerAction(fForwardAction);
        service.registerAction(fBackwardAction);
        service.registerAction(fTopAction);
        service.registerAction(fBottomAction);
    }

    protected EditConditionAction getEditConditionAction()
    {
        return fEditConditionAction;
    }

    /**
     * Enables delete, find, refresh and edit-condition only while a TableEditor is active, and
     * installs the select-all handler on every call.
     */
    public void setActivePage(IEditorPart activeEditor)
    {
        boolean isTableEditor = (activeEditor != null) &&
                                (activeEditor instanceof TableEditor);
        fDeleteRowAction.setEnabled(isTableEditor);
        fFindAction.setEnabled(isTableEditor);
        fRefreshAction.setEnabled(isTableEditor);
        fEditConditionAction.setEnabled(isTableEditor);
        getActionBars().setGlobalActionHandler(ActionFactory.SELECT_ALL.getId(), fSelectAllAction);
    }

    /**
     * Shows the status text stored for the active editor's database element, or clears the message
     * when none is stored, since the lookup then yields null. Editors whose input is not an
     * IDbElementEditorInput leave the status line as it is.
     */
    private void updateStatusMessage()
    {
        IEditorPart editor = getPage().getActiveEditor();
        
        if (editor == null)
            return;

        IEditorInput input = editor.getEditorInput();
        
        if (!(input instanceof IDbElementEditorInput))
            return;

        final String statusText = (String)fStatusTexts.get(((IDbElementEditorInput)input).getElement());

        // asyncExec runs the update later on the UI thread, so setStatusMessage may be called from
        // a non-UI thread.
        getPage().getWorkbenchWindow().getShell().getDisplay().asyncExec(new Runnable()
        {
            public void run()
            {
                getActionBars().getStatusLineManager().setMessage(statusText);
            }
        });
    }

    /**
     * Starts tracking a refresh of the part the refresh action is attached to. For example, a
     * refresh on part P stores monitor M under P; when M.done() runs, P is removed and the actions
     * are recomputed. A second call for P before that replaces M, and M.done() then finds nothing
     * to remove.
     */
    protected IProgressMonitor getRefreshMonitor()
    {
        IWorkbenchPart part = fRefreshAction.getActivePart();
        IProgressMonitor monitor = new ProgressMonitor(this);
        fMonitors.put(part, monitor);
        updateActions(StructuredSelection.EMPTY);
        return monitor;
    }

    /**
     * Stores the text for its origin and shows it at once if that origin is the active editor's
     * element.
     */
    protected void setStatusMessage(String msg, Object origin)
    {
        fStatusTexts.put(origin, msg);
        updateStatusMessage();
    }

    /**
     * Builds the table's context menu. The edit-mode and insert actions appear only while enabled;
     * the rest are always added and left to their own enabled state.
     */
    public void fillContextMenu(IMenuManager mgr, ISelection sel)
    {
        if (fEditModeAction.isEnabled())
        {
            mgr.add(fEditModeAction);
        }

        if (fApplyInsertAction.isEnabled())
        {
            mgr.add(fApplyInsertAction);
        }

        if (fCancelInsertAction.isEnabled())
        {
            mgr.add(fCancelInsertAction);
        }

        mgr.add(new Separator());
        mgr.add(fRowCopyAction);
        mgr.add(fCopyAsInsertAction);
        mgr.add(new Separator());
        // These three actions add their own entries based on the selection instead of being added
        // as single items.
        fOpenFromSelectionAction.fillMenu(mgr, sel);
        fRestrictAction.fillMenu(mgr, sel);
        fClearFilterAction.fillMenu(mgr, sel);
        mgr.add(new Separator());
        mgr.add(fInsertAndEditRowAction);
        mgr.add(fInsertDefaultsAction);
        mgr.add(fPasteAndEditRowAction);
        mgr.add(fDeleteRowAction);
        mgr.add(new Separator());
        mgr.add(fRefreshAction);
        mgr.add(new Separator());
        // Other contributions can attach to the standard additions group placed here.
        mgr.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        updateActions(sel);
        mgr.add(new Separator());
        mgr.add(fPackColumnsAction);
        mgr.add(fFitColumnsAction);
    }

    public void fillCopyAction(IMenuManager menu, IStructuredSelection selection)
    {
        menu.add(fLogCopyAction);
        updateActions(selection);
    }

    /**
     * The enabled check uses the state left by the last updateActions call; only then is the given
     * selection passed in and the copy run.
     */
    public void doCopy(IStructuredSelection selection)
    {
        if (!fRowCopyAction.isEnabled())
            return;
        
        fRowCopyAction.selectionChanged(selection);
        fRowCopyAction.run();
    }

    /**
     * Derives each action's enabled state from the active editor. With no active editor, the table
     * is null, dynamic and insert mode count as false, and refreshing counts as true. The
     * selection must not be null, because it is dereferenced below.
     */
    public void updateActions(ISelection selection)
    {
        ITable table = (fActiveEditor != null) ? fActiveEditor.getTableFromEditorInput() : null;
        boolean isDynamic = (table != null) ? table.isDynamic() : false;
        boolean isInsertMode = (fActiveEditor != null) ? fActiveEditor.isInsertMode() : false;
        boolean isRefreshing = (fActiveEditor != null) ? fActiveEditor.getViewer().isRefreshing() : true;

        if (selection instanceof IStructuredSelection)
        {
            IStructuredSelection ss = (IStructuredSelection)selection;
            boolean isEmpty = selection.isEmpty();
            // Editing needs exactly one selected row and a table that is not dynamic.
            fEditModeAction.setEnabled(!isEmpty && ss.size() == 1 && !isDynamic);
            fRowCopyAction.selectionChanged(ss);
            fCopyAsInsertAction.selectionChanged(ss);
        }
        
        // For example, with one row selected on a table that is not dynamic and not in insert
        // mode, delete is enabled; during an insert, or on a dynamic table, it is not.
        fDeleteRowAction.setEnabled(!selection.isEmpty() && !isDynamic && !isInsertMode);
        fInsertAndEditRowAction.setEnabled(!isDynamic && !isRefreshing && !isInsertMode);
        fInsertDefaultsAction.setEnabled(!isDynamic && !isRefreshing && !isInsertMode);
        fEditModeAction.setEnabled(!isInsertMode);
        fApplyInsertAction.setEnabled(isInsertMode);
        fCancelInsertAction.setEnabled(isInsertMode);
        fPasteAndEditRowAction.update();

        // The paste action computes its own state in update(), and a dynamic table then overrides
        // that to disabled.
        if (isDynamic)
            fPasteAndEditRowAction.setEnabled(false);

        // Refresh is offered only when no insert is pending and cancel is not enabled. This uses
        // cancel's state from before its update() on the next line.
        fRefreshAction.setEnabled(!isInsertMode && !fCancelAction.isEnabled());
        fCancelAction.update();
        fRefreshAction.update();
    }
}
