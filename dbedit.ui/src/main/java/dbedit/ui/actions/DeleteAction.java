/*
 * Drops the selected tables, optionally after a yes/no confirmation. The drop runs in the active
 * workbench window's progress context and afterwards hands the containers of the dropped tables to
 * an ActionChain. run shows the dialog, then starts a runnable that registers an execution context
 * tied to the monitor with the plugin's default error handler before calling doDelete. doDelete
 * reports a failed drop and moves on to the next table, and it stops after the current table if
 * the user cancels. The action is enabled only when every selected element is an ITable.
 */
package dbedit.ui.actions;

import dbedit.core.DataException;
import dbedit.core.ExecutionContext;
import dbedit.core.IContainer;
import dbedit.core.IDbElement;
import dbedit.core.ITable;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.DbEditPreferencePage;
import dbedit.ui.Images;
import dbedit.ui.internal.SharedMessages;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.SelectionListenerAction;
import org.eclipse.ui.PlatformUI;

/**
 * Drop tables selected.
 */
public class DeleteAction extends SelectionListenerAction {

	/**
	 * Run with the containers of the deleted tables when action has finished.
	 */
	private ActionChain fActionChain;

	/**
	 * Construct the Delete Action.
	 * @param actionChain run after deletion.
	 */
	public DeleteAction(ActionChain actionChain) {
		super(ActionMessages.getString("DeleteAction.label"));

		setImageDescriptor(Images.getEnabledImageDescriptor("delete.gif"));

		// It must not be null, because run calls it every time the deletion goes ahead.
		fActionChain= actionChain;
		PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "dbedit.ui.delete");
	}

	/**
	 * Delete the selected table from database if user
	 * confirmed deletion.
	 */
	public void run() {
		final IWorkbenchWindow window = DbEditPlugin.getActiveWorkbenchWindow();
		final Object[] elements = getStructuredSelection().toArray();

		// One element shows its complete name in the message; for example, three selected tables
		// show the plural message with the count 3.
		if (isWarnBeforeDeleteEnabled()) {
			MessageDialog dialog= new MessageDialog(window.getShell(),
								ActionMessages.getString("DeleteAction.title"),
								null,
								elements.length == 1 ?
									ActionMessages.getFormattedString("DeleteAction.message.one", new Object[] {
											elements.length > 0 && (elements[0] instanceof IDbElement) ? 
												((IDbElement)elements[0]).getCompleteName(false) : ""}) :
									ActionMessages.getFormattedString("DeleteAction.message.more", new Object[] {
											new Integer(elements.length)}),
								MessageDialog.QUESTION,
								new String[] { 
									SharedMessages.getString("yes_label"),
									SharedMessages.getString("no_label") 
								},
								1);
			// The default button is index 1 (No), and only Yes returns 0, so No or closing the
			// dialog drops nothing.
			if (dialog.open() != 0)
				return;
		}
			
		// Filled by the runnable and read after window.run returns, so it is declared final to be
		// reachable from the inner class.
		final List toRefresh= new ArrayList();
		IRunnableWithProgress op= new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				try {
					// Total work equals the selection size; each ITable adds one unit in doDelete.
					monitor.beginTask(ActionMessages.getString("DeleteAction.progress"), elements.length);
					ExecutionContext context= new ExecutionContext("hä?");
					context.associateProgressMonitor(monitor);
					// The context is registered before any drop, so errors raised during this run
					// go through the handler with this monitor.
					DbEditPlugin.getDefault().getDefaultErrorHandler().setContext(context);
					toRefresh.addAll(doDelete(elements, window.getShell(), monitor));
				} finally {
					monitor.done();						
				}
			}
		};
		
		try {
			// The runnable is forked and can be cancelled; any failure, including cancellation, is
			// only logged, and the chain below still runs.
			window.run(true, true, op);
		} catch (Exception ex) {
			DbEditPlugin.logError(SharedMessages.getString("unexpected_error"), ex);
		}

		// The chain runs even when nothing was dropped, with an empty selection in that case.
		fActionChain.setSelection(new StructuredSelection(toRefresh));
		fActionChain.run();
	}
	
	/**
	 * Skips elements that are not ITable and records each container once, only after a successful
	 * drop. For example, dropping A and B in container X and C in Y returns [X, Y]. The cancel
	 * check follows every table, failed or not, and returns the containers gathered so far.
	 */
	private List doDelete(Object[] elements, Shell shell, IProgressMonitor monitor) {
		List containers= new ArrayList();
		for (int i= 0; i < elements.length; i++) {
			if (elements[i] instanceof ITable) {
				ITable table= (ITable)elements[i];
				IContainer container= table.getContainer();
				monitor.subTask(table.getCompleteName(false));
				try {
					table.delete();
					if (!containers.contains(container))
						containers.add(container);				
				} catch (DataException ex) {
					DbEditPlugin.handleError(shell, ActionMessages.getString("DeleteAction.error"), ex);										
				} finally {
					if (monitor.isCanceled())
						return containers;
					monitor.worked(1);					
				}
			}					
		}
		return containers;
	}
	
	/**
	 * Returns true if user want be asked before deleteing
	 * a table, elso false.
	 */
	protected boolean isWarnBeforeDeleteEnabled() {
		return DbEditPreferencePage.warnBeforeDelete();
	}

	/**
	 * Update encabled state. All objects in current selection
	 * must be ITable instances.
 	 */
	protected boolean updateSelection(IStructuredSelection selection) {
		// An empty selection disables the action.
		Object[] elements= selection.toArray();
		if (elements.length == 0)
			return false;
			
		// all selected elements must be ITable instances
		for (int i= 0; i < elements.length; i++) 
			if (!(elements[i] instanceof ITable))
				return false;

		return true;
	}
}
