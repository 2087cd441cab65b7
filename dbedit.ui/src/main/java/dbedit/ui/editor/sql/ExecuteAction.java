/*
 * Runs the SQL editor's text through the inherited execute flow and shows each resulting table in
 * a table editor. setEditor has to be called first, because the query text, status messages and
 * workbench page all come from that SQL editor. After an editor opens, updateViews moves it into
 * another part stack that already holds a table editor. It also records the editor per SQL editor,
 * so a later reuse run can close it.
 */
package dbedit.ui.editor.sql;

import dbedit.core.ITable;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.actions.AbstractExecuteAction;
import dbedit.ui.editor.DbElementEditorInput;
import dbedit.ui.editor.table.OpenEditorAction;
import dbedit.ui.editor.table.TableEditor;
import dbedit.ui.internal.SharedMessages;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.internal.WorkbenchPage;
import org.eclipse.ui.texteditor.ITextEditor;

public class ExecuteAction extends AbstractExecuteAction
{
	/**
	 * Keyed by SQL editor and shared by every instance; dispose clears the entries of all SQL
	 * editors, not only this one.
	 */
	private static Map fRecentEditors= new HashMap();
	/**
	 * The result editor opened most recently; it stays set after updateViews runs.
	 */
	private IEditorPart fCurrentEditor;
	private SQLEditor fEditor;
	
	public ExecuteAction(Shell shell, IRunnableContext context, int executeStyle) {
		super(shell,context, executeStyle);
	}

	protected void openNewViewer(ITable table) {
		fCurrentEditor = OpenEditorAction.openEditor(table, false);	
	}
	
	protected void openWithReuse(ITable table) {
		fCurrentEditor = internalOpenWithReuse(table);
	}
	
	protected void updateViews() {
		if(fCurrentEditor != null) {
			moveToSplit(fCurrentEditor);
			fRecentEditors.put(fEditor, fCurrentEditor);
		}
	}
	
	protected void setStatusMessage(String msg, int type) {
		fEditor.setStatusMessage(msg,type);
	}
	
	private IEditorPart internalOpenWithReuse(ITable table) {
		IWorkbenchPage page= fEditor.getSite().getPage();
		IEditorInput input= new DbElementEditorInput(table);
		String editorId= null;
		IEditorDescriptor desc= page.getWorkbenchWindow().getWorkbench().getEditorRegistry().findEditor(TableEditor.EDITOR_ID);
		if (desc != null) {
			editorId= desc.getId();
			IEditorPart recentEditor= (IEditorPart)fRecentEditors.get(fEditor);
			// A dirty result editor is kept open, and its entry stays until updateViews overwrites
			// it with the newly opened editor.
			if (recentEditor != null && (!recentEditor.isDirty())) {
				page.closeEditor(recentEditor, false);
				fRecentEditors.remove(fEditor);
			}
			try {
				return page.openEditor(input, editorId, false);
			} catch (PartInitException e) {
				// An open failure is reported to the user, and null is returned.
				DbEditPlugin.handleError(fEditor.getSite().getShell(), SharedMessages.getString("Editor_could_not_be_opened"), e);
			}					
		}
		else {
			// With no registered table editor, nothing opens and updateViews does nothing.
			return null;
		}
		return null;
	}
	
	private void moveToSplit(IEditorPart editor) {
		IWorkbenchPage page= editor.getSite().getPage();

		if (page instanceof WorkbenchPage == false) return;

		page.activate(editor);
		EModelService modelService= editor.getSite().getService(EModelService.class);
		MPart pane= editor.getSite().getService(MPart.class);

		if (modelService == null || pane == null) return;

		IEditorReference[] children= page.getEditorReferences();
			
		// With a single editor open there is no other stack to move to.
		if (children.length == 1) return;
		
		MElementContainer<MUIElement> fromWorkbook= pane.getParent();
		MElementContainer<MUIElement> toWorkbook= null;
		
		// Picks the first instantiated table editor found in a stack other than the new editor's,
		// and uses that stack as the target. If none is found, the editor stays where it opened.
		for (int i= 0; i < children.length; i++) {
			IWorkbenchPart edPart= children[i].getPart(false);
			if (edPart != null && TableEditor.EDITOR_ID.equals(children[i].getId())) {
				MPart childPane= edPart.getSite().getService(MPart.class);
				if (childPane != null && childPane.getParent() != fromWorkbook) {
					toWorkbook= childPane.getParent();
					break;
				}
			}
		}
		// The result editor's part moves, with its editor, into the other stack's children.
		if (fromWorkbook != null && toWorkbook != null && fromWorkbook != toWorkbook) {
			modelService.move(pane, toWorkbook);
			// After the move the result is shown, but focus and activation go back to the SQL
			// editor.
			fEditor.getSite().getPage().bringToTop(editor);
			fEditor.setFocus();
			fEditor.getSite().getPage().activate(fEditor);
		}
		else {
			return;
		}
	}
	
	/**
	 * Executes the selected text when anything is selected; otherwise it executes the whole editor
	 * content.
	 */
	protected String getTextSelection() {
		if(fEditor.getViewer().getTextWidget().getSelectionCount() > 0)
			return fEditor.getViewer().getTextWidget().getSelectionText();
		return fEditor.getViewer().getTextWidget().getText();
	}
	
	public void setEditor(ITextEditor editor) {
		if(editor instanceof SQLEditor)
			fEditor = (SQLEditor)editor;
	}
	
	public void dispose() {
		fRecentEditors.clear();
			
	}
}
