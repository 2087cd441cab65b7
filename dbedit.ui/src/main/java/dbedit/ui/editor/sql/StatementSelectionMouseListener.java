/*
 * Counts button-1 presses that each come within 500 ms of the previous press, runs the editor's
 * SelectStatement action on the second, then starts counting again.
 */
package dbedit.ui.editor.sql;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Selects the statement on double-click
 */
final class StatementSelectionMouseListener extends MouseAdapter {

	private int clickCount;
	private int time;
	final SQLEditor editor;

	StatementSelectionMouseListener(SQLEditor editor) {this.editor = editor;}

	public void mouseDown(MouseEvent e) {
		if ((e.time -time) < 500) {
			if (e.button == 1 && ++clickCount >= 2) {
				editor.getAction("SelectStatement").run();
				clickCount = 0;
			}
		} else
			clickCount = (e.button == 1) ? 1 : 0;
		time = e.time;
	}
}
