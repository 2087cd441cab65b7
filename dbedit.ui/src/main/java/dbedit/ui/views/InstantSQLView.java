/*
 * Provides a workbench view where SQL is typed into a source viewer and each execution's result is
 * shown as a grid in a tab below it, with the two panes held in a vertical SashForm. init reads
 * the saved text and the pane and caret settings, createPartControl builds the editor, actions and
 * result area, and the text widget's dispose listener writes that state back. Executions go
 * through ExecuteAction into addResultTab, which creates or reuses a tab and stores the tab's
 * grid, status updater and refresh marker as item data. Progress monitors for running fetches are
 * kept per tab in fMonitors, which the refresh and cancel actions share; each monitor removes its
 * own entry when done. Until the first result arrives, the result area shows a description label,
 * and it shows the label again after the last tab is closed.
 */
package dbedit.ui.views;

import dbedit.core.ITable;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.IActiveDatabaseProvider;
import dbedit.ui.Images;
import dbedit.ui.actions.AbstractExecuteAction;
import dbedit.ui.actions.CopyAction;
import dbedit.ui.actions.ProgressAction;
import dbedit.ui.actions.SelectConnectionAction;
import dbedit.ui.actions.SelectStatementAction;
import dbedit.ui.editor.sql.CharacterMatcher;
import dbedit.ui.editor.sql.ISQLAnnotation;
import dbedit.ui.editor.sql.SQLAnnotationAccess;
import dbedit.ui.editor.sql.SQLAnnotationModel;
import dbedit.ui.editor.sql.SQLSourceViewerConfiguration;
import dbedit.ui.editor.sql.ToggleAllCatalogsAction;
import dbedit.ui.editor.table.GridComposite;
import dbedit.ui.editor.table.IProgressListener;
import dbedit.ui.editor.table.IProgressMonitorFactory;
import dbedit.ui.editor.table.IStatusUpdater;
import dbedit.ui.editor.table.TableToolbar;
import dbedit.ui.internal.MessageDialogWithPreference;
import dbedit.ui.sql.IResultPart;
import dbedit.ui.sql.ScrollRowsAction;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.jface.text.ITextListener;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.TextEvent;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationAccess;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.OverviewRuler;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.VerticalRuler;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.PartEventAction;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.editors.text.EditorsPlugin;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.texteditor.AnnotationPreference;
import org.eclipse.ui.texteditor.FindReplaceAction;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.eclipse.ui.texteditor.ITextEditorExtension2;
import org.eclipse.ui.texteditor.IUpdate;
import org.eclipse.ui.texteditor.IncrementalFindAction;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.eclipse.ui.texteditor.MarkerAnnotationPreferences;
import org.eclipse.ui.texteditor.SourceViewerDecorationSupport;
import org.eclipse.ui.internal.views.markers.MarkerSupportInternalUtilities;

/**
 * Acts as its own IRunnableContext, so long operations show progress in a status line inside the
 * result area. It also listens to part activation and to preference changes, to set key binding
 * scopes and to refresh colours and the font.
 */
