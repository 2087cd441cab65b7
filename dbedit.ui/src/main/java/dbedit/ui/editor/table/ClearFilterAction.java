/*
 * Context-menu action that empties the active table editor's filter by passing an empty string to
 * changeFilter; fillMenu offers it only while the filter has text.
 */
package dbedit.ui.editor.table;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

public class ClearFilterAction extends TableEditorAction {

	public ClearFilterAction() {
		super("Clear Filter");
		PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "dbedit.ui.tableEditor_clear_filter");
	}

	public void run() {
		TableEditor editor = getActiveEditor();
		if (editor == null)
			return;
		editor.changeFilter("");
	}

	/**
	 * Adds this action to the menu when the filter text is not empty.
	 */
	public void fillMenu(IMenuManager menu, ISelection selection) {
		TableEditor editor = getActiveEditor();
		if (editor == null)
			return;
		
		StyledText text = getTextWidget(editor.getFilterRuler());
		// Whitespace-only text counts as empty, so a filter of "  " adds nothing; a ruler with no
		// StyledText child also adds nothing.
		if (text != null && text.getText().trim().length() > 0)
			menu.add(this);
	}

	/**
	 * Only direct children are searched, and the first StyledText found wins.
	 */
	private StyledText getTextWidget(Composite composite) {
		Control[] children = composite.getChildren();
		for (int i = 0; i < children.length; i++)
			if (children[i] instanceof StyledText)
				return (StyledText)children[i];
		return null;
	}
}
