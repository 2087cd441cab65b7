/*
 * Deletes the rows selected in the active table editor. run checks the editor, table and
 * selection, may ask for confirmation, then runs a forked, cancelable operation that deletes one
 * row per step through RowDeleter on the display thread and sums the update counts into a status
 * message. Afterwards it may clear user data on the table and its columns, and refreshes the
 * viewer when auto refresh is on.
 */
package dbedit.ui.editor.table;

import dbedit.core.DataException;
import dbedit.core.IColumn;
import dbedit.core.ITable;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.DbEditPreferencePage;
import dbedit.ui.editor.table.internal.CustomDialog;
import dbedit.ui.editor.table.internal.TableEditorMessages;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public class DeleteRowAction extends TableEditorAction {
	
	/**
	 * setIndex must be called before each run; the count accumulates across runs, while the
	 * exception is reset on each run.
	 */
	private class RowDeleter implements Runnable {
		
		private Object fRows[];
		private ITable fTable;
		private int fIndex;
		private int fCount;
		private DataException fException;
		
		public RowDeleter(ITable table, Object rows[]) {
			fTable= table;
			fRows= rows;
		}
		
		public void run() {
			fException= null;
			try {
				fTable.deleteRow((Object[]) fRows[fIndex]);
				int count= fTable.getUpdateCount();
				// A negative update count is skipped so it cannot lower the running total.
				if (count >= 0)
					fCount+= count;
			} catch (DataException e) {
				fException= e;
			}
		}
		
		public void setIndex(int i) {
			fIndex= i;
		}
		/**
		 * Returns the elements affected.
		 * @return int
		 */
		public int getCount() {
			return fCount;
		}
		/**
		 * Returns the exception.
		 * @return DataException
		 */
		public DataException getException() {
			return fException;
		}

	}
	
	public DeleteRowAction() {
		super(TableEditorMessages.getString("action_delete_row_text"));
		PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "dbedit.ui.tableEditor_deleteRow");
	}
	
	public void run() {

		IEditorPart part = DbEditPlugin.getActiveEditor();
		if (!(part instanceof TableEditor))
			return;
		final TableEditor editor = (TableEditor) part;
		if (editor == null)
			return;

		final ITable table = editor.getTableFromEditorInput();
		if (table == null || table.isDynamic())
			return;
		
		ISelection selection = editor.getViewer().getSelection();
		if (selection.isEmpty())
			return;
		if (!(selection instanceof IStructuredSelection))
			return;
		IColumn[] columns = null;
		try {
			// Columns are read up front because the dialog shows them and the cleanup after
			// deletion loops over them.
			columns = table.getColumns();
		} catch (DataException e) {
			DbEditPlugin.logError("Couldn't read columns", e);
			return;
		}

		final IStructuredSelection structSel = (IStructuredSelection) selection;
		boolean saveState = false;
		if (DbEditPreferencePage.warnBeforeDelete()) {
			int num = structSel.size();
			int retCode = CustomDialog.openConfirm(
				DbEditPlugin
					.getDefault()
					.getWorkbench()
					.getActiveWorkbenchWindow()
					.getShell(),
				TableEditorMessages.getString("DeleteRowAction.title"),
				num == 1
					? TableEditorMessages.getString("confirm.delete.message.one")
					: TableEditorMessages.getFormattedString(
						"confirm.delete.message.more",
						new Object[] { new Integer(num)}),
				columns,
				2,
				515);
			// Bit 0 of the return code decides whether the stored state is kept, and any code
			// above 1 cancels: 0 deletes and clears, 1 deletes and keeps, 2 or 3 stop here.
			saveState = (retCode & 1) > 0;
			if (retCode > 1)
				return;
		}
		
		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(final IProgressMonitor monitor)
				throws InvocationTargetException, InterruptedException {

				final Object[] elements= structSel.toArray();
				final RowDeleter deleter= new RowDeleter(table, elements);
				final int n= elements.length;
				monitor.beginTask(
					TableEditorMessages.getString("Deleting"),
					n);
					
				// Progress text appears only after the first second and then refreshes at most
				// every half second, so short deletions show no per-row subtask.
				long time= System.currentTimeMillis() + 1000;

				final Display display= getActivePart().getSite().getShell().getDisplay();
				// Cancellation is checked between rows, so rows already deleted stay deleted.
				for (int i= 0; i < n && !monitor.isCanceled(); i++) {
					monitor.worked(1);

					if (System.currentTimeMillis() > time) {
						monitor.subTask(
							TableEditorMessages.getFormattedString(
								"Deleting_progress",
								new Object[] { new Integer(i + 1), new Integer(n) }
							)
						);
						time = System.currentTimeMillis() + 500;
					}

					deleter.setIndex(i);
					// The delete itself runs on the UI thread through syncExec while this loop
					// stays on the forked thread; a failed row is reported and the loop moves on.
					display.syncExec(deleter);
					if (deleter.getException() != null)
						DbEditPlugin.handleError(
							TableEditorMessages.getString("Unable_to_delete_row"),
							deleter.getException());
				}
				monitor.done();
				editor.setStatusMessage(
					new StringBuffer(String.valueOf(deleter.getCount()))
					.append(TableEditorMessages.getString("affect_mesg")).toString(),
					table,
					true
				);
			}
		};
		
		try {
			getActivePart().getSite().getWorkbenchWindow().run(
				true, // fork
				true, // cancelable
				op);
		} catch (Exception e) {
			DbEditPlugin.logError("Unexpected Error", e);
		}
		
		// Unless the dialog asked to keep it, the user data under 515, the id given to the dialog,
		// is cleared on the table and every column; this also happens when no warning was shown.
		if (!saveState) {
			table.setUserData(515, null, false);
			for (int i = 0; i < columns.length; i++)
				columns[i].setUserData(
					515, null, false);
		}
		
		if (TableEditor.isAutoRefreshEnabled())
			editor.refreshViewer(true);
	}
		
	/**
	 * @see dbedit.ui.BasicPartListener#partActivated(IWorkbenchPart)
	 */
	public void partActivated(IWorkbenchPart part) {
		super.partActivated(part);
		update();
	}

	/**
	 * Enabled whenever no table editor is active, otherwise only while the viewer has a selection.
	 */
	public void update() {
		boolean enabled = true;
		TableEditor editor = getActiveEditor();
		if (editor != null)
			enabled = !editor.getViewer().getSelection().isEmpty();
		setEnabled(enabled);
	}
}
