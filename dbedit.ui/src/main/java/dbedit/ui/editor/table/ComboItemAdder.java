/*
 * Runnable that adds a retrieved element's first array entry as text to the cell editor's combo
 * box, or marks the adapter disconnected once the combo is disposed.
 */
package dbedit.ui.editor.table;

final class ComboItemAdder implements Runnable {
	final ReferenceContentAdapter adapter;

	private final Object element;

	ComboItemAdder(ReferenceContentAdapter adapter, Object element) {
		this.adapter= adapter;
		this.element= element;
	}

	public void run() {
		if (adapter.cellEditor.fComboBox.isDisposed()) {
			adapter.connected= false;
			return;
		}

		// Elements that are not arrays are ignored.
		if (element instanceof Object[]) {
			adapter.cellEditor.fComboBox.add(String.valueOf(((Object[])element)[0]));
		}
	}
}
