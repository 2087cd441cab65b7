/*
 * Starts cell editing in the active table editor on the first selected row, selecting row 0 first
 * when nothing is selected. The column to edit is chosen from where the mouse cursor sits over
 * that row.
 */
package dbedit.ui.editor.table;

import dbedit.ui.editor.table.internal.TableEditorMessages;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;

public class EditModeAction extends TableEditorAction {
	
	public EditModeAction() {
		super(TableEditorMessages.getString("action_edit_mode_text"));
		PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "dbedit.ui.tableEditor_editMode");
	}
	
	public void run() {
		
		TableEditor editor = getActiveEditor();
		if (editor == null)
			return;
		TableViewer viewer = editor.getViewer();

		Table table = viewer.getTable();
		if (table.getSelectionCount() == 0)
			table.select(0);
		if (table.getSelectionCount() < 1)
			return;
			
		TableItem item = table.getSelection()[0];
		Object element = item.getData();
		viewer.reveal(element);
			
		Point p = Display.getCurrent().getCursorLocation();
		// The screen cursor is mapped into table coordinates so it can be compared with cell
		// bounds.
		p = viewer.getControl().toControl(p);
			
		int n = table.getColumnCount();
		for (int i = 0; i < n; i++) {
			Rectangle r = item.getBounds(i);
			if (r.x <= p.x && r.x + r.width >= p.x) {
				// the cursor over column 0 edits column 1
				if (i == 0)
					editElement(editor, element, 1);
				else
					editElement(editor, element, i);
				return;
			}
		}
			
		// The cursor lies outside every column: left of the table edits column 1, anywhere else
		// the last column, so with 4 columns and the cursor to their right, column 3 is edited.
		if (p.x < 0)
			editElement(editor, element, 1);
		else
			editElement(editor, element, table.getColumnCount() - 1);

	}

	private void editElement(TableEditor editor, Object element, int index) {
		editor.editElement(element, index);
	}
}
