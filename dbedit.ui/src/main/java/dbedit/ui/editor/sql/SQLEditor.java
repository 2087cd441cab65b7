/*
 * A text editor for SQL that ties the document to a parse tree, problem annotations, an outline
 * page and a status line for long operations. doSetInput creates the annotation model and a
 * listener that watches both its annotation events and the workspace's SQL problem markers,
 * decorating the title image when errors appear. reconcile parses the whole document with
 * DbEditCore.createTree and feeds problems into that model; getCurrentState, getElementAt and the
 * outline updater all depend on it. While fSaving is set during a save, the nested AnnotationModel
 * collects problems and turns them into markers instead of firing ordinary events. The editor is
 * its own IRunnableContext, so work runs with the progress monitor of a status line that
 * ResultLayout shows under the text while it runs.
 */
package dbedit.ui.editor.sql;

import dbedit.core.DbEditCore;
import dbedit.core.dom.Node;
import dbedit.parser.IProblem;
import dbedit.parser.IProblemRequestor;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.IActiveDatabaseProvider;
import dbedit.ui.actions.SelectStatementAction;
import dbedit.ui.internal.DbElementTransfer;
import dbedit.ui.internal.ImageDecorator;
import dbedit.ui.internal.MessageDialogWithPreference;
import dbedit.ui.views.TablesView;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.reconciler.MonoReconciler;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationModelEvent;
import org.eclipse.jface.text.source.IAnnotationAccess;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelListener;
import org.eclipse.jface.text.source.IAnnotationModelListenerExtension;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.dnd.IDragAndDropService;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.editors.text.StorageDocumentProvider;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.EditorSite;
import org.eclipse.ui.part.IShowInTargetList;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.eclipse.ui.texteditor.ChainedPreferenceStore;
import org.eclipse.ui.texteditor.ContentAssistAction;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.IStatusField;
import org.eclipse.ui.texteditor.ITextEditorActionDefinitionIds;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.eclipse.ui.texteditor.SourceViewerDecorationSupport;
import org.eclipse.ui.texteditor.TextOperationAction;
import org.eclipse.ui.texteditor.rulers.IColumnSupport;
import org.eclipse.ui.texteditor.rulers.RulerColumnDescriptor;
import org.eclipse.ui.texteditor.rulers.RulerColumnRegistry;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.eclipse.ui.internal.views.markers.MarkerSupportInternalUtilities;

/**
 * Implements IRunnableContext so callers can run work whose progress is reported in this editor's
 * own status line; see run.
 */
public class SQLEditor extends TextEditor implements IRunnableContext {

	/** The id of SQL editor */
	public static final String EDITOR_ID = SQLEditor.class.getName();
	/** The id of SQL editor's context menu id */
	public static final String MENU_ID = "#" + EDITOR_ID;

	/** Used to update the outline page selection */
	private ISelectionChangedListener fSelectionChangedListener;

	/** Updates the title image when the SQL problems change */
	private AnnotationListener fModelListener;

	/** The status line to display long operations' status */
	private StatusLineManager fStatusLineManager;
	/** true if the status line is visible */
	private boolean fStatusVisible;
	/** An image representing the problems reported */
	private Image fGrayedErrorImage;

	/** The problem handler */
	private SQLAnnotationModel fProblemHandler;
	/** Set to true during save to avoid sending annotation events */
	private volatile boolean fSaving;

	/** true if changes happened since the last reconcile */
	private boolean fHadChanges;
	/** The last parsed tree state */
	private Node fCurrentState;

	/** Unedited editor's image */
	private Image fOriginalImage;

	/**
	 * Created lazily by getAdapter and cleared by outlineClosed; null while no outline page shows
	 * this editor.
	 */
	private SQLOutlinePage fOutlinePage;
	/**
	 * Set by installOutlineUpdater when the sql_outline_uptodate preference is on; the same
	 * instance is both the document listener and the timer runnable.
	 */
	private OutlineUpdater fOutlineUpdater;

	// Constructors


	public SQLEditor() {
		super();
		// This provider hands out fProblemHandler as the annotation model, so doSetInput must
		// create that model before calling super.
		setDocumentProvider(new DocumentProvider(this));
		setEditorContextMenuId(MENU_ID);
		// Marks the tree as stale from the start.
		fHadChanges = true;
		setKeyBindingScopes(new String[] {"dbedit.ui.sqlScope", "org.eclipse.ui.textEditorScope"});
		setSourceViewerConfiguration(new SQLSourceViewerConfiguration(this, true));
	}

