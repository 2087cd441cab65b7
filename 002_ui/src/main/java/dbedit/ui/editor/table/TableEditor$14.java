package dbedit.ui.editor.table;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.widgets.Control;

/**
 * A resized control makes its parent lay out again, so its siblings adjust to the new size.
 */
final class TableEditor$14 extends ControlAdapter {
    final TableEditor editor;

    TableEditor$14(TableEditor editor) {
        this.editor = editor;
    }

    @Override
	public void controlResized(ControlEvent e) {
        ((Control) e.widget).getParent().layout();
    }
}