public class InstantSQLView extends ViewPart		implements IRunnableContext,
													IPartListener,
													IPropertyChangeListener,
													ITextEditorExtension2
{
	/**
	 * Sash weights for the editor and result panes. readOtherState loads them, every resize of the
	 * text widget updates them, and saveOtherState writes them back.
	 */
	int[] 			fWeights = new int[2];
	/**
	 * Caret offset and first visible line, recorded on every key press and mouse press so they can
	 * be saved and restored when the view next opens.
	 */
	int				fLastCaretPos;
	int				fLastTopIndex;
	private Label	fLabel;
	SashForm		fSashForm;
	SourceViewer	fSourceViewer;
	private Document			fDocument;
	private Composite			fResultArea;
	private CTabFolder			fResultFolder;
	private TableToolbar		fToolbar;
	private StatusLineManager 	fStatusLineManager;
	/**
	 * True while run() is executing an operation. ResultLayout reserves room for the status line
	 * only then, and a second run while it is set asks for confirmation first.
	 */
	private boolean 			fStatusVisible;

	private IAction 			fRemoveAction = new RemoveAction(this);
	private IAction 			fRemoveAllAction = new RemoveAllAction(this);
	private IAction 			fRemoveExceptAction = new RemoveExceptAction(this);
	private IAction				fToggleResultAction = new ToggleResultAction(this);
	private TogglePanesAction	fTogglePanesAction = new TogglePanesAction(this);
	/**
	 * Maps each result CTabItem to the progress monitor of its current fetch. The refresh and
	 * cancel actions look up the selected tab here, and ProgressMonitor.done removes its own
	 * entry.
	 */
	private Map					fMonitors = new HashMap();
	private ProgressAction	 	fRefreshAction = new RefreshAction(this, fMonitors);
	private ProgressAction 		fCancelAction = new CancelAction(this, fMonitors);
	private IAction				fPackColumnsAction = new PackColumnsAction(this);
	private IAction				fFitColumnsAction = new FitColumnsAction(this);
	private PartEventAction		fBackwardAction;
	private PartEventAction		fForwardAction;
	private PartEventAction		fTopAction;
	private PartEventAction		fBottomAction;
	private SelectConnectionAction fSelectConnectionAction;
	private Clipboard		 	fClipboard;
	private CopyAction			fCopyAction;
	
	/**
	 * Actions keyed by their global handler id, filled by setGlobalAction. Menus, the toolbar and
	 * the key handlers fetch actions from here, so an id must be registered in createActions
	 * before anything looks it up.
	 */
	protected Map fGlobalActions= new HashMap(); 
	/**
	 * Ids of the actions refreshed when the selection changes, and, in the next list, when the
	 * text changes.
	 */
	protected List fSelectionActions= new ArrayList(3);
	protected List fContentActions= new ArrayList(2);

	/**
	 * The annotation preferences.
	 */
	private MarkerAnnotationPreferences fAnnotationPreferences= new MarkerAnnotationPreferences();
	/**
	 * The source viewer decoration support.
	 */
	protected SourceViewerDecorationSupport fSourceViewerDecorationSupport;

	
	/**
	 * Keys for data attached to each result tab: its GridComposite, a marker present while the tab
	 * is refreshing, its status updater, and a marker present while its statement section is
	 * shown.
	 */
	private static final String KEY_GRID = "grid";
	private static final String KEY_REFRESHING = "refreshing";
	private static final String KEY_UPDATER = "updater";
	private static final String KEY_RULER_VISIBLIE = "ruleVisible";	
	/**
	 * Preference keys for the persisted sash weights, caret offset and top index. The SQL text
	 * itself is stored in a work file in the plugin state location.
	 */
	private static final String PREF_KEY_WEIGHT1= "instant.weight1";
	private static final String PREF_KEY_WEIGHT2= "instant.weight2";
	private static final String PREF_KEY_OFFSET = "instant.offset";
	private static final String PREF_KEY_TOP = "instant.topindex";
	private static final String SQL_FONT = "dbedit.ui.editors.sql.textfont";
	private static final String WORK_FILE_NAME = ".workfile";
	public static final String VIEW_ID = InstantSQLView.class.getName();
	
	/**
	 * Registers every text, navigation, scroll, find, execute and progress action under its id. It
	 * must run after the source viewer exists: TextAction looks up the view's text operation
	 * target while it is built, and SelectStatementAction takes the viewer directly. CUT, COPY and
	 * PASTE are also listed as selection-dependent, and UNDO and REDO as content-dependent, so the
	 * listeners added in createPartControl keep their enablement current.
	 */
	protected void createActions() {

		IActionBars actionBars = getViewSite().getActionBars();
		IAction action;

		action= new TextAction(this, this, ITextOperationTarget.CUT);
		action.setActionDefinitionId("org.eclipse.ui.edit.cut"); //$NON-NLS-1$
		action.setText(ViewsMessages.getString("InstantSQLView.5")); //$NON-NLS-1$
		action.setToolTipText(ViewsMessages.getString("InstantSQLView.6"));	 //$NON-NLS-1$
		setGlobalAction(actionBars, ActionFactory.CUT.getId(), action);

		action= new TextAction(this, this, ITextOperationTarget.DELETE);
		action.setActionDefinitionId("org.eclipse.ui.edit.delete"); //$NON-NLS-1$
		action.setText(ViewsMessages.getString("InstantSQLView.7")); //$NON-NLS-1$
		action.setToolTipText(ViewsMessages.getString("InstantSQLView.8")); //$NON-NLS-1$
		setGlobalAction(actionBars, ActionFactory.DELETE.getId(), action);

		action= new TextAction(this, this, ITextOperationTarget.COPY);
		action.setActionDefinitionId("org.eclipse.ui.edit.copy"); //$NON-NLS-1$
		action.setText(ViewsMessages.getString("InstantSQLView.9")); //$NON-NLS-1$
		action.setToolTipText(ViewsMessages.getString("InstantSQLView.10"));		 //$NON-NLS-1$
		setGlobalAction(actionBars, ActionFactory.COPY.getId(), action);
		

		action= new TextAction(this, this, ITextOperationTarget.PASTE);
		action.setActionDefinitionId("org.eclipse.ui.edit.paste"); //$NON-NLS-1$
		action.setText(ViewsMessages.getString("InstantSQLView.11")); //$NON-NLS-1$
		action.setToolTipText(ViewsMessages.getString("InstantSQLView.12")); //$NON-NLS-1$

		setGlobalAction(actionBars, ITextEditorActionConstants.PASTE, action);

		action= new TextAction(this, this, ITextOperationTarget.SELECT_ALL);
		action.setActionDefinitionId("org.eclipse.ui.edit.selectAll"); //$NON-NLS-1$
		action.setText(ViewsMessages.getString("InstantSQLView.13")); //$NON-NLS-1$
		action.setToolTipText(ViewsMessages.getString("InstantSQLView.14")); //$NON-NLS-1$
		setGlobalAction(actionBars, ActionFactory.SELECT_ALL.getId(), action);

		action= new TextAction(this, this, ITextOperationTarget.UNDO);
		action.setActionDefinitionId("org.eclipse.ui.edit.undo"); //$NON-NLS-1$
		action.setText(ViewsMessages.getString("InstantSQLView.15")); //$NON-NLS-1$
		action.setToolTipText(ViewsMessages.getString("InstantSQLView.16")); //$NON-NLS-1$
		setGlobalAction(actionBars, ActionFactory.UNDO.getId(), action);

		action= new TextAction(this, this, ITextOperationTarget.REDO);
		action.setActionDefinitionId("org.eclipse.ui.edit.redo"); //$NON-NLS-1$
		action.setText(ViewsMessages.getString("InstantSQLView.17")); //$NON-NLS-1$
		action.setToolTipText(ViewsMessages.getString("InstantSQLView.18")); //$NON-NLS-1$
		setGlobalAction(actionBars, ActionFactory.REDO.getId(), action);

		action = new TextAction(this, this, ISourceViewer.FORMAT);
		action.setActionDefinitionId("dbedit.ui.sql.format"); //$NON-NLS-1$
		action.setText(ViewsMessages.getString("InstantSQLView.19")); //$NON-NLS-1$
		action.setToolTipText(ViewsMessages.getString("InstantSQLView.20")); //$NON-NLS-1$
		setGlobalAction(actionBars, "dbedit.ui.actions.Format", action); //$NON-NLS-1$

		fSelectionActions.add(ITextEditorActionConstants.CUT);
		fSelectionActions.add(ITextEditorActionConstants.COPY);
		fSelectionActions.add(ITextEditorActionConstants.PASTE);

		fContentActions.add(ITextEditorActionConstants.UNDO);
		fContentActions.add(ITextEditorActionConstants.REDO);


		action= new ToggleAllCatalogsAction();
		setGlobalAction(actionBars, "assist_show_all_catalogs", action); //$NON-NLS-1$


		// Next and Previous walk the SQL annotations through gotoError, wrapping around at the
		// ends of the document.
		action= new GotoErrorAction(this, true);
		action.setActionDefinitionId("org.eclipse.ui.navigate.next"); //$NON-NLS-1$
		setGlobalAction(actionBars, ActionFactory.NEXT.getId(), action);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(action, "dbedit.ui.next_annotation"); //$NON-NLS-1$

		action= new GotoErrorAction(this, false);
		action.setActionDefinitionId("org.eclipse.ui.navigate.previous"); //$NON-NLS-1$
		setGlobalAction(actionBars, ActionFactory.PREVIOUS.getId(), action);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(action, "dbedit.ui.previous_annotation"); //$NON-NLS-1$

		// All four scroll actions step by the row_inc_count preference, the same increment each
		// result grid uses.
		IPreferenceStore store = DbEditPlugin.getDefault().getPreferenceStore();
		int increment = store.getInt("row_inc_count"); //$NON-NLS-1$
		fForwardAction = new ScrollRowsAction(increment, IResultPart.FORWARD);
		fForwardAction.setActionDefinitionId("dbedit.ui.scroll_forward"); //$NON-NLS-1$
		setGlobalAction(actionBars, "forward", fForwardAction); //$NON-NLS-1$
		fBackwardAction = new ScrollRowsAction(increment, IResultPart.BACKWARD);
		fBackwardAction.setActionDefinitionId("dbedit.ui.scroll_backward"); //$NON-NLS-1$
		setGlobalAction(actionBars, "backward", fBackwardAction); //$NON-NLS-1$
		fTopAction = new ScrollRowsAction(increment, IResultPart.TOP);
		fTopAction.setActionDefinitionId("dbedit.ui.scroll_top"); //$NON-NLS-1$
		setGlobalAction(actionBars, "top", fTopAction); //$NON-NLS-1$
		fBottomAction = new ScrollRowsAction(increment, IResultPart.BOTTOM);
		fBottomAction.setActionDefinitionId("dbedit.ui.scroll_bottom"); //$NON-NLS-1$
		setGlobalAction(actionBars, "bottom", fBottomAction); //$NON-NLS-1$
		// Only the forward and backward scroll actions are registered as part listeners, and
		// dispose removes exactly these two.
		getSite().getPage().addPartListener(fForwardAction);
		getSite().getPage().addPartListener(fBackwardAction);

		actionBars.setGlobalActionHandler(ActionFactory.FIND.getId(), 
										  new FindReplaceAction(Platform.getResourceBundle(DbEditPlugin.getDefault().getBundle()), "find.", this)); //$NON-NLS-1$

		action= new IncrementalFindAction(Platform.getResourceBundle(DbEditPlugin.getDefault().getBundle()), "findIncremental.", this, true);//$NON-NLS-1$
		action.setActionDefinitionId("org.eclipse.ui.edit.findIncremental"); //$NON-NLS-1$
		setGlobalAction(actionBars, "FindIncremental", action); //$NON-NLS-1$
		action.setEnabled(true);

		action= new TextAction(this, this, ISourceViewer.CONTENTASSIST_PROPOSALS);
		action.setActionDefinitionId("org.eclipse.ui.edit.text.contentAssist.proposals"); //$NON-NLS-1$
		setGlobalAction(actionBars, "assist", action); //$NON-NLS-1$
		
		action = new SelectStatementAction(fSourceViewer);
		action.setActionDefinitionId("dbedit.ui.sql.selectstatement");
		action.setId("dbedit.ui.actions.SelectStatement");
		setGlobalAction(actionBars, "dbedit.ui.actions.SelectStatement", action); //$NON-NLS-1$
		
		action = new TextAction(this, this, ITextOperationTarget.PREFIX);
		setGlobalAction(actionBars, "dbedit.ui.actions.Comment", action); //$NON-NLS-1$
		
		action = new TextAction(this, this, ITextOperationTarget.STRIP_PREFIX);
		setGlobalAction(actionBars, "dbedit.ui.actions.Uncomment", action); //$NON-NLS-1$

		// The style number goes to AbstractExecuteAction. This view's openNewViewer and
		// openWithReuse decide whether a result gets a fresh tab or replaces the content of an
		// existing one.
		action = new ExecuteAction(this, 1);
		action.setActionDefinitionId("dbedit.ui.sql.executesql"); //$NON-NLS-1$
		setGlobalAction(actionBars, "dbedit.ui.actions.Execute", action); //$NON-NLS-1$

		action = new ExecuteAction(this, 2);
		action.setActionDefinitionId("dbedit.ui.sql.executesql.reuse"); //$NON-NLS-1$
		setGlobalAction(actionBars, "dbedit.ui.actions.ExecuteReuse", action); //$NON-NLS-1$
		
		action = new ExecuteAction(this, 3);
		action.setActionDefinitionId("dbedit.ui.sql.executesql.persist"); //$NON-NLS-1$
		setGlobalAction(actionBars, "dbedit.ui.actions.ExecutePersist", action); //$NON-NLS-1$
		
		fSelectConnectionAction = new SelectConnectionAction(this);
		
		// fClipboard is created in init, which runs before createPartControl, so the copy action
		// receives an existing clipboard.
		fCopyAction = new CopyAction(fClipboard);

		fRefreshAction.setActionDefinitionId("dbedit.ui.refresh"); //$NON-NLS-1$
		setGlobalAction(actionBars, ActionFactory.REFRESH.getId(), fRefreshAction);

		fCancelAction.setActionDefinitionId("dbedit.ui.cancel"); //$NON-NLS-1$
		setGlobalAction(actionBars, "cancel", fCancelAction); //$NON-NLS-1$
	}

	/**
	 * Type 3 shows msg as an error in the view's status line, and any other type shows it as a
	 * normal message. gotoError passes null with type 3 to clear a shown error.
	 */
	public void setStatusMessage(String msg, int type) {
		 switch (type) {
		 	case 3:
					getViewSite().getActionBars().getStatusLineManager().setErrorMessage(msg);
		 			break;
		 	default:
					getViewSite().getActionBars().getStatusLineManager().setMessage(msg);
		 			break;		 	
		 }
	}

	/**
	 * Stores the action for lookup by id, installs it as the global handler for that id, and
	 * registers it with the key binding service so the key binding for its definition id reaches
	 * it.
	 */
	protected void setGlobalAction(IActionBars actionBars, String actionID, IAction action) {
		fGlobalActions.put(actionID, action);
		actionBars.setGlobalActionHandler(actionID, action);
		getSite().getKeyBindingService().registerAction(action);
	}

	
	/**
	 * Called each time the editor popup opens, because its manager removes all items before
	 * showing. updateActions then refreshes enablement so Cut, Copy and Paste match the current
	 * selection. The "additions" group is where contributions to the menu registered in
	 * createPartControl can appear.
	 */
	protected void fillContextMenu(IMenuManager menu) {
		menu.add((IAction)fGlobalActions.get("dbedit.ui.actions.Execute")); //$NON-NLS-1$
		menu.add((IAction)fGlobalActions.get("dbedit.ui.actions.ExecuteReuse")); //$NON-NLS-1$
		menu.add((IAction)fGlobalActions.get("dbedit.ui.actions.ExecutePersist")); //$NON-NLS-1$
		menu.add((IAction)fGlobalActions.get("dbedit.ui.actions.SelectStatement")); //$NON-NLS-1$
		menu.add(new Separator());
		menu.add((IAction)fGlobalActions.get(ITextEditorActionConstants.CUT));
		menu.add((IAction)fGlobalActions.get(ITextEditorActionConstants.COPY));
		menu.add((IAction)fGlobalActions.get(ITextEditorActionConstants.PASTE));
		menu.add((IAction)fGlobalActions.get(ITextEditorActionConstants.SELECT_ALL));
		menu.add(new Separator("additions")); //$NON-NLS-1$
		updateActions();
	}

	/**
	 * Builds a one-column grid layout with no margins or spacing, so the sash fills the whole
	 * view. The editor is the first sash child and the result area the second, and the order of
	 * steps below matters because later steps look up what earlier ones created.
	 */
	public void createPartControl(Composite parent)  {
		GridLayout layout = new GridLayout(1, true);
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		parent.setLayout(layout);
		fSashForm = new SashForm(parent, SWT.VERTICAL);
		fSashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
		IAnnotationAccess access   = new SQLAnnotationAccess();
		// The overview ruler shows error annotations in its header.
		OverviewRuler ruler = new OverviewRuler(access, 10, EditorsPlugin.getDefault().getSharedTextColors());
		ruler.addHeaderAnnotationType("org.eclipse.ui.workbench.texteditor.error"); //$NON-NLS-1$
		fSourceViewer = new SourceViewer(fSashForm, new VerticalRuler(0), ruler, true, SWT.V_SCROLL | SWT.H_SCROLL);
		fSourceViewerDecorationSupport = new SourceViewerDecorationSupport(fSourceViewer, ruler, access, EditorsPlugin.getDefault().getSharedTextColors());
		fSourceViewer.configure(new SQLSourceViewerConfiguration(this, true));
		fSourceViewer.setEditable(true);
		// fDocument is normally set by readTextState. Without a work file, the editor starts with
		// an empty document.
		if (fDocument == null) {
			fDocument = new Document(""); //$NON-NLS-1$
		}
		// Annotation and painter preferences must be set on the decoration support before install,
		// which then reads them from the plugin store.
		configureSourceViewerDecorationSupport();
		fSourceViewerDecorationSupport.install(DbEditPlugin.getDefault().getPreferenceStore());			
		IDocumentPartitioner partitioner = DbEditPlugin.getDefault().getTextTools().createDocumentPartitioner();
		// The partitioner is attached and connected to the document before the viewer receives the
		// document.
		fDocument.setDocumentPartitioner("___sql_partitioning", partitioner); //$NON-NLS-1$
		partitioner.connect(fDocument);
		// The annotation model is created for the work file path inside the plugin state location.
		fSourceViewer.setDocument(fDocument, 
										new SQLAnnotationModel(
											ResourcesPlugin.getWorkspace().getRoot().getFile(
										DbEditPlugin.getDefault().getStateLocation().append(WORK_FILE_NAME)), true));
		StyledText control = fSourceViewer.getTextWidget();
		// Caret and top index are restored asynchronously, after the widget has its content. An
		// offset beyond the current text is ignored, so a shorter text cannot put the caret out of
		// range: a saved offset of 120 with 80 characters of text leaves the caret where it is.
		control.getDisplay().asyncExec(new Runnable() {
			public void run() {
				StyledText control = fSourceViewer.getTextWidget();
				if (control == null)
					return;
				if (fLastCaretPos >= 0 && fLastCaretPos <= control.getCharCount())  {
					control.setCaretOffset(fLastCaretPos);
				}
				fSourceViewer.setTopIndex(fLastTopIndex);
			}
		});
		// Every resize of the text widget copies the sash weights, so the last split is the one
		// saveOtherState writes.
		control.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				fWeights = fSashForm.getWeights();
			}
		});
		control.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				handleKeyPressed(e);
			}
		});
		control.addVerifyKeyListener(new VerifyKeyListener() {
			public void verifyKey(final VerifyEvent event) {
				handleVerifyKeyPressed(event);
			}
		});
		control.addTraverseListener(new TraverseListener() {
			public void keyTraversed(final TraverseEvent event) {
				handleTraverseKey(event);
			}
		});
		// Presses count as one burst while each comes within 500 ms of the previous press. The
		// first press of a burst counts one, so the second quick press of button 1 runs
		// SelectStatement, and counting then restarts. Caret and top index are recorded on every
		// press so they can be persisted.
		control.addMouseListener(new MouseAdapter() {
			private int clickCount;
			private int time;

			public void mouseDown(final MouseEvent e) {
				fLastTopIndex = fSourceViewer.getTopIndex();
				fLastCaretPos = fSourceViewer.getTextWidget().getCaretOffset();
				if (e.time - time < 500) {
					if (e.button == 1 && ++clickCount >=2) {
						IAction action = (IAction) fGlobalActions.get("dbedit.ui.actions.SelectStatement"); //$NON-NLS-1$
						action.run();
						clickCount = 0;
					}
				} else {
					clickCount = (e.button == 1) ? 1 : 0;
				}
				time = e.time;
			}
		});
		control.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				handleDispose();
			}
		});
		// Selection changes refresh cut, copy and paste; text changes refresh undo and redo.
		fSourceViewer.getSelectionProvider().addSelectionChangedListener(getSelectionChangedListener());
		fSourceViewer.addTextListener(getTextListener());
		getSite().setSelectionProvider(fSourceViewer);
		// ResultLayout sizes whichever of the label or tab folder exists, with the progress status
		// line beneath it.
		fResultArea = new Composite(fSashForm, SWT.NONE);
		fResultArea.setLayout(new ResultLayout(this));
		createLabel(fResultArea);
		// createActions must run before initActionBars and updateActions, which look actions up by
		// id in fGlobalActions.
		createActions();
		initActionBars(getViewSite().getActionBars());
		MenuManager manager = new MenuManager("#PopUp");	 //$NON-NLS-1$
		manager.setRemoveAllWhenShown(true);
		manager.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		Menu menu = manager.createContextMenu(control);
		control.setMenu(menu);
		getSite().registerContextMenu(manager, fSourceViewer.getSelectionProvider());
		// This status line is built inside the result area, apart from the workbench status line,
		// and serves the progress of run().
		fStatusLineManager = new StatusLineManager();
		fStatusLineManager.createControl(fResultArea);
		// Weights are applied only now that both sash children exist, because the array needs one
		// entry per child, two here.
		fSashForm.setWeights(fWeights);
		updateActions();
		control.setFont(JFaceResources.getFont(SQL_FONT));
		PlatformUI.getWorkbench().getHelpSystem().setHelp(control, "dbedit.ui.InstantSQLView"); //$NON-NLS-1$
		// The view listens to both preference stores so colour, style and font changes reach the
		// editor. dispose removes both listeners.
		DbEditPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(this);
		WorkbenchPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(this);
	}
	
	private ITextListener getTextListener() {
		return new ITextListener() {
			public void textChanged(TextEvent event) {
				updateContentDependentActions();
			}
		};
	}

	protected final ISelectionChangedListener getSelectionChangedListener() {
		return new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				updateSelectionDependentActions();
			}
		};
	}

	protected void updateSelectionDependentActions() {
		Iterator iterator= fSelectionActions.iterator();
		while (iterator.hasNext())
			updateAction((String)iterator.next());
	}

	protected void updateContentDependentActions() {
		Iterator iterator= fContentActions.iterator();
		while (iterator.hasNext())
			updateAction((String)iterator.next());
	}

	/**
	 * Only actions implementing IUpdate, such as TextAction, re-evaluate their enablement. An
	 * unregistered id gives null, which the instanceof check skips.
	 */
	protected void updateAction(String actionId) {
		IAction action= (IAction)fGlobalActions.get(actionId);
		if (action instanceof IUpdate)
			((IUpdate) action).update();
	}
	
	
	/**
	 * Swaps the tab folder for the description label, first disposing the folder and with it all
	 * its tabs. Only one of fLabel and fResultFolder exists at a time, and ResultLayout relies on
	 * this when choosing what to size. The workbench status message is cleared because no result
	 * is shown any more.
	 */
	private void createLabel(Composite parent) {
		if (fResultFolder != null) {
			fResultFolder.dispose();
			fResultFolder = null;
		}
		fLabel = new Label(parent, SWT.WRAP);
		fLabel.setText(ViewsMessages.getString("InstantSQLView.desc_msg")); //$NON-NLS-1$
		parent.layout();
		getViewSite().getActionBars().getStatusLineManager().setMessage(null);
	}
	
	/**
	 * The reverse swap: disposes the label and creates the tab folder with its tab context menu,
	 * selection handler and double-click handler.
	 */
	private void createResultFolder(Composite parent) {
		if (fLabel != null) {
			fLabel.dispose();
			fLabel = null;
		}
		fResultFolder = new CTabFolder(parent, SWT.TOP | SWT.FLAT);
		// A single colour with an empty percent array gives the selected tab a solid background.
		fResultFolder.setSelectionBackground(
			new Color[] { fResultFolder.getDisplay().getSystemColor(SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW) },
			new int[] {});
		MenuManager manager = new MenuManager();
		manager.setRemoveAllWhenShown(true);
		manager.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillTabMenu(manager);
			}
		});
		fResultFolder.setMenu(manager.createContextMenu(fResultFolder));
		fResultFolder.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				handleTabSelected();
			}
		});
		fResultFolder.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				handleResultFolderDoubleClicked(e);
			}
		});
		parent.layout();
	}

	/**
	 * A double-click within 20 pixels of a tab's left edge, where the tab image is drawn,
	 * refreshes the selected result if refresh is enabled. For a tab starting at x 100, that
	 * covers x 100 to 120. Any other double-click, including one outside every tab, toggles the
	 * maximized pane instead.
	 */
	protected void handleResultFolderDoubleClicked(MouseEvent e) {
		CTabItem item = fResultFolder.getItem(new Point(e.x, e.y));
		if (item != null && e.x <= item.getBounds().x + 20) {
			if (fRefreshAction.isEnabled())
				fRefreshAction.run();
		} else {
			fTogglePanesAction.handleDoubleClick();
		}
	}
	
	/**
	 * Replays the selected tab's status into the status line. A tab still carrying the refreshing
	 * marker reports with id 2, and a finished tab reports with id 3, which handleStatusUpdate
	 * prefixes with the row range. Refresh and cancel are updated afterwards because their monitor
	 * key is the selected tab.
	 */
	protected void handleTabSelected() {
		CTabItem item = fResultFolder.getSelection();
		if (item == null) {
			return;
		}
		IStatusUpdater updater = (IStatusUpdater)item.getData(KEY_UPDATER);
		if (updater == null) {
			return;
		}
		if (item.getData(KEY_REFRESHING) != null) {
			updater.updateStatus(2, ViewsMessages.getString("InstantSQLView.21"));
		} else {
			updater.updateStatus(3, ViewsMessages.getString("InstantSQLView.22"));
		}
		fRefreshAction.update();
		fCancelAction.update();		
	}
	
	/**
	 * Runs on the UI thread through asyncExec, so grids can report from other threads. It returns
	 * early if the folder, the message or the tab is gone by the time it runs.
	 */
	private void handleStatusUpdate(final int id, final String message, final Item item) {
		getSite().getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (fResultFolder == null || message == null || item == null || item.isDisposed()) {
					return;
				}
				GridComposite grid = (GridComposite)item.getData(KEY_GRID);
				ITable table = (ITable)grid.getViewer().getInput(); 
				int from = grid.getScrollIndex();				
				int to = grid.getViewer().getViewFilledIndex();
				String msg = message;
				// For id 3, a prefix is built from the visible row range and, when
				// show_table_count is on, the total row count. With from 0, to 50 and 200 rows,
				// the prefix is 1-50, the InstantSQLView.24 text, then 200. With the count off and
				// from -1, the range condition fails and no prefix is added.
				if (id == 3) {
					int count = DbEditPlugin.getDefault().getPreferenceStore().getBoolean("show_table_count") ? table.getRowCount() : -1; //$NON-NLS-1$
					String prefix = ""; //$NON-NLS-1$
					if ((count > to || from >= 0) && from <= to){
						prefix = new StringBuffer().append(from + 1).append("-").append(to).toString(); //$NON-NLS-1$
					}
					if (count > -1) {
						if (prefix.length() > 0) {
							prefix += ViewsMessages.getString("InstantSQLView.24"); //$NON-NLS-1$
						}
						prefix += count;
					}
					msg = prefix + message;
				}
				getViewSite().getActionBars().getStatusLineManager().setMessage(msg);								
				// Id 3 also clears the refreshing marker, so the next tab selection reports the
				// finished status.
				if (id == 3) {
					item.setData(KEY_REFRESHING, null);	
				}
				// A further asyncExec resets the buttons of the selected tab's statement section
				// to their idle state.
				grid.getControl().getDisplay().asyncExec(new Runnable() {
					public void run() {					
						((TableToolbar)getStatementSection()).updateButtons(false);
					}
				});
			}
		});
	}	
	
	/**
	 * Returns null when there is no folder, no selected tab, or no grid stored on the tab.
	 */
	private GridComposite getSelectedResultGrid() {
		CTabItem item = fResultFolder == null ? null : fResultFolder.getSelection();
		return item == null ? null : (GridComposite)item.getData(KEY_GRID);
	}
	
	private void packColumns() {
		GridComposite grid = getSelectedResultGrid();
		if (grid != null) {
			grid.getViewer().packColumns();
		}
	}
	
	private void fitColumns() {
		GridComposite grid = getSelectedResultGrid();
		if (grid != null) {
			grid.getViewer().fitColumns();
		}
	}
	
	/**
	 * The check mark reflects the ruler-visible marker of the selected tab, so the item shows
	 * whether that tab's statement section is currently shown.
	 */
	private void fillTabMenu(IMenuManager manager) {
		manager.add(fRefreshAction);
		manager.add(fCancelAction);
		manager.add(new Separator());		
		manager.add(fRemoveAction);
		manager.add(fRemoveAllAction);
		manager.add(fRemoveExceptAction);
		manager.add(new Separator());		
		manager.add(fToggleResultAction);
		fToggleResultAction.setChecked(fResultFolder.getSelection().getData(KEY_RULER_VISIBLIE) != null);
	}
	
	private void fillToolbar(IToolBarManager manager) {
		manager.add((IAction)fGlobalActions.get("dbedit.ui.actions.Execute")); //$NON-NLS-1$
		manager.add((IAction)fGlobalActions.get("dbedit.ui.actions.ExecuteReuse")); //$NON-NLS-1$
		manager.add((IAction)fGlobalActions.get("dbedit.ui.actions.ExecutePersist")); //$NON-NLS-1$
		
		manager.add(new Separator());		
		manager.add(fTogglePanesAction);

		manager.add(new Separator());		
		manager.add(fSelectConnectionAction);
		
	}
	
	private void fillViewMenu(IMenuManager manager) {
		manager.add((IAction)fGlobalActions.get("assist_show_all_catalogs")); //$NON-NLS-1$
	}

	/**
	 * Fills the toolbar and view menu once. updateActionBars makes the global handlers installed
	 * in createActions take effect.
	 */
	private void initActionBars(IActionBars actionBars) {
		fillToolbar(actionBars.getToolBarManager());	
		fillViewMenu(actionBars.getMenuManager());
		actionBars.updateActionBars();
	}

	/**
	 * Records caret and top index on every key press for persistence, then handles Ctrl chords.
	 * SWT reports Ctrl plus a letter as that letter's control code, its position in the alphabet,
	 * so A is 1, E is 5 and F is 6. Shift is checked separately for A and F. Ctrl+Space opens
	 * content assist and then returns focus to the text.
	 */
	final void handleKeyPressed(KeyEvent evt) {
		fLastTopIndex = fSourceViewer.getTopIndex();
		fLastCaretPos = fSourceViewer.getTextWidget().getCaretOffset();
		if ((evt.stateMask & SWT.CTRL) == 0) {
			return;
		}
		switch (evt.character) {
		case ' ':	// Ctrl+Space
			fSourceViewer.doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
			fSourceViewer.getControl().setFocus();
			break;
		case 1:	// Ctrl+Shift+A
			if ((evt.stateMask & SWT.SHIFT) > 0) {			
				((IAction) fGlobalActions.get("dbedit.ui.actions.SelectStatement")).run(); //$NON-NLS-1$
			}
			break;
		case 5:	// Ctrl+E
			((IAction) fGlobalActions.get("dbedit.ui.actions.Execute")).run(); //$NON-NLS-1$
			break;
		case 6:	// Ctrl+Shift+F
			if ((evt.stateMask & SWT.SHIFT) > 0)
			fSourceViewer.doOperation(ISourceViewer.FORMAT);
			break;
		}
	}
	
	/**
	 * Escape does not traverse out of the text or the grid, so focus stays where it is.
	 */
	private void handleTraverseKey(TraverseEvent event)
	{
		if(event.character == SWT.ESC) {
			event.doit = false;
		}
	}

	/**
	 * Vetoes the same Ctrl chords that handleKeyPressed acts on, so the text widget does not also
	 * process them. Ctrl+A is vetoed even without Shift. Events already vetoed elsewhere are left
	 * untouched.
	 */
	private void handleVerifyKeyPressed(VerifyEvent event) {
		if (! event.doit) {
			return;
		}
		if ((event.stateMask & SWT.CTRL) == 0) {
			return;
		}
		switch(event.character) {
			case 1:
			case 5:
			case 6:
			case ' ':
				event.doit = false;
				break;
		}
	}

	/**
	 * Runs the operation with progress shown in the view's own status line. If another operation
	 * is still showing, the user confirms first, through a dialog that can be suppressed by the
	 * sql_repeated_fork preference, and declining returns without running. The layout that reveals
	 * the status line waits 500 ms, so short operations never show it.
	 */
	public void run(boolean fork, boolean cancelable, IRunnableWithProgress runnable) throws InvocationTargetException, InterruptedException {
		if (fStatusVisible) {
			if (!MessageDialogWithPreference.openConfirm(
					getSite().getShell(), 
					ViewsMessages.getString("ProgressView.0"), 
					ViewsMessages.getString("InstantSQLView.23"),
					"sql_repeated_fork")) { //$NON-NLS-1$
				return;
			}
		}
		fStatusVisible = true;
		Runnable layoutOp = new Runnable() {
			public void run() {
				fStatusLineManager.getControl().getParent().layout();
			}
		};
		fStatusLineManager.setCancelEnabled(cancelable);
		fStatusLineManager.getControl().getDisplay().timerExec(500, layoutOp);
		// The finally block always clears the flag, cancels any pending layout with timerExec -1
		// and lays out again, which hides the status line even if the operation throws or is
		// interrupted.
		try {
			ModalContext.run(runnable, fork, fStatusLineManager.getProgressMonitor(), getSite().getShell().getDisplay());
		} finally {
			fStatusVisible = false;
			fStatusLineManager.getControl().getDisplay().timerExec(-1, layoutOp);
			fStatusLineManager.getControl().getParent().layout();
		}
	}
	
	/**
	 * Clears any error message left by gotoError or an execution when the view gains focus.
	 */
	public void setFocus() {
		if (fSourceViewer != null && !fSourceViewer.getControl().isDisposed()) {
			 fSourceViewer.getControl().setFocus();
		}
		getViewSite().getActionBars().getStatusLineManager().setErrorMessage(null);
	}

	/**
	 * Shows the table in a tab. With reuse, it takes the selected tab, or the last tab when none
	 * is selected, and creates a new tab only when the folder is empty. Without reuse, a new tab
	 * is always added. An existing tab control is disposed before the new result control is built.
	 * The final ToggleResultAction run applies that action's current check state to the new tab.
	 */
	protected void addResultTab(ITable table, boolean reuse) {
		CTabItem item = null;
		if (fResultFolder == null) {
			createResultFolder(fResultArea);
		}
		if (reuse) {
			item = fResultFolder.getSelection();
			if (item == null && fResultFolder.getItemCount() > 0) {
				item = fResultFolder.getItem(fResultFolder.getItemCount() - 1);
			}
		}
		if (!reuse || item == null) {
			item = new CTabItem(fResultFolder, SWT.NONE);
			item.setText(ViewsMessages.getString("InstantSQLView.result_title")); //$NON-NLS-1$	
			item.setImage(Images.getImage("icons/full/clcl16/refresh1.gif")); //$NON-NLS-1$
		}
		if (item.getControl() != null) {
			item.getControl().dispose();
		}
		// The tab is selected before its control is built, because RulerLayout and the progress
		// monitor factory work on the selected tab.
		fResultFolder.setSelection(item);
		createResultControl(fResultFolder, item, table);
		updateActions();
		fToggleResultAction.run();
	}

	/**
	 * Builds a composite laid out by RulerLayout that holds the grid and its toolbar, and stores
	 * the grid, updater and markers on the tab. The table's query becomes the tab tooltip when it
	 * is a String. The grid is read-only and scrolls by row_inc_count rows, starting at row 0. The
	 * refreshing marker makes status reports count as in progress until an id 3 update clears it.
	 */
	private void createResultControl(Composite parent, CTabItem item, ITable table) {
		item.setData(KEY_RULER_VISIBLIE, new Object());
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new RulerLayout(this));
		Object data = table.getUserData(ITable.KEY_QUERY);
		item.setToolTipText(data instanceof String ? (String)data : null);
		IStatusUpdater updater = new StatusUpdater(item);
		item.setData(KEY_UPDATER, updater);
		GridComposite result = new GridComposite(composite, updater, createProgressMonitorFactory());
		IPreferenceStore store = DbEditPlugin.getDefault().getPreferenceStore();
		int increment = store.getInt("row_inc_count"); //$NON-NLS-1$
		createButtons(composite, result, increment);
		result.setScrollPosition(0, increment);
		result.setScrollIncrement(increment);
		result.setReadOnly(true);
		result.setInput(table);
		item.setData(KEY_GRID, result);
		item.setData(KEY_REFRESHING, new Object());
		item.setControl(composite);
		// Fetch start and end switch fToolbar's buttons. fToolbar holds the toolbar created most
		// recently, by createButtons for the newest tab.
		result.getViewer().addProgressListener(new IProgressListener() {
			public void progressChanged(final ProgressEvent event) {
				switch (event.what) {
					case IProgressListener.STARTED:
						fToolbar.updateButtons(true);
					break;
					case IProgressListener.ENDED:
						fToolbar.updateButtons(false);
					break;					
				}
			}
		});
		// The copy action follows the grid's selection, so both the menu item and Ctrl+Insert copy
		// what the grid has selected.
		result.addSelectionChangedListener(fCopyAction);
		MenuManager manager = new MenuManager();
		manager.setRemoveAllWhenShown(true);
		manager.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillResultContextMenu(manager);
			}
		});
		Menu contextMenu = manager.createContextMenu(result.getControl());
		result.getControl().setMenu(contextMenu);
		result.getControl().addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				handleResultKeyReleased(e);
			}
		});
		result.getControl().addTraverseListener(new TraverseListener() {
			public void keyTraversed(final TraverseEvent event) {
				handleTraverseKey(event);
			}
		});
	}
	
	/**
	 * Overwrites fToolbar each time, so it always refers to the toolbar of the latest result tab.
	 */
	private void createButtons(Composite parent, GridComposite grid, int increment) {
		fToolbar = new TableToolbar(parent, grid, null, increment);
		((GridLayout)fToolbar.getLayout()).marginHeight = 2;
		fToolbar.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
	}
	
	/**
	 * Copies only on Ctrl+Insert with no other modifier, because stateMask must equal CTRL
	 * exactly.
	 */
	protected void handleResultKeyReleased(KeyEvent evt) {
		if (evt.stateMask == SWT.CTRL && evt.keyCode == SWT.INSERT) {
			fCopyAction.run();
		}
	}
		
	protected void fillResultContextMenu(IMenuManager manager) {
		manager.add(fCopyAction);
		manager.add(new Separator());
		manager.add(fRefreshAction);
		manager.add(fCancelAction);
		manager.add(new Separator());
		manager.add(fPackColumnsAction);
		manager.add(fFitColumnsAction);
	}

	/**
	 * Each fetch asks this factory for a monitor. The monitor is filed under the tab selected at
	 * that moment, the same key RefreshAction and CancelAction use, and both actions are updated
	 * at once. With no selected tab, a NullProgressMonitor is returned and nothing is registered.
	 */
	private IProgressMonitorFactory createProgressMonitorFactory() {
		return new IProgressMonitorFactory() {
			public IProgressMonitor createProgressMonitor() {
				CTabItem item = fResultFolder.getSelection();
				if (item == null) {
					return new NullProgressMonitor();
				}
				IProgressMonitor monitor = new ProgressMonitor(InstantSQLView.this);
				fMonitors.put(item, monitor);
				fRefreshAction.update();
				fCancelAction.update();
				return monitor;
			}
		};	
	}
	
	/**
	 * Under a busy cursor, disposes each non-null tab with its control, flushing the table its
	 * grid showed. Null entries are skipped, which RemoveExceptAction uses to keep the selected
	 * tab. When no tab remains, the folder is replaced by the description label. Actions are
	 * updated afterwards so ExecuteReuse turns off once no tab is left.
	 */
	private void removeResultTabs(final CTabItem[] items) {
		BusyIndicator.showWhile(fResultFolder.getDisplay(), new Runnable () {
			public void run() {
				for (int i = 0; i < items.length; i ++) {
					CTabItem item = items[i];
					if (item != null) {
						if (item.getControl() != null) {
							item.getControl().dispose();
						}
						GridComposite grid = (GridComposite)item.getData(KEY_GRID);
						ITable table = (ITable)grid.getViewer().getInput();
						table.flush();
						item.dispose();
					} 
				}
				fResultFolder.layout();
				if (fResultFolder.getItemCount() == 0) {
					createLabel(fResultArea);
				}
				updateActions();
			}
		});
	}
	
	/**
	 * ExecuteReuse needs a tab to reuse, so it is enabled only while the folder holds at least one
	 * tab.
	 */
	private void updateActions() {
		IAction action = (IAction)fGlobalActions.get("dbedit.ui.actions.ExecuteReuse"); //$NON-NLS-1$
		action.setEnabled(fResultFolder != null && fResultFolder.getItemCount() > 0);
		Iterator iterator = fSelectionActions.iterator();
		while (iterator.hasNext()) {
			action = (IAction) fGlobalActions.get(iterator.next());
			if (action instanceof IUpdate) {
				((IUpdate) action).update();
			}
		}
		fRefreshAction.update();
	}
	
	/**
	 * First child of the selected tab's composite. RulerLayout and ToggleResultAction treat it as
	 * the section above the grid, and handleStatusUpdate casts it to TableToolbar. Returns null
	 * when no tab is selected.
	 */
	private Control getStatementSection() {
		CTabItem item = fResultFolder.getSelection();
		return item == null ? null : ((Composite)item.getControl()).getChildren()[0];
	}
	
	/**
	 * Second child of the selected tab's composite, laid out below the statement section or over
	 * the whole composite.
	 */
	private Control getResultSection() {
		CTabItem item = fResultFolder.getSelection();
		return item == null ? null : ((Composite)item.getControl()).getChildren()[1];
	}

	/**
	 * Creates the clipboard and loads the saved text and settings before createPartControl, which
	 * uses fDocument, fWeights and the caret values.
	 */
	public void init(IViewSite site) throws PartInitException {
		super.init(site);
		fClipboard = new Clipboard(site.getShell().getDisplay());
		readTextState();
		readOtherState();
		site.getPage().addPartListener(this);
	}
	
	/**
	 * Sizes a buffer from the file length and reads until the buffer is full or the reader reports
	 * end of file. c counts the characters actually read, and only those are used, since the byte
	 * length can exceed the character count. A missing file is the normal first-use case and
	 * leaves fDocument null; other failures are logged.
	 */
	private void readTextState() {
		try {
			File file = DbEditPlugin.getDefault().getStateLocation().append(WORK_FILE_NAME).toFile();
			FileReader reader = new FileReader(file);
			char[] buf = new char[(int)file.length()];
			int c = 0;
			for (int r; c < buf.length && (r = reader.read(buf, c, buf.length - c)) != -1; c += r);
			reader.close();
			fDocument = new Document(new String(buf, 0, c));
		} catch (FileNotFoundException fnf) {
		} catch (Exception ex) {
			DbEditPlugin.logError("Cannot read InstantSQLView state", ex); //$NON-NLS-1$
		}
	}

	/**
	 * Unset or zero weights fall back to 30 and 70, which gives the editor 30 percent of the sash.
	 */
	private void readOtherState() {
		IPreferenceStore store = DbEditPlugin.getDefault().getPreferenceStore();
		fWeights[0] = store.getInt(PREF_KEY_WEIGHT1);
		fWeights[1] = store.getInt(PREF_KEY_WEIGHT2);
		if (fWeights[0] == 0) {
			fWeights[0] = 30;
		}
		if (fWeights[1] == 0) {
			fWeights[1] = 70;
		}
		fLastCaretPos = store.getInt(PREF_KEY_OFFSET);
		fLastTopIndex = store.getInt(PREF_KEY_TOP);
	}

	/**
	 * Writes the whole document to the work file, and deletes the file when the text was empty so
	 * the next start behaves like a first use.
	 */
	private void saveTextState() {
		if (fDocument == null) {
			return;
		}
		try {
			File file = DbEditPlugin.getDefault().getStateLocation().append(WORK_FILE_NAME).toFile();
			FileWriter writer = new FileWriter(file);
			writer.write(fDocument.get());
			writer.close();
			if (file.length() == 0) {
				file.delete();
			}
		} catch (IOException ex) {
			DbEditPlugin.logError("Cannot write InstantSQLView state", ex);			 //$NON-NLS-1$
		}
	}
	
	private void saveOtherState() {
		IPreferenceStore store = DbEditPlugin.getDefault().getPreferenceStore();
		store.setValue(PREF_KEY_WEIGHT1, fWeights[0]);
		store.setValue(PREF_KEY_WEIGHT2, fWeights[1]);
		store.setValue(PREF_KEY_OFFSET, fLastCaretPos);
		store.setValue(PREF_KEY_TOP, fLastTopIndex);
	}
	
	/**
	 * TextAction and the find actions adapt the view to the source viewer's ITextOperationTarget
	 * and IFindReplaceTarget. IActiveDatabaseProvider yields the connection selector, and
	 * IResultPart yields the selected grid, which can be null.
	 */
	public Object getAdapter(Class adapter) {			
		if (ITextOperationTarget.class.equals(adapter)) {
			return fSourceViewer.getTextOperationTarget();
		} else if (IFindReplaceTarget.class.equals(adapter)) {
			return fSourceViewer.getFindReplaceTarget();
		} else if (IActiveDatabaseProvider.class.equals(adapter)) {
			return fSelectConnectionAction;
		} else if (IResultPart.class.equals(adapter)) {
			return getSelectedResultGrid();
		}

		return super.getAdapter(adapter);
	}
	
	/**
	 * Runs from the text widget's dispose listener, while the document still exists. It drops the
	 * document afterwards, so a later saveTextState returns early.
	 */
	protected void handleDispose() {		
		saveTextState();
		saveOtherState();			
		fDocument = null;
	}

	/**
	 * Removes the listeners, clipboard and decoration support set up in init, createActions and
	 * createPartControl.
	 */
	public void dispose() {
		getSite().getPage().removePartListener(this);
		getSite().getPage().removePartListener(fForwardAction);
		getSite().getPage().removePartListener(fBackwardAction);
		if (fClipboard != null) {
			fClipboard.dispose();
		}
		DbEditPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(this);
		WorkbenchPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(this);
		fSourceViewerDecorationSupport.dispose();
		super.dispose();
	}

	/**
	 * When this view activates, key bindings from the SQL, table and text editor scopes are
	 * enabled for it.
	 */
	public void partActivated(final IWorkbenchPart part) {
		if (part == this) {
			getSite().getKeyBindingService().setScopes(new String[] { "dbedit.ui.sqlScope", "dbedit.ui.tableScope", "org.eclipse.ui.textEditorScope" } ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}	
	}
	
	public void partBroughtToTop(final IWorkbenchPart part)  {
	}

	public void partDeactivated(IWorkbenchPart part){
	}
	public void partClosed(IWorkbenchPart part)  {
	}	
	public void partOpened(IWorkbenchPart part)  {		
	}

	/**
	 * Colour, style and syntax extension preferences only change how text is presented, so the
	 * text is re-highlighted. A change to the SQL font key resets the widget font.
	 */
	public void propertyChange(final PropertyChangeEvent event) {
		String name = event.getProperty();
		if (name.startsWith("color_") ||  //$NON-NLS-1$
			name.startsWith("style_") ||  //$NON-NLS-1$
			"syntaxExtension".equals(name)) { //$NON-NLS-1$
			fSourceViewer.invalidateTextPresentation();
		}
		if (SQL_FONT.equals(name)) {
			fSourceViewer.getTextWidget().setFont(JFaceResources.getFont(SQL_FONT));
		}	
	}
	
	/**
	 * Copies all marker annotation preferences and the painter keys into the decoration support.
	 * This must happen before install.
	 */
	protected void configureSourceViewerDecorationSupport() {

		Iterator e= fAnnotationPreferences.getAnnotationPreferences().iterator();
		while (e.hasNext())
			fSourceViewerDecorationSupport.setAnnotationPreference((AnnotationPreference) e.next());
			
		fSourceViewerDecorationSupport.setCursorLinePainterPreferenceKeys("currentLine", "currentLineColor"); //$NON-NLS-1$ //$NON-NLS-2$
		fSourceViewerDecorationSupport.setMarginPainterPreferenceKeys("printMargin", "printMarginColor", "printMarginColumn"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		fSourceViewerDecorationSupport.setSymbolicFontName(SQL_FONT);
		fSourceViewerDecorationSupport.setMatchingCharacterPainterPreferenceKeys("matchingBrackets", "matchingBracketsColor"); //$NON-NLS-1$ //$NON-NLS-2$
		fSourceViewerDecorationSupport.setCharacterPairMatcher(new CharacterMatcher());
	}
	
	/**
	 * Finds the nearest SQL annotation from the current selection offset in the given direction,
	 * wrapping at the ends of the document. For a marker-backed annotation, the marker is also
	 * shown in the task list view when that view is open. The annotation range is selected and its
	 * message shown as an error. If none is found, the error message is cleared.
	 */
	public void gotoError(boolean forward) {
		ISelectionProvider provider = fSourceViewer.getSelectionProvider();
		ITextSelection s = (ITextSelection) provider.getSelection();
		Position errorPosition = new Position(0,0);
		ISQLAnnotation nextError = getNextError(s.getOffset(), forward, errorPosition);
		if (nextError != null) {
			IMarker marker = null;
			if (nextError instanceof MarkerAnnotation) {
				marker = ((MarkerAnnotation)nextError).getMarker();
			}
			if (marker != null) {
				IWorkbenchPage page = getSite().getPage();
				IViewPart view;
				view= view  = page.findView(IPageLayout.ID_TASK_LIST);
				if (view != null) {
					MarkerSupportInternalUtilities.showMarker(view, marker);
				}
			}
			selectAndReveal(errorPosition.getOffset(), errorPosition.getLength());
			setStatusMessage(nextError.getMessage(), 3);
		} else {
			setStatusMessage(null, 3);
		}
	}
	
	/**
	 * Skips annotations that are not ISQLAnnotation and any whose range contains the offset.
	 * Distance wraps around the end of the document: with length 100 and offset 50, going forward
	 * to an error at 20 gives 100 - 50 + 20 = 70, while one at 60 gives 10 and wins. Going
	 * backward to 60 gives 50 + 100 - 60 = 90. On a tie, the first annotation found is kept.
	 * errorPosition stays 0,0 when nothing is found.
	 */
	private ISQLAnnotation getNextError(int offset, boolean forward, Position errorPosition) {
		
		ISQLAnnotation nextError = null;

		Position nextErrorPosition = null;
		int endOfDocument = fDocument.getLength();
		int distance = 0;

		IAnnotationModel model= fSourceViewer.getAnnotationModel();

		Iterator e= model.getAnnotationIterator();
		while (e.hasNext()) {
			Annotation annotation= (Annotation) e.next();
			if (!(annotation instanceof ISQLAnnotation)) {
				continue;
			}
			ISQLAnnotation sqlAnnotation = (ISQLAnnotation)annotation;
			Position p= model.getPosition((Annotation)sqlAnnotation);
			
			if (p.includes(offset)) 
				continue;

			int currentDistance= 0;
			
			if (forward) {
				currentDistance= p.getOffset() - offset;
				if (currentDistance < 0)
					currentDistance= endOfDocument - offset + p.getOffset();
			} else {
				currentDistance= offset - p.getOffset();
				if (currentDistance < 0)
					currentDistance= offset + endOfDocument - p.getOffset();
			}
			
			if (nextError == null || currentDistance < distance) {
				distance= currentDistance;
				nextError= sqlAnnotation;
				nextErrorPosition= p;
			}
		}

		if (nextErrorPosition != null) {
			errorPosition.setOffset(nextErrorPosition.getOffset());
			errorPosition.setLength(nextErrorPosition.getLength());
		}

		return nextError;
	}
	
	/**
	 * Redraw is suspended while the range is revealed and selected, so scrolling and selection are
	 * painted once together.
	 */
	public void selectAndReveal(int start, int length) {
		
		if (fSourceViewer == null) {
			return;
		}

		StyledText widget = fSourceViewer.getTextWidget();
		
		widget.setRedraw(false);
		fSourceViewer.revealRange(start, length);
		fSourceViewer.setSelectedRange(start, length);
		widget.setRedraw(true);
	}
	
	/**
	 * Only done() differs from a null monitor: it removes this monitor's entry from the view's map
	 * and updates refresh and cancel. Iteration stops right after the removal, because continuing
	 * over the entry set after Map.remove would fail.
	 */
	private static class ProgressMonitor extends NullProgressMonitor {
		ProgressMonitor(InstantSQLView view) {
			fView = view;
		}
		public void done() {
			for(Iterator i = fView.fMonitors.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry)i.next();
				if (equals(entry.getValue())) {
					fView.fMonitors.remove(entry.getKey());
					fView.fRefreshAction.update();
					fView.fCancelAction.update();				
					break;
				}
			}
		}
		private InstantSQLView fView;
	}
	
	/**
	 * Connects AbstractExecuteAction to the view. New and reused results go to addResultTab,
	 * status messages go through syncExec to setStatusMessage, and the SQL to run is the selected
	 * text or, with no selection, the whole text.
	 */
	static class ExecuteAction extends AbstractExecuteAction {
		public ExecuteAction(InstantSQLView view, int executeStyle) {
			super(view.getSite().getShell(), view, executeStyle);
			this.view = view;
		}
		protected void openNewViewer(ITable table) {
			view.addResultTab(table, false);
		}
		protected void openWithReuse(ITable table) {
			view.addResultTab(table, true);
		}
		/**
		 * syncExec lets callers off the UI thread update the status line, and it waits until the
		 * update is done.
		 */
		protected void setStatusMessage(final String msg, final int type) {
			view.fResultArea.getDisplay().syncExec(new Runnable() {
				public void run() {
					view.setStatusMessage(msg, type);
				}
			});
		}
		protected void updateViews() {
		}
		protected String getTextSelection() {
			if (view.fSourceViewer.getTextWidget().getSelectionCount() > 0) {
				return view.fSourceViewer.getTextWidget().getSelectionText();
			} else {
				return view.fSourceViewer.getTextWidget().getText();
			}
		}
		private InstantSQLView view;
	}

	private static class RemoveAction extends Action {
		public RemoveAction(InstantSQLView view) {
			super(ViewsMessages.getString("InstantSQLView.remove_txt")); //$NON-NLS-1$
			this.view = view;
		}
		public void run() {
			view.removeResultTabs(new CTabItem[] { view.fResultFolder.getSelection() } );
		}
		private InstantSQLView view;
	}

	private static class RemoveAllAction extends Action {
		public RemoveAllAction(InstantSQLView view) {
			super(ViewsMessages.getString("InstantSQLView.remove_all_txt")); //$NON-NLS-1$
			this.view = view;
		}
		public void run() {
			view.removeResultTabs(view.fResultFolder.getItems()); 
		}
		private InstantSQLView view;
	}

	/**
	 * Sets the selected tab's slot in the array to null, so removeResultTabs skips it and closes
	 * every other tab.
	 */
	private static class RemoveExceptAction extends Action {
		public RemoveExceptAction(InstantSQLView view) {
			super(ViewsMessages.getString("InstantSQLView.remove_except_txt")); //$NON-NLS-1$
			this.view = view;
		}
		public void run() {
			CTabItem[] items = view.fResultFolder.getItems();
			CTabItem item = view.fResultFolder.getSelection();
			for (int i = 0; i < items.length; i ++) {
				if (item == items[i]) {
					items[i] = null;
				}
			}
			view.removeResultTabs(items);
		}
		private InstantSQLView view;
	}
	
	/**
	 * Shows or hides the selected tab's statement section as the check state says, recording the
	 * choice on the tab for RulerLayout and the tab menu. One check state is shared by all tabs,
	 * and addResultTab runs this action so each new tab follows it.
	 */
	private static class ToggleResultAction extends Action {
		public ToggleResultAction(InstantSQLView view) {
			super(ViewsMessages.getString("InstantSQLView.toggle_text")); //$NON-NLS-1$
			this.view = view;
			setChecked(false);
		}
		public void run() {
			toggleView(isChecked());
		}
		private void toggleView(boolean visible) {
			CTabItem item = view.fResultFolder.getSelection();
			if (item == null) {
				return;
			}
			item.setData(KEY_RULER_VISIBLIE, visible ? new Object() : null);
			Control statementSection = view.getStatementSection();
			statementSection.setVisible(visible);
			statementSection.getParent().layout();
		}
		private InstantSQLView view;
	}
	
	/**
	 * When checked, maximizes one sash child; when unchecked, shows both again.
	 * getMaximizedControl flips state on each call, so successive checked runs alternate: first
	 * the editor, as state becomes true, then the result area. handleDoubleClick presets state to
	 * true, so its flip makes state false and, when that double-click checks the action, the
	 * result area is maximized.
	 */
	private static class TogglePanesAction extends Action {
		public TogglePanesAction(InstantSQLView view) {
			super(ViewsMessages.getString("InstantSQLView.0")); //$NON-NLS-1$
			this.view = view;
			setToolTipText(ViewsMessages.getString("InstantSQLView.1")); //$NON-NLS-1$
			setImageDescriptor(Images.getEnabledImageDescriptor("togglepanes.gif")); //$NON-NLS-1$			
			setChecked(false);
		}
		private Control getMaximizedControl() {
			return (state = !state) ? view.fSashForm.getChildren()[0] : view.fSashForm.getChildren()[1];
		}
		public void run() {
			view.fSashForm.setMaximizedControl(isChecked() ? getMaximizedControl() : null);
		}
		public void handleDoubleClick() {
			state = true;
			setChecked(!isChecked());
			run();
		}
		private boolean state;
		private InstantSQLView view;
	}

	/**
	 * Refresh marks the selected tab as refreshing and reloads its grid, and does nothing without
	 * a grid. The monitor key is the selected tab, matching the key the monitor factory uses.
	 */
	static class RefreshAction extends ProgressAction {
		public RefreshAction(InstantSQLView view, Map monitors) {
			super(
				ViewsMessages.getString("InstantSQLView.2"), 
				monitors, 
				new ImageDescriptor[] {
					Images.getImageDescriptor("icons/full/clcl16/refresh1.gif"),
					Images.getImageDescriptor("icons/full/clcl16/refresh2.gif"),
					Images.getImageDescriptor("icons/full/clcl16/refresh3.gif"),
					Images.getImageDescriptor("icons/full/clcl16/refresh4.gif")
				});
			this.view = view;
		}
		public void run() {
			GridComposite grid = view.getSelectedResultGrid();
			if (grid != null) { 
				view.fResultFolder.getSelection().setData(KEY_REFRESHING, new Object());
				grid.refresh();
			}
		}
		protected Object getMonitorKey() {
			return view.fResultFolder.getSelection();
		}
		protected boolean isActive() {
			return !fMonitors.isEmpty();
		}		
		/**
		 * Enabled when the selected tab has no monitor or its monitor is cancelled. While the
		 * inherited fRunning flag is set, every tab still marked refreshing gets the action's
		 * current image descriptor. Otherwise, an enabled action calls the inherited stopProcess
		 * and a disabled one calls startProcess.
		 */
		public void update() {
			if (view.fResultFolder == null) {
				return;
			}
			IProgressMonitor monitor = getMonitor();
			setEnabled(monitor == null || monitor.isCanceled());
			if (isEnabled() || fRunning) {
				if (fRunning) {					
					CTabItem[] items = view.fResultFolder.getItems();
					for (int i = 0; i < items.length; i ++) {
						final CTabItem item = items[i];
						if (item != null) {
							item.getDisplay().syncExec(new Runnable() {
								public void run() {
									if (item.isDisposed()) {
										return;
									}
									if (item.getData(KEY_REFRESHING) == null) {
										return;
									}
									item.setImage(Images.getImage(getImageDescriptor()));
								}
							});
						}
					}
					return;
				} 
				stopProcess();
				return;
			}
			startProcess();
		}
		private InstantSQLView view;
	}

	private static class CancelAction extends ProgressAction {
		public CancelAction(InstantSQLView view, Map monitors) {
			super(
				ViewsMessages.getString("InstantSQLView.25"), //$NON-NLS-1$
				monitors, 
				Images.getImageDescriptor("icons/full/clcl16/stop.gif")
				);
			this.view = view;
		}
		/**
		 * Cancels the selected tab's monitor, if there is one, then stops the inherited process
		 * and updates enablement.
		 */
		public void run() {
			IProgressMonitor monitor = getMonitor();
			if (monitor != null) { 
				monitor.setCanceled(true);
			}
			stopProcess();
			update();
		}
		protected Object getMonitorKey() {
			return view.fResultFolder.getSelection();
		}		
		private InstantSQLView view;
	}
	
	private static class PackColumnsAction extends Action {
		public PackColumnsAction(InstantSQLView view) {
			super(ViewsMessages.getString("InstantSQLView.3"));
			this.view = view;
		}
		public void run() {
			view.packColumns();
		}
		private InstantSQLView view;
	}

	private static class FitColumnsAction extends Action {
		public FitColumnsAction(InstantSQLView view) {
			super(ViewsMessages.getString("InstantSQLView.4"));
			this.view = view;
		}
		public void run() {
			view.fitColumns();
		}
		private InstantSQLView view;
	}
	
	private static class GotoErrorAction extends Action{
		public GotoErrorAction(InstantSQLView view, boolean forward) {
			this.view = view;
			this.forward = forward;
		}
		public void run() {
			view.gotoError(forward);
		}
		private boolean forward;
		private InstantSQLView view;
	}

	private class StatusUpdater implements IStatusUpdater {
		public StatusUpdater(Item item) {
			fItem = item;
		}
		public void updateStatus(int id, String message) {
			handleStatusUpdate(id, message, fItem);
		}
		private Item fItem;
	}
	
	/**
	 * Lays out a result tab's composite. When the selected tab's ruler marker is set, the
	 * statement section gets a 24-pixel strip at the top and the result the rest: in a 400 by 300
	 * area, that is 400 by 24, and 400 by 276 at y 24. Otherwise, the result fills the area and
	 * the statement section only moves to x 1, keeping its size. The preferred size is the last
	 * child's size, plus the statement height while that section is visible.
	 */
	private static class RulerLayout extends Layout {
		RulerLayout(InstantSQLView view) {
			this.view = view;
		}
		protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
			Control[] children = composite.getChildren();
			Point s = children[children.length - 1].computeSize(-1, -1, flushCache);
			Control statementSection = view.getStatementSection();
			if (statementSection != null && statementSection.isVisible()) {
				s.y += statementSection.getBounds().height;
			}
			return s;
		}
		protected void layout(Composite composite, boolean flushCache) {
			boolean visible = view.fResultFolder.getSelection() != null && view.fResultFolder.getSelection().getData(KEY_RULER_VISIBLIE) != null;
			Rectangle clArea = composite.getClientArea();
			Control statementSection = view.getStatementSection();
			Control resultSection = view.getResultSection();
			if (statementSection != null && visible) {
				int rulerHeight = 24;
				statementSection.setBounds(0, 0, clArea.width, rulerHeight);
				resultSection.setBounds(0, rulerHeight, clArea.width, clArea.height - rulerHeight);
			} else {
				resultSection.setBounds(0, 0, clArea.width, clArea.height);
				statementSection.setLocation(1, 0);
			}
		}	
		private InstantSQLView view;
	}
	
	/**
	 * Gives the label or the tab folder, whichever exists, the full area minus the status line.
	 * The status line takes its preferred height at the bottom while run() is active and zero
	 * height otherwise. The preferred size comes from the last child.
	 */
	private static class ResultLayout extends Layout {
		ResultLayout(InstantSQLView view) {
			this.view = view;
		}
		protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
			Control[] children = composite.getChildren();
			return children[children.length - 1].computeSize(-1, -1, flushCache);
		}
		protected void layout(Composite composite, boolean flushCache) {
			Rectangle clArea = composite.getClientArea();			
			Control control = view.fResultFolder != null ? view.fResultFolder : view.fLabel;
			int statusHeight = 0;
			if (view.fStatusVisible) {
				statusHeight = view.fStatusLineManager.getControl().computeSize(-1, -1).y; 				
			}
			control.setBounds(0, 0, clArea.width, clArea.height - statusHeight);
			if (view.fStatusLineManager != null){
				view.fStatusLineManager.getControl().setBounds(0, clArea.height - statusHeight, clArea.width, statusHeight);
			}
		}
		private InstantSQLView view;
	}

	/**
	 * Forwards one ITextOperationTarget operation. The view passes itself as target provider, so
	 * the target is the source viewer's, found through getAdapter when update first runs. The
	 * action is enabled only while the target can perform the operation.
	 */
	private static class TextAction extends Action implements IUpdate 	{
		public TextAction(InstantSQLView view, ITextOperationTarget target, int operationCode) {
			this.view = view;
			fOperationCode= -1;
			fOperationTarget= target;
			fOperationCode= operationCode;
			update();
		}
		public TextAction(InstantSQLView view, IAdaptable targetProvider, int operationCode) {
			this.view = view;
			fOperationCode= -1;
			fTargetProvider= targetProvider;
			fOperationCode= operationCode;
			update();
		}
		/**
		 * Select All acts on the result grid instead of the text when the grid has focus. Setting
		 * the viewer's selection to itself notifies selection listeners such as the copy action.
		 */
		public void run() {
			if (fOperationCode != -1  && fOperationTarget != null) {
				if (fOperationCode == ITextOperationTarget.SELECT_ALL) {
					GridComposite grid = view.getSelectedResultGrid();
					if (grid != null && grid.getControl().isFocusControl()) {
						grid.getTable().selectAll();
						grid.getViewer().setSelection(grid.getViewer().getSelection());
						return;
					} 
				} 
				fOperationTarget.doOperation(fOperationCode);
			}
		}
		public void update() {
			// text operation target may need to be looked up lazily
			if (fOperationTarget == null && fTargetProvider != null && fOperationCode != -1) {
				IAdaptable fTargetProvider = this.fTargetProvider;
				fOperationTarget= fTargetProvider.getAdapter(ITextOperationTarget.class);
			}
			boolean isEnabled= (fOperationTarget != null)
			&& fOperationTarget.canDoOperation(fOperationCode);		
			setEnabled(isEnabled);
		}
		private int fOperationCode;
		private ITextOperationTarget fOperationTarget;
		private IAdaptable fTargetProvider;
		private InstantSQLView view;
	}
	
	/**
	 * Answers ITextEditorExtension2 callers: the input is always reported as modifiable, and
	 * validateEditorInputState returns false.
	 */
	public boolean isEditorInputModifiable() {
		return true;
	}
	public boolean validateEditorInputState() {
		return false;
	}
}
