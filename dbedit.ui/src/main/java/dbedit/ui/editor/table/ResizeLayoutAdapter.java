package dbedit.ui.editor.table;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.widgets.Control;

/**
 * Only the resized widget from the event is used. It must be a Control that has a parent.
 */
final class ResizeLayoutAdapter extends ControlAdapter {
	final GridComposite composite;

	ResizeLayoutAdapter(GridComposite composite) {
		this.composite= composite;
	}

	/**
	 * Lays out the parent of the resized control again to keep the table viewers size within the parent composite.
	 * 
	 * @see ControlAdapter#controlResized(ControlEvent)
	 */
	public void controlResized(ControlEvent evt) {
		((Control)evt.widget).getParent().layout();
	}
}
