package dbedit.ui.editor.table;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

/**
 * Ends the edit as soon as the editor loses focus.
 */
final class TableEditor$7 extends FocusAdapter {
    final TableEditor.ExtendedCellEditor cellEditor;

    TableEditor$7(TableEditor.ExtendedCellEditor editor) {
        this.cellEditor = editor;
    }

    @Override
	public void focusLost(FocusEvent e) {
        cellEditor.deactivate();
    }
}