	protected void handlePreferenceStoreChanged(PropertyChangeEvent event) {
		ISourceViewer sourceViewer = getSourceViewer();
		if (sourceViewer == null)
			return;

		String property = event.getProperty();
		// Colour and style keys, and syntaxExtension, change only how text is painted, so the
		// presentation is redrawn without reparsing.
		if (property.startsWith("color_") || property.startsWith("style_") || "syntaxExtension".equals(property)) {
			sourceViewer.invalidateTextPresentation();
		} else if ("handleTemporaryProblems".equals(property)) {
			// The new value is a Boolean; it switches fProblemHandler's active flag, which
			// AnnotationModel.isActive also consults.
			fProblemHandler.setActive((Boolean)event.getNewValue());
		} else if ("annotation_analyze_delay".equals(property)) {
			// The reconciler is cast to MonoReconciler; the Integer value sets how long it waits
			// after edits before reconciling again.
			MonoReconciler r = (MonoReconciler)getSourceViewerConfiguration().getReconciler(sourceViewer);
			r.setDelay((Integer)event.getNewValue());
		} else if ("sql_outline_uptodate".equals(property)) {
			// Turning the preference on attaches a document listener that refreshes the outline a
			// second after edits; turning it off detaches it and cancels a pending refresh.
			if ((Boolean) event.getNewValue())
				installOutlineUpdater();
			else
				stopOutlineUpdater();
		} else if ("autoActivation".equals(property)) {
			// Auto-activation, auto-insert and identifier quoting are pushed straight into the
			// live ContentAssistant, so open editors follow the preference without being reopened.
			ContentAssistant assistant = (ContentAssistant)getSourceViewerConfiguration().getContentAssistant(sourceViewer);
			assistant.enableAutoActivation((Boolean)event.getNewValue());
		} else if ("autoInsert".equals(property)) {
			ContentAssistant assistant = (ContentAssistant)getSourceViewerConfiguration().getContentAssistant(sourceViewer);
			assistant.enableAutoInsert((Boolean)event.getNewValue());
		} else if ("quoteIdentifiers".equals(property)) {
			ContentAssistant assistant = (ContentAssistant)getSourceViewerConfiguration().getContentAssistant(sourceViewer);
			((SQLCompletionProcessor)assistant.getContentAssistProcessor(IDocument.DEFAULT_CONTENT_TYPE)).setQuoteIdentifiers((Integer)event.getNewValue());
		} else if ("lineNumberRuler".equals(property)) {
			// The line number column follows this key of the editors' store only; made anew, it reads
			// the key of this editor's store.
			IColumnSupport support = (IColumnSupport)getAdapter(IColumnSupport.class);
			RulerColumnDescriptor column = RulerColumnRegistry.getDefault().getColumnDescriptor("org.eclipse.ui.editors.columns.linenumbers");
			support.setColumnVisible(column, false);
			support.setColumnVisible(column, true);
		}

		// The superclass still sees every property afterwards, including those handled above.
		super.handlePreferenceStoreChanged(event);
	}

	/**
	 * Returns a listener for the selection changed events in
	 * the Outline Page.
	 */
	private ISelectionChangedListener createSelectionChangeListener() {
		return new ISelectionChangedListener() {
			/*
			 * @see ISelectionChangedListener#selectionChanged
			 */
			public void selectionChanged(SelectionChangedEvent event) {
				handleOutlineSelectionChanged(event);
			}
		};
	}

	/**
	 * Handle a change of selection in the outline page.
	 *
	 * @param evt
	 */
	protected void handleOutlineSelectionChanged(SelectionChangedEvent evt) {
		ISelection selection = evt.getSelection();
		// A first element that is not a Node, including the null of an empty selection, becomes
		// null, which makes setSelection clear the highlight range.
		Object element = ((IStructuredSelection) selection).getFirstElement();

		Node target = element instanceof Node ? (Node) element : null;
		setSelection(target);
	}

	protected void initializeEditor() {
		super.initializeEditor();
		setCompatibilityMode(false);
		IPreferenceStore first = DbEditPlugin.getDefault().getPreferenceStore();
		IPreferenceStore general = EditorsUI.getPreferenceStore();
		// The plugin store comes first, so a key set in both stores is read from the plugin store
		// and the general editor store supplies the rest.
		setPreferenceStore(new ChainedPreferenceStore (new IPreferenceStore[] {first, general}));
	}

	protected IAnnotationAccess createAnnotationAccess() {
		return new SQLAnnotationAccess();
	}

