package dbedit.ui.editor.table;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

final class TableEditor$2 extends KeyAdapter {
    final TableEditor editor;

    TableEditor$2(TableEditor editor) {
        this.editor = editor;
    }

    @Override
	public void keyReleased(KeyEvent evt) {
        // The first ESC after a deactivation only clears that flag. A later ESC cancels a pending
        // insert, and -1 means none is pending.
        if (evt.character == '\u001B') {//ESC
            if (editor.fDeactivated) {
                editor.fDeactivated = false;
                return;
            }
            if (editor.fInsertEditRow != -1) {
                editor.cancelInsert();
                return;
            }
        }
    }
}
