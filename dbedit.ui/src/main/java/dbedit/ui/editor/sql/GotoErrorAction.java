package dbedit.ui.editor.sql;

import java.util.ResourceBundle;

import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.TextEditorAction;

/**
 * Goes to the next or previous SQL annotation of the SQL editor it is set to. The label, tooltip
 * and description are read from the bundle under the given prefix.
 */
public class GotoErrorAction extends TextEditorAction {

	/** true to go forward, false to go backward */
	private boolean fForward;

	public GotoErrorAction(ResourceBundle bundle, String prefix, boolean forward) {
		// The editor is set later, each time an SQL editor becomes active.
		super(bundle, prefix, null);
		fForward = forward;
	}

	/**
	 * The action is enabled while it has an editor.
	 */
	public void setEditor(ITextEditor editor) {
		super.setEditor(editor);
		update();
	}

	/*
	 * @see org.eclipse.jface.action.IAction#run()
	 */
	public void run() {
		((SQLEditor) getTextEditor()).gotoError(fForward);
	}
}
