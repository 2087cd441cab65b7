/*
 * Connects the SQL editor's commands to workbench menus, toolbar, status line and global action
 * slots. Retargetable actions are made once in the constructor, registered as global handlers in
 * init, and pointed at the active editor's own actions on each setActiveEditor call. The
 * connection selector is created lazily on the first activation, inserted before the
 * "selectConnection" separator that contributeToToolBar adds, and kept as a part listener until
 * dispose. The status field is shared with every activated editor under the same "idi" key.
 */
package dbedit.ui.editor.sql;

import dbedit.ui.IActiveDatabaseProvider;
import dbedit.ui.Images;
import dbedit.ui.actions.SelectConnectionAction;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.editors.text.TextEditorActionContributor;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.IStatusField;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorExtension;
import org.eclipse.ui.texteditor.RetargetTextEditorAction;
import org.eclipse.ui.texteditor.StatusLineContributionItem;

public class SQLEditorActionContributor extends TextEditorActionContributor {

	/**
	 * Content assist action.
	 */
	private RetargetTextEditorAction fContentAssistProposal;
	
	/**
	 * Each retarget action forwards to whichever editor action setActiveEditor last gave it.
	 */
	private RetargetTextEditorAction fFormatAction;
	
	private RetargetTextEditorAction fCommentAction;
	
	private RetargetTextEditorAction fUncommentAction;

	private RetargetTextEditorAction fExecuteAction;
	
	private RetargetTextEditorAction fExecuteReuseAction;
	
	private RetargetTextEditorAction fExecutePersistAction;
	
	private RetargetTextEditorAction fSelectStatementAction;
	
	/**
	 * Created on the first setActiveEditor call and reused for all later editors; null before
	 * then.
	 */
	private SelectConnectionAction fSelectConnectionAction;
	
	/** The go to next error action */
	private GotoErrorAction fNextErrorAction;
	
	/** The go to previous error action */
	private GotoErrorAction fPreviousErrorAction;
	
	/**
	 * Added to the toolbar after the connection separator.
	 */
	private ToggleAllCatalogsAction fAllCatalogsAction;
	
	private IStatusField fStatusField;
	

	/**
	 * Default constructor.
	 */
	public SQLEditorActionContributor() {
		
		// Each prefix like "contentassist." selects the label, tooltip and related keys of one
		// action in the bundle.
		ResourceBundle bundle = SQLEditorMessages.getResourceBundle();

		fContentAssistProposal= new RetargetTextEditorAction(bundle, "contentassist."); //$NON-NLS-1$
		fContentAssistProposal.setActionDefinitionId("org.eclipse.ui.edit.text.contentAssist.proposals");
		fContentAssistProposal.setImageDescriptor(Images.getEnabledImageDescriptor("metharg_obj.gif"));
		
		fFormatAction = new RetargetTextEditorAction(bundle, "format."); //$NON-NLS-1$
		fFormatAction.setActionDefinitionId("dbedit.ui.sql.format");
		
		fCommentAction = new RetargetTextEditorAction(bundle, "comment."); //$NON-NLS-1$
		fCommentAction.setActionDefinitionId("dbedit.ui.sql.comment");
		
		fUncommentAction = new RetargetTextEditorAction(bundle, "uncomment."); //$NON-NLS-1$
		fUncommentAction.setActionDefinitionId("dbedit.ui.sql.uncomment");
		fExecuteAction = new RetargetTextEditorAction(bundle, "execute."); //$NON-NLS-1$
		fExecuteAction.setImageDescriptor(Images.getEnabledToolImageDescriptor("exec_sql.gif"));
		fExecuteAction.setActionDefinitionId("dbedit.ui.sql.executesql");
		
		fExecuteReuseAction = new RetargetTextEditorAction(bundle, "execute.reuse."); //$NON-NLS-1$
		fExecuteReuseAction.setActionDefinitionId("dbedit.ui.sql.executesql.reuse");
		
		fExecutePersistAction = new RetargetTextEditorAction(bundle, "execute.persist."); //$NON-NLS-1$
		fExecutePersistAction.setActionDefinitionId("dbedit.ui.sql.executesql.persist");
		
		fSelectStatementAction = new RetargetTextEditorAction(bundle, "selectstatement."); //$NON-NLS-1$
		fSelectStatementAction.setActionDefinitionId("dbedit.ui.sql.selectstatement");

		// The boolean picks direction: true walks to the next annotation, false to the previous.
		fNextErrorAction = new GotoErrorAction(bundle, "nextAnnotation.", true); //$NON-NLS-1$
		fNextErrorAction.setActionDefinitionId("org.eclipse.ui.navigate.next");
		PlatformUI.getWorkbench().getHelpSystem().setHelp(fNextErrorAction, "dbedit.ui.next_annotation");

		fPreviousErrorAction = new GotoErrorAction(bundle, "previousAnnotation.", false); //$NON-NLS-1$
		fPreviousErrorAction.setActionDefinitionId("org.eclipse.ui.navigate.previous");
		PlatformUI.getWorkbench().getHelpSystem().setHelp(fPreviousErrorAction, "dbedit.ui.previous_annotation");
		
		fAllCatalogsAction = new ToggleAllCatalogsAction();
		
	}

	/*
	 * @see EditorActionBarContributor#contributeToToolBar(IToolBarManager)
	 */
	public void contributeToToolBar(IToolBarManager toolBarManager) {
			
		toolBarManager.add(fExecuteAction);
		
		// Named group marker that setActiveEditor later uses as the insertion point for the
		// connection selector.
		toolBarManager.add(new Separator("selectConnection"));
		toolBarManager.add(fAllCatalogsAction);
	}
	
