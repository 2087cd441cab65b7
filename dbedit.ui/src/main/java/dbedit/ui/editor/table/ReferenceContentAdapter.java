/*
 * Receives referenced rows for a cell editor's combo box, adding each on the UI thread through
 * ComboItemAdder and collecting errors in a MultiStatus. When retrieval ends it marks the combo
 * done and, if any error was gathered, reports it through ReferenceErrorReporter. A disposed combo
 * turns connected to false.
 */
package dbedit.ui.editor.table;

import dbedit.core.ContentAdapter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;

final class ReferenceContentAdapter extends ContentAdapter {
	boolean connected;
	MultiStatus status;
	final GridComposite.TableCellEditor cellEditor;

	ReferenceContentAdapter(GridComposite.TableCellEditor cellEditor) {
		this.cellEditor= cellEditor;
		connected= true;
		status= new MultiStatus("dbedit.ui", IStatus.ERROR, "Couldn't get referential information", null); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void elementRetrieved(Object element) {
		if (cellEditor.fComboBox.isDisposed()) {
			connected= false;
			return;
		}

		// syncExec blocks the retrieving thread until the item has been added.
		Display.getDefault().syncExec(new ComboItemAdder(this, element));
	}

	public void handleException(Throwable t) {
		status.add(new Status(IStatus.ERROR, "dbedit.ui", IStatus.OK, t.toString(), t)); //$NON-NLS-1$
	}

	public void retrievalDone() {
		if (cellEditor.fComboBox.isDisposed())
			return;
		cellEditor.fComboBox.addDone();
		// An OK status means handleException was never called, so no dialog is needed.
		if (status.isOK())
			return;

		if (cellEditor.fComboBox.isDisposed())
			return;
		cellEditor.fComboBox.getDisplay().syncExec(new ReferenceErrorReporter(this));
	}

	public boolean isConnected() {
		return connected;
	}
}