	public void createPartControl(Composite parent) {
		// The text editor is built inside an extra composite so ResultLayout can put the status
		// line below it; the editor control must be the container's first child, because
		// ResultLayout reads getChildren()[0].
		Composite container = new Composite(parent, SWT.NONE);
		super.createPartControl(container);
		// create status line
		StyledText styledText = getSourceViewer().getTextWidget();
		container.setLayout(new ResultLayout(this));
		fStatusLineManager = new StatusLineManager();
		fStatusLineManager.createControl(container);
		// Before each text modification, the document provider is told that the current input
		// changed.
		styledText.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				getDocumentProvider().changed(getEditorInput());
			}
		});
		// Repeated presses of button 1 run the SelectStatement action.
		styledText.addMouseListener(new StatementSelectionMouseListener(this));
		PlatformUI.getWorkbench().getHelpSystem().setHelp(styledText, "dbedit.ui.SQLEditor");
		// Drag and drop needs the text widget, so it is set up last.
		initDragAndDrop();
	}
	
	protected void configureSourceViewerDecorationSupport(SourceViewerDecorationSupport support) {
		super.configureSourceViewerDecorationSupport(support);
		// Each annotation type gets its colour, highlight and overview-ruler preference keys plus
		// a painter layer; errors get the highest layer, 6, and the catch-all type 0.
		fSourceViewerDecorationSupport.setAnnotationPainterPreferenceKeys(
				"org.eclipse.ui.workbench.texteditor.error",
				"errorIndicationColor",
				"errorIndication",
				"errorIndicationInOverviewRuler",        
				6);
		fSourceViewerDecorationSupport.setAnnotationPainterPreferenceKeys(
				"org.eclipse.ui.workbench.texteditor.warning",
				"warningIndicationColor",
				"warningIndication",
				"warningIndicationInOverviewRuler",
				5);
		fSourceViewerDecorationSupport.setAnnotationPainterPreferenceKeys(
				"org.eclipse.ui.workbench.texteditor.info",
				"infoIndicationColor",
				"infoIndication",
				"infoIndicationInOverviewRuler",
				4);
		fSourceViewerDecorationSupport.setAnnotationPainterPreferenceKeys(
				"org.eclipse.search.results",
				"searchResultIndicationColor",
				"searchResultIndication",
				"searchResultIndicationInOverviewRuler",
				3);
		fSourceViewerDecorationSupport.setAnnotationPainterPreferenceKeys(
				"org.eclipse.ui.workbench.texteditor.task",
				"taskIndicationColor",
				"taskIndication",
				"taskIndicationInOverviewRuler",
				2);
		fSourceViewerDecorationSupport.setAnnotationPainterPreferenceKeys(
				"org.eclipse.ui.workbench.texteditor.bookmark",
				"bookmarkIndicationColor",
				"bookmarkIndication",
				"bookmarkIndicationInOverviewRuler",
				1);
		fSourceViewerDecorationSupport.setAnnotationPainterPreferenceKeys(
				"unknwon",
				"othersIndicationColor",
				"othersIndication",
				"othersIndicationInOverviewRuler",
				0);
		// Bracket matching reads its on/off flag and colour from these keys and uses
		// CharacterMatcher to find the partner character.
		fSourceViewerDecorationSupport.setMatchingCharacterPainterPreferenceKeys(
				"matchingBrackets",
				"matchingBracketsColor");
		fSourceViewerDecorationSupport.setCharacterPairMatcher(new CharacterMatcher());
	}

	protected void createActions() {
		super.createActions();
		ResourceBundle b = SQLEditorMessages.getResourceBundle();
		// The prefix selects the keys in the SQLEditorMessages bundle that supply the action's
		// label, tooltip and image.
		IAction a = new ContentAssistAction(b, "contentassist.", this);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(a, "dbedit.ui.content_assist");
		a.setActionDefinitionId(ITextEditorActionDefinitionIds.CONTENT_ASSIST_PROPOSALS);
		setAction("ContentAssist", a);

		// Format runs the source viewer's FORMAT text operation.
		a = new TextOperationAction(b, "format.", this, ISourceViewer.FORMAT);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(a, "dbedit.ui.format_sql");
		a.setActionDefinitionId("dbedit.ui.sql.format");
		setAction("Format", a);

		a = new TextOperationAction(b, "comment.", this, ITextOperationTarget.PREFIX);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(a, "dbedit.ui.comment_sql");
		a.setActionDefinitionId("dbedit.ui.sql.comment");
		setAction("Comment", a);
		// State-dependent actions are updated when the editor's editable state changes, so comment
		// and uncomment follow whether the input can be edited.
		markAsStateDependentAction("Comment", true);

		a = new TextOperationAction(b, "uncomment.", this, ITextOperationTarget.STRIP_PREFIX);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(a, "dbedit.ui.uncomment_sql");
		a.setActionDefinitionId("dbedit.ui.sql.uncomment");
		setAction("Uncomment", a);
		markAsStateDependentAction("Uncomment", true);

		// This is the action StatementSelectionMouseListener runs on a double-click.
		a = new SelectStatementAction(getSourceViewer());
		a.setActionDefinitionId("dbedit.ui.sql.selectstatement");
		setAction("SelectStatement", a);

		// The three ExecuteAction instances differ only in the number 1, 2 or 3, bound to the
		// plain, reuse and persist commands in that order.
		a = new ExecuteAction(getSite().getShell(), this, 1);
		a.setActionDefinitionId("dbedit.ui.sql.executesql");
		setAction("Execute", a);

		a = new ExecuteAction(getSite().getShell(), this, 2);
		a.setActionDefinitionId("dbedit.ui.sql.executesql.reuse");
		setAction("ExecuteReuse", a);

		a = new ExecuteAction(getSite().getShell(), this, 3);
		a.setActionDefinitionId("dbedit.ui.sql.executesql.persist");
		setAction("ExecutePersist", a);
	}

	protected void editorContextMenuAboutToShow(IMenuManager menu) {
		// Execute, ExecuteReuse and SelectStatement go at the top of the context menu, above the
		// entries the superclass adds.
		menu.add(getAction("Execute"));
		menu.add(getAction("ExecuteReuse"));
		menu.add(getAction("SelectStatement"));
		menu.add(new Separator());
		super.editorContextMenuAboutToShow(menu);
	}

	public void dispose() {
		// Workspace and annotation model listeners are detached before super.dispose tears the
		// editor down.
		stopListeners();
		((ExecuteAction)getAction("Execute")).dispose();
		if (fGrayedErrorImage != null)
			fGrayedErrorImage.dispose();
		super.dispose();
	}

	private void initDragAndDrop() {
		int ops = DND.DROP_COPY | DND.DROP_DEFAULT;
		Transfer[] transfers = new Transfer[]{
				DbElementTransfer.getInstance(),
				TextTransfer.getInstance()};

		// EditorDropListener inserts each dropped element's KEY_QUERY string at the selection, or
		// dropped text at the drop point.
		DropTargetListener dropListener = new EditorDropListener(this);
		Control control = getSourceViewer().getTextWidget();
		// The text widget already has the drop target of the editor site, shared with the
		// editor area; a second one cannot be made, so the site's target takes these transfers.
		IDragAndDropService dropService = getSite().getService(IDragAndDropService.class);
		dropService.addMergedDropTarget(control, ops, transfers, dropListener);
	}

	public void setFocus() {
		super.setFocus();
		// remove the traces in the statusbar
		((EditorSite)getEditorSite()).getActionBars().getStatusLineManager().setErrorMessage(null);
	}

	/**
	 * Set the text selection
	 * @param target
	 */
	protected void setSelection(Node target) {
		ISourceViewer sourceViewer = getSourceViewer();
		if (sourceViewer == null)
			return;

		StyledText textWidget = sourceViewer.getTextWidget();
		// Redraw is suspended so highlighting, scrolling and selecting paint once; both branches
		// end by turning it back on.
		textWidget.setRedraw(false);
		if (target != null) {
			// The node's source position and length are character offsets in the document, so they
			// map directly to a text range.
			int offset = target.getSourcePosition();
			int length = target.getSourceLength();
			try {
				setHighlightRange(offset, length, true);
			} catch (Exception ignore) {}
			sourceViewer.revealRange(offset, length);
			sourceViewer.setSelectedRange(offset, length);
		} else {
			resetHighlightRange();
			// avoid scrolling by resetting the original selection
			sourceViewer.setSelectedRange(textWidget.getCaretOffset(), 0);
		}
		textWidget.setRedraw(true);
	}

	protected void updateSelectionDependentActions() {
		super.updateSelectionDependentActions();
		// The idi status field shows the selection length, so it is refreshed whenever the
		// selection changes.
		updateStatusField("idi");
	}

	protected void updateStatusField(String category) {
		super.updateStatusField(category);
		if (category == "idi") {
			IStatusField field = getStatusField("idi");
			if (field == null)
				return;
			Point p = getSourceViewer().getSelectedRange();
			// p.y is the selected length; selecting 12 characters shows "12 Selected".
			field.setText(p.y + " Selected");
		}
	}

	protected void doSetInput(IEditorInput input) throws CoreException {
		// Listeners of a previous input are detached first, so switching inputs leaves no old
		// workspace listener behind.
		stopListeners();
		IResource resource = input.getAdapter(IResource.class);
		// Inputs without an IResource adapter get no problem model or title decoration.
		if (resource != null) {
			fModelListener = new AnnotationListener(resource);
			// The model must exist before super.doSetInput, because the document provider returns
			// fProblemHandler as the annotation model.
			fProblemHandler = new AnnotationModel(this, resource, getPreferenceStore().getBoolean("handleTemporaryProblems"));
			fProblemHandler.addAnnotationModelListener(fModelListener);
			// The same listener watches workspace marker changes, so the title decoration also
			// follows SQL problem markers added or removed.
			ResourcesPlugin.getWorkspace().addResourceChangeListener(fModelListener);
		}
		super.doSetInput(input);
		updateStatusField("idi");
	}

	private void stopListeners() {
		if (fModelListener != null)
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(fModelListener);
		if (fProblemHandler != null) {
			fProblemHandler.removeAnnotationModelListener(fModelListener);
			// After setActive(false), AnnotationModel.isActive reports false unless a save is in
			// progress.
			fProblemHandler.setActive(false);
		}
	}

	/**
	 * Stacks the editor control above the status line control, giving the status line its
	 * preferred height only while fStatusVisible is set and zero height otherwise.
	 */
	private static class ResultLayout extends Layout {

		final SQLEditor editor;

		ResultLayout(SQLEditor editor) {this.editor = editor;}

		protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
			Control editorControl = composite.getChildren()[0];
			// The preferred size is the editor control's own; the status line adds nothing to it.
			return editorControl.computeSize(-1, -1, flushCache);
		}
		protected void layout(Composite composite, boolean flushCache) {
			Rectangle clArea = composite.getClientArea();
			Control editorControl = composite.getChildren()[0];
			int statusHeight = 0;
			if (editor.fStatusVisible)
				statusHeight = editor.fStatusLineManager.getControl().computeSize(-1, -1).y;
			editorControl.setBounds(0, 0, clArea.width, clArea.height - statusHeight);
			// fStatusLineManager is created only after this layout is set on the container, so it
			// may still be null here.
			if (editor.fStatusLineManager != null)
				editor.fStatusLineManager.getControl().setBounds(0, clArea.height - statusHeight, clArea.width, statusHeight);
		}
	}

	public void doSave(IProgressMonitor progressMonitor) {
		// fSaving makes the annotation model, during the reconcile below, collect problems and
		// write markers rather than fire annotation events; AnnotationModel.finish clears it
		// again.
		fSaving = true;
		// The tree is parsed before saving and handed to the outline once the save is done.
		Node currentAST = getCurrentState();
		super.doSave(progressMonitor);
		if (fOutlinePage != null)
			fOutlinePage.setInput(currentAST);
	}

	/**
	 * File inputs go through the file buffer provider; the forwarding parent runs
	 * SQLDocumentSetupParticipant under the ___sql_partitioning partitioning and falls back to
	 * SQLStorageDocumentProvider for other inputs.
	 */
	private static class DocumentProvider extends org.eclipse.ui.editors.text.TextFileDocumentProvider {
		final SQLEditor editor;
		protected DocumentProvider(SQLEditor editor) {
			this.editor = editor;
			IDocumentProvider p = new org.eclipse.ui.editors.text.TextFileDocumentProvider(new SQLStorageDocumentProvider(editor));
			setParentDocumentProvider(new org.eclipse.ui.editors.text.ForwardingDocumentProvider(
					"___sql_partitioning", new SQLDocumentSetupParticipant(), p));
		}
		protected IAnnotationModel createAnnotationModel(IFile element) {
			// Workspace files share the editor's own problem model, so it must already be set when
			// the document is connected.
			return editor.fProblemHandler;
		}
	}

	private static class SQLStorageDocumentProvider extends StorageDocumentProvider {

		final SQLEditor editor;

		SQLStorageDocumentProvider(SQLEditor editor) {
			this.editor = editor;
		}

		protected IAnnotationModel createAnnotationModel(Object element) throws CoreException {
			// Only file editor inputs get the shared problem model; other storage gets the default
			// model.
			return element instanceof IFileEditorInput ? editor.fProblemHandler : super.createAnnotationModel(element);
		}

		protected IDocument createDocument(Object element) throws CoreException {
			if (element instanceof IEditorInput) {
				IDocument document = createEmptyDocument();
				// The partitioner is attached only when loading the content succeeded; otherwise
				// the empty document comes back without one.
				if (setDocumentContent(document, (IEditorInput) element, getEncoding(element))) {
					IDocumentPartitioner partitioner= DbEditPlugin.getDefault().getTextTools().createDocumentPartitioner();
					document.setDocumentPartitioner(partitioner);
					// connect lets the partitioner compute partitions for the content already in
					// the document.
					partitioner.connect(document);
				}
				return document;
			}
			// Inputs that are not editor inputs give no document.
			return null;
		}
	}

	/**
	 * While fSaving is set, problems are kept in the problems list and, at finish, turned into
	 * workspace markers and marker annotations instead of going through the superclass.
	 */
	private static class AnnotationModel extends SQLAnnotationModel {

		final SQLEditor editor;

		public AnnotationModel(SQLEditor editor, IResource resource, boolean active) {
			super(resource, active);
			this.editor = editor;
		}

		// Save must not trigger change events
		public void start() {
			// During a save the problem list is simply reset, so no change events are sent.
			if (editor.fSaving)
				problems = new ArrayList<IProblem>();
			else
				super.start();
		}

		public void finish() {
			// Outside a save, or when temporary problems are handled and error markers are
			// suppressed, the superclass finishes as usual; otherwise the collected problems
			// become markers, and fSaving is cleared in either case.
			if (!editor.fSaving || (editor.getPreferenceStore().getBoolean("handleTemporaryProblems")
					&& editor.getPreferenceStore().getBoolean("suppressErrorMarkers")))
				super.finish();
			else
				addMarkersAndAnnotations(getResource());
			editor.fSaving = false;
		}

		public void acceptProblem(IProblem problem) {
			if (Thread.currentThread().getName().startsWith("org.eclipse.jface.text.reconciler") && editor.fSaving)
				System.err.println("!!!!!!!!!!!!!!!wrong boolean access!!!!!!");
			// During a save, problems are only collected for addMarkersAndAnnotations.
			if (editor.fSaving)
				problems.add(problem);
			else
				super.acceptProblem(problem);
		}

		private void addMarkersAndAnnotations(IResource markerResource) {
			if (markerResource == null)
				return;

			// With suppressErrorMarkers set, type 1 problems are skipped while type 2 problems
			// still become task markers.
			boolean addMarkers = !editor.getPreferenceStore().getBoolean("suppressErrorMarkers");
			try {
				// delete existing problem markers of the SQL problem type
				markerResource.deleteMarkers("dbedit.ui.sqlproblem", true, IResource.DEPTH_ZERO);
				// Task markers can come from other sources, so only those carrying a true __xy
				// attribute, as set below, are deleted.
				IMarker[] markers = markerResource.findMarkers(
						"org.eclipse.core.resources.taskmarker", true, IResource.DEPTH_ZERO);
				for (int i = 0; i < markers.length; i++) {
					Boolean b = (Boolean)markers[i].getAttribute("__xy");//$NON-NLS-1$
					if (b == null || !b)
						continue;
					markers[i].delete();
				}

				// Iterates a snapshot of problems taken at this point.
				Iterator iterator = new ArrayList(problems).iterator();
				while (iterator.hasNext()) {
					IProblem problem = (IProblem) iterator.next();
					// Problem ends are inclusive: a problem from 10 to 14 has length 5 and gets
					// CHAR_END 15, one past its last character.
					int length = problem.getEnd() - problem.getStart() + 1;
					Position position = new Position(problem.getStart(), length);
					IMarker marker = null;
					// Type 1 becomes an error marker of the SQL problem type, type 2 a
					// non-editable info task marker tagged with __xy for later deletion; any other
					// type is skipped.
					switch (problem.getType()) {
						case 1 :
							if (!addMarkers)
								continue;
							marker = markerResource.createMarker("dbedit.ui.sqlproblem");
							marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
							break;
						case 2 :
							marker = markerResource.createMarker("dbedit.ui.task");
							marker.setAttribute(IMarker.USER_EDITABLE, false);
							marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
							marker.setAttribute("__xy", true);//$NON-NLS-1$
							break;
						default :
							continue;
					}
					marker.setAttributes(new String[] {
							IMarker.MESSAGE,
							IMarker.CHAR_START,
							IMarker.CHAR_END,
							IMarker.LINE_NUMBER},
							new Object[] {
							problem.toString(),
							new Integer(problem.getStart()),
							new Integer(problem.getStart() + length),
							new Integer(problem.getLine())});
					// Each marker also gets a marker annotation at the problem's position, so it
					// shows in this editor at once.
					addAnnotation(createMarkerAnnotation(marker), position);
				}
			} catch (CoreException e) {
				// A workspace failure is logged, and the remaining problems get no markers.
				DbEditPlugin.logError("Cannot add markers to " + markerResource.getFullPath(), e);
			}
		}

		/**
		 * Reports active during a save even when deactivated, so problems found while saving are
		 * still accepted.
		 */
		public boolean isActive() {
			if (!active && !editor.fSaving)
				return false;
			else
				return true;
		}
	}

	/**
	 * Decorates the title image when errors appear and restores it when they are gone, reacting
	 * first to an annotation model event and then to marker deltas on the editor's resource.
	 */
	private class AnnotationListener implements IAnnotationModelListener, IAnnotationModelListenerExtension, IResourceChangeListener {

		private ImageDecorator decorator = new ImageDecorator(32);
		private IResource resource;

		public AnnotationListener(IResource resource) {this.resource = resource;}

		/**
		 * Scans for an SQL annotation of the error type; one is enough to decorate the title.
		 */
		public void modelChanged(AnnotationModelEvent event) {
			boolean hasErrors = false;
			Iterator iter = event.getAnnotationModel().getAnnotationIterator();
			while (iter.hasNext()) {
				Annotation a = (Annotation)iter.next();
				if (!(a instanceof ISQLAnnotation))
					continue;
				String type = ((ISQLAnnotation)a).getType();
				if ("org.eclipse.ui.workbench.texteditor.error".equals(type)) {
					hasErrors = true;
					break;
				}
			}
			updateImage(hasErrors);
			// The listener removes itself after the first event, so later title updates come only
			// from resourceChanged.
			fProblemHandler.removeAnnotationModelListener(this);
		}

		public void modelChanged(IAnnotationModel model) {}

		/**
		 * fOriginalImage keeps the undecorated title image captured the first time errors are
		 * shown; the checks keep decoration from being stacked, and skip restoring when nothing
		 * was decorated.
		 */
		protected void updateImage(final boolean errors) {
			if (!errors) {
				// ignore for pristine images
				if (fOriginalImage == null || fOriginalImage.isDisposed())
					return;
				// do nothing if no decoration was applied
				if (getTitleImage() == fOriginalImage)
					return;
			} else {
				// never apply decoration twice
				if (fOriginalImage != null && !fOriginalImage.isDisposed()) {
					if (getTitleImage() != fOriginalImage)
						return;
				} else {
					// Captured before the first decoration so it can be restored later.
					fOriginalImage = getTitleImage();
				}
			}
			// Runs on the UI thread and waits for it, since resource change events can arrive on
			// other threads.
			getSite().getShell().getDisplay().syncExec(new Runnable() {
				public void run() {
					setTitleImage(errors ? decorator.decorateImage(fOriginalImage, null) : fOriginalImage);
				}
			});
		}

		public void resourceChanged(IResourceChangeEvent event) {
			try {
				// Subtypes are excluded; only markers of exactly the SQL problem type are looked
				// at.
				IMarkerDelta[] deltas = event.findMarkerDeltas("dbedit.ui.sqlproblem", false);
				int errors = checkDeltas(deltas);
				// checkDeltas gives 0 when nothing relevant changed, 1 when the last relevant
				// delta was a removal and 2 for an addition or change; a removal followed by an
				// addition yields 2 and decorates, and 1 restores the image.
				if (errors > 0)
					updateImage(errors == 2);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}

		/**
		 * A delta counts when it is on this listener's resource and its marker has the SQL problem
		 * type.
		 */
		private boolean isAffected(IMarkerDelta delta) {
			try {
				if (resource != null && resource.equals(delta.getResource()) &&
						"dbedit.ui.sqlproblem".equals(delta.getMarker().getType()))
					return true;
				return false;
			} catch (CoreException e) {
				// If the marker's type cannot be read, the delta counts whenever it is on the file
				// of the current editor input.
				IResource r = delta.getResource();
				if (r == null)
					return false;
				return r.equals(((IFileEditorInput)getEditorInput()).getFile());
			}
		}

		private int checkDeltas(IMarkerDelta[] markerDeltas) throws CoreException {
			int errors = 0;
			for (int i= 0; i < markerDeltas.length; i++) {
				if (isAffected(markerDeltas[i])) {
					switch (markerDeltas[i].getKind()) {
						case IResourceDelta.ADDED:
						case IResourceDelta.CHANGED:
							errors = 2;
							break;
						case IResourceDelta.REMOVED:
							errors = 1;
							break;
					}
				}
			}
			return errors;
		}
	}

	/**
	 * Parses the whole document text into a fresh tree, reporting problems to requestor; without a
	 * viewer it returns an empty Node.
	 */
	protected Node reconcile(IProblemRequestor requestor) {
		ISourceViewer viewer = getSourceViewer();
		if (viewer != null) {
			String content = viewer.getDocument().get();
			return DbEditCore.createTree(content, requestor, 0);
		}
		fHadChanges = false;
		return new Node();
	}

	/**
	 * Because the flag is set just before being tested, every call reparses the document and
	 * replaces fCurrentState.
	 */
	protected Node getCurrentState() {
		fHadChanges = true;
		if (fHadChanges)
			fCurrentState = reconcile(fProblemHandler);
		return fCurrentState;
	}

	/**
	 * Reparses the document, then looks for a node whose range contains offset; min starts at
	 * Integer.MAX_VALUE and holds the length of the match.
	 */
	public Node getElementAt(int offset) {
		Node root = reconcile(fProblemHandler);
		return findElementName(root, offset, new int[]{Integer.MAX_VALUE});
	}

	/**
	 * Returns the first node, in depth-first order with children before their parent, whose range
	 * contains offset, so a nested node wins over the node enclosing it.
	 */
	private Node findElementName(Node node, int offset, int[] min) {
		Node[] children = node.getChildren();
		Node res = null;
		for (int i = 0; i < children.length; i++) {
			Node child = children[i];
			res = findElementName(child, offset, min);
			if (res != null)
				return res;
		}

		int sourcePosition = node.getSourcePosition();
		int sourceLength = node.getSourceLength();
		// The end is inclusive: a node at 20 with length 5 matches offsets 20 through 25.
		if (sourcePosition <= offset && sourcePosition + sourceLength >= offset && sourceLength < min[0]) {
			min[0] = sourceLength;
			res = node;
		}
		return res;
	}

	public Object getAdapter(Class required) {
		if (IContentOutlinePage.class.equals(required)) {
			// The outline page is created on the first request, given the current parse tree, and
			// gets the live updater if the preference is on.
			if (fOutlinePage == null) {
				fOutlinePage = new SQLOutlinePage(this);
				if (fSelectionChangedListener == null)
					fSelectionChangedListener= createSelectionChangeListener();
				fOutlinePage.addSelectionChangedListener(fSelectionChangedListener);
				fOutlinePage.setInput(getCurrentState());
				if (getPreferenceStore().getBoolean("sql_outline_uptodate"))
					installOutlineUpdater();
			}
			return fOutlinePage;
		} else if (IActiveDatabaseProvider.class.equals(required)) {
			// The active database comes from the editor's action bar contributor, which is cast to
			// SQLEditorActionContributor.
			return ((SQLEditorActionContributor)getEditorSite().getActionBarContributor()).getActiveDatabaseProvider();
		} else if (IShowInTargetList.class.equals(required)) {
			// Show In offers the Outline view and the tables view.
			return new IShowInTargetList() {
				public String[] getShowInTargetIds() {
					return new String[] {IPageLayout.ID_OUTLINE, TablesView.VIEW_ID};
				}
			};
		}
		return super.getAdapter(required);
	}

	public void outlineClosed() {
		// Clearing fOutlinePage makes the next getAdapter request build a new page and keeps
		// doSave and the updater from touching the old one.
		fOutlinePage.removeSelectionChangedListener(fSelectionChangedListener);
		fOutlinePage = null;
	}

	public void run(boolean fork, boolean cancelable, IRunnableWithProgress runnable) throws InvocationTargetException, InterruptedException {
		// While one operation is showing the status line, the user must confirm before a second
		// starts; the prompt is tied to the sql_repeated_fork key.
		if (fStatusVisible && !MessageDialogWithPreference.openConfirm(getSite().getShell(), "Operation",
				"An operation is already running, start a new one ?", "sql_repeated_fork"))
			return;

		fStatusVisible = true;
		Runnable layoutOp = new Runnable() {
			public void run() {
				fStatusLineManager.getControl().getParent().layout();
			}
		};
		fStatusLineManager.setCancelEnabled(cancelable);
		// The status line is laid out only after 500 ms, so operations that finish sooner never
		// show it.
		fStatusLineManager.getControl().getDisplay().timerExec(500, layoutOp);
		try {
			// ModalContext runs the runnable, in another thread when fork is true, reporting to
			// the status line's progress monitor.
			ModalContext.run(runnable, fork, fStatusLineManager.getProgressMonitor(), getSite().getShell().getDisplay());
		} finally {
			// In every case the flag is cleared, the delayed layout cancelled if it has not yet
			// fired, and the layout redone so the status line drops to zero height.
			fStatusVisible = false;
			fStatusLineManager.getControl().getDisplay().timerExec(-1, layoutOp);
			fStatusLineManager.getControl().getParent().layout();
		}
	}

	/**
	 * Goes to the next/previous error.
	 *
	 * @param forward
	 */
	public void gotoError(boolean forward) {
		ISelectionProvider provider = getSelectionProvider();
		ITextSelection s = (ITextSelection) provider.getSelection();
		// getNextError fills errorPosition; it stays at 0,0 when no SQL annotation is found.
		Position errorPosition = new Position(0, 0);
		ISQLAnnotation annotation = getNextError(s.getOffset(), forward, errorPosition);

		if (annotation != null) {
			// select the associated marker in the task list, if any
			IMarker marker = null;
			// Only marker-backed annotations can be shown in the task list view.
			if (annotation instanceof MarkerAnnotation)
				marker = ((MarkerAnnotation)annotation).getMarker();

			if (marker != null) {
				IWorkbenchPage page = getSite().getPage();
				IViewPart view = page.findView("org.eclipse.ui.views.TaskList");
				if (view != null) {
					MarkerSupportInternalUtilities.showMarker(view, marker);
				}
			}
			selectAndReveal(errorPosition.getOffset(), errorPosition.getLength());
			setStatusMessage(annotation.getMessage(), 1);
		} else {
			// With no other SQL annotation, the status message is cleared.
			setStatusMessage(null, 1);
		}
	}

	/**
	 * Picks the SQL annotation nearest to offset in the chosen direction, wrapping around the
	 * document end; annotations that cover offset are skipped.
	 */
	private ISQLAnnotation getNextError(int offset, boolean forward, Position errorPosition) {
		ISQLAnnotation nextError = null;
		Position nextErrorPosition = null;

		IDocument document = getDocumentProvider().getDocument(getEditorInput());
		int endOfDocument = document.getLength();
		int distance = 0;

		IAnnotationModel model = getDocumentProvider().getAnnotationModel(getEditorInput());
		Iterator e = model.getAnnotationIterator();
		while (e.hasNext()) {
			Annotation a = (Annotation) e.next();
			if (!(a instanceof ISQLAnnotation))
				continue;
			ISQLAnnotation rulerAnnotation = (ISQLAnnotation) a;

			Position p = model.getPosition((Annotation) rulerAnnotation);
			if (p.includes(offset))
				continue;

			int currentDistance = 0;
			if (forward) {
				currentDistance = p.getOffset() - offset;
				// Going forward from 80 in a 100-character document, an annotation at 30 is 100 -
				// 80 + 30 = 50 away, while one at 90 is 10 away and wins.
				if (currentDistance < 0)
					currentDistance = endOfDocument - offset + p.getOffset();
			} else {
				currentDistance = offset - p.getOffset();
				if (currentDistance < 0)
					currentDistance = offset + endOfDocument - p.getOffset();
			}
			// On a tie, the annotation met first in the model's iteration is kept.
			if (nextError == null || currentDistance < distance) {
				distance = currentDistance;
				nextError = rulerAnnotation;
				nextErrorPosition = p;
			}
		}
		if (nextErrorPosition != null) {
			errorPosition.setOffset(nextErrorPosition.getOffset());
			errorPosition.setLength(nextErrorPosition.getLength());
		}
		return nextError;
	}

	/**
	 * Removes the document listener and cancels any pending refresh, if one was installed.
	 */
	private void stopOutlineUpdater() {
		if (fOutlineUpdater == null)
			return;
		getSourceViewer().getDocument().removeDocumentListener(fOutlineUpdater);
		// A timerExec delay of -1 cancels the refresh that documentChanged scheduled.
		getSite().getShell().getDisplay().timerExec(-1, fOutlineUpdater);
	}

	private void installOutlineUpdater() {
		getSourceViewer().getDocument().addDocumentListener(fOutlineUpdater = new OutlineUpdater());
	}

	protected void setStatusMessage(String msg, int severity) {
		((SQLEditorActionContributor)getEditorSite().getActionBarContributor()).setStatusMessage(msg, severity);
	}

	private class OutlineUpdater implements Runnable, IDocumentListener {

		public void documentAboutToBeChanged(DocumentEvent event) {}

		public void documentChanged(DocumentEvent event) {
			// Rescheduling the same runnable restarts the one-second wait, so a burst of edits
			// refreshes the outline once, a second after the last edit.
			getSite().getShell().getDisplay().timerExec(1000, fOutlineUpdater);
		}

		public void run() {
			// Does nothing once the outline page has been closed.
			if (fOutlinePage != null)
				fOutlinePage.setInput(getCurrentState());
		}
	}

	/**
	 * Returns the source viewer of this editor, it is made visible to extenders.
	 *
	 * @return the source viewer of this editor
	 * @see AbstractTextEditor#getSourceViewer
	 */
	ISourceViewer getViewer() {
		// EditorDropListener in this package reaches the text widget through this accessor.
		return getSourceViewer();
	}
}