	/**
	 * @see IEditorActionBarContributor#contributeToMenu(IMenuManager)
	 */
	public void contributeToMenu(IMenuManager menuManager) {
		
	 	super.contributeToMenu(menuManager);
		
	 	IMenuManager editMenu= menuManager.findMenuUsingPath("edit");
		if (editMenu != null) {
			editMenu.add(fContentAssistProposal);
		 	editMenu.add(new Separator());
		}
	}
	/**
	 * Adds the status text field to the status line.
	 * 
	 * @param statusLineManager the status line manager
	 */
	public void contributeToStatusLine(IStatusLineManager statusLineManager) {
		super.contributeToStatusLine(statusLineManager);
		// The same "idi" key must be passed to setStatusField in setActiveEditor, or the editor
		// writes to a field that isn't shown.
		fStatusField = new StatusLineContributionItem("idi");
		statusLineManager.add((IContributionItem)fStatusField);
	} 	

	/* @see IEditorActionBarContributor */
	public void init(IActionBars bars, IWorkbenchPage page) {
	 	super.init(bars, page);
	 	
	 	// These ids are the slots the plugin's own handlers look up, each bound to a retarget
	 	// action until an editor becomes active.
	 	bars.setGlobalActionHandler("dbedit.ui.actions.Format", fFormatAction);
	 	bars.setGlobalActionHandler("dbedit.ui.actions.Execute", fExecuteAction);
	 	bars.setGlobalActionHandler("dbedit.ui.actions.ExecuteReuse", fExecuteReuseAction);
	 	bars.setGlobalActionHandler("dbedit.ui.actions.ExecutePersist", fExecutePersistAction);
	 	bars.setGlobalActionHandler("dbedit.ui.actions.SelectStatement", fSelectStatementAction);
	 	bars.setGlobalActionHandler("dbedit.ui.actions.Comment", fCommentAction);
	 	bars.setGlobalActionHandler("dbedit.ui.actions.Uncomment", fUncommentAction);
	 	
	}	
	
	public void dispose() {
		// The listener exists only if an editor was activated at least once.
		if (fSelectConnectionAction != null) {
			getPage().removePartListener(fSelectConnectionAction);
		}
		super.dispose();
	}
	
	/**
	 * Sets the active editor for the contributed actions.
	 * 
	 * @param part the new active editor
	 */
	public void setActiveEditor(IEditorPart part) {
		super.setActiveEditor(part);
		ITextEditor textEditor= null;
		if (part instanceof ITextEditor)
			textEditor= (ITextEditor) part;
		
		// create select connection action
		if (fSelectConnectionAction == null) {
			// The selector gets only the first activated editor; it is a part listener, so it is
			// told of later part changes.
			fSelectConnectionAction = new SelectConnectionAction(textEditor);
			getPage().addPartListener(fSelectConnectionAction);
		
			IToolBarManager toolbarManager = getActionBars().getToolBarManager();
			// Relies on contributeToToolBar having added the "selectConnection" separator already.
			toolbarManager.insertBefore("selectConnection", fSelectConnectionAction);
		}
		
		// The editor must register an ExecuteAction under "Execute", "ExecuteReuse" and
		// "ExecutePersist", or these casts throw ClassCastException.
		ExecuteAction execute = (ExecuteAction)getAction(textEditor, "Execute");
		execute.setEditor(textEditor);
		fExecuteAction.setAction(execute);
		
		execute = (ExecuteAction)getAction(textEditor, "ExecuteReuse");
		execute.setEditor(textEditor);
		fExecuteReuseAction.setAction(execute);
		
		execute = (ExecuteAction)getAction(textEditor, "ExecutePersist");
		execute.setEditor(textEditor);
		fExecutePersistAction.setAction(execute);
		
		fSelectStatementAction.setAction(this.getAction(textEditor, "SelectStatement"));
		fContentAssistProposal.setAction(this.getAction(textEditor, "ContentAssist"));
		fFormatAction.setAction(this.getAction(textEditor, "Format"));
		fCommentAction.setAction(this.getAction(textEditor, "Comment"));
		fUncommentAction.setAction(this.getAction(textEditor, "Uncomment"));
		
		fPreviousErrorAction.setEditor(textEditor);
		fNextErrorAction.setEditor(textEditor);
		// Workbench Next and Previous navigate between error annotations. Set on each activation,
		// since the text editor contributor sets the editor's own annotation actions there.
		getActionBars().setGlobalActionHandler(ActionFactory.NEXT.getId(), fNextErrorAction);
		getActionBars().setGlobalActionHandler(ActionFactory.PREVIOUS.getId(), fPreviousErrorAction);
		
		if ( part instanceof ITextEditorExtension){
			ITextEditorExtension extension = (ITextEditorExtension) part;
			// Only editors that implement the extension receive the status field.
			extension.setStatusField(fStatusField, "idi");			
		}	
	} 
	
	/**
	 * Set status message
	 */
	protected void setStatusMessage(final String msg, final int type) {
	        // Runs later on the UI thread, so callers on other threads can use it.
	        getPage().getWorkbenchWindow().getShell().getDisplay().asyncExec(
					new Runnable() {
							public void run() {
							    switch (type) {
							    // Type 3 also sets the error message; every type then sets the
							    // normal message.
							    case 3:
							    	getActionBars().getStatusLineManager().setErrorMessage(msg);
							        break;
								}
								
							    getActionBars().getStatusLineManager().setMessage(msg);
							}
						}
					);
	}
	
	IActiveDatabaseProvider getActiveDatabaseProvider(){
		// Returns null until an editor has been activated.
		return fSelectConnectionAction;
	}
	
}
