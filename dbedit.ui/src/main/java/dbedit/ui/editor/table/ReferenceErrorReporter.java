/*
 * Runnable that shows the adapter's collected error status in a dialog whose parent is the combo
 * box's shell.
 */
package dbedit.ui.editor.table;

import dbedit.ui.DbEditPlugin;

final class ReferenceErrorReporter implements Runnable {
	final ReferenceContentAdapter adapter;

	ReferenceErrorReporter(ReferenceContentAdapter adapter) {
		this.adapter= adapter;
	}

	public void run() {
		DbEditPlugin.handleError(adapter.cellEditor.fComboBox.getShell(), "Error", adapter.status);
	}
}
