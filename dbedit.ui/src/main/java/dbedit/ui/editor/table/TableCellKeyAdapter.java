/*
 * Forwards each key press to the owning table cell editor's doKeyPress; key releases are not acted
 * on.
 */
package dbedit.ui.editor.table;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

final class TableCellKeyAdapter extends KeyAdapter {
	final GridComposite.TableCellEditor cellEditor;

	TableCellKeyAdapter(GridComposite.TableCellEditor cellEditor) {
		this.cellEditor= cellEditor;
	}

	public void keyPressed(KeyEvent e) {
		cellEditor.doKeyPress(e);
	}
}
