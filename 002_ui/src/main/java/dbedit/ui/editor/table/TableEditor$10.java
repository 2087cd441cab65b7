package dbedit.ui.editor.table;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

/**
 * Ctrl+Insert on the log table copies its selection. Other modifiers may be held as well.
 */
final class TableEditor$10 extends KeyAdapter {
    final TableEditor editor;

    TableEditor$10(TableEditor editor) {
        this.editor = editor;
    }

    /**
     * handle key-stroke on log list table
     */
    @Override
	public void keyReleased(KeyEvent evt) {
        if (evt.keyCode == SWT.INSERT
                && (evt.stateMask & SWT.CTRL) > 0) {
            TableEditorActionContributor contributor = editor.getContributor();
            // Nothing is copied when the editor has no contributor.
            if (contributor != null) {
                contributor
                        .doCopy((IStructuredSelection) editor.fLogViewer
                                .getSelection());
            }
        }
    }
}
