/*
 * Forwards mouse double-clicks to the grid composite's handleDoubleClick; no other mouse events
 * are acted on.
 */
package dbedit.ui.editor.table;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

final class DoubleClickAdapter extends MouseAdapter {
	final GridComposite composite;

	DoubleClickAdapter(GridComposite composite) {
		this.composite= composite;
	}

	public void mouseDoubleClick(MouseEvent evt) {
		composite.handleDoubleClick(evt);
	}
}
