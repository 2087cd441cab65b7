/*
 * Collects export choices on a single page and, on finish, runs a TableExportOperation in a
 * forked, cancelable progress context. Errors collected by the operation are shown through the
 * plugin's error handler. Exceptions escaping the run are logged and shown with their underlying
 * cause.
 */
package dbedit.ui.wizard;

import dbedit.ui.DbEditPlugin;
import dbedit.ui.internal.SharedMessages;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;

/**
 * Wizard to export a table definition. 
 */
public class TableExportWizard extends Wizard implements IWorkbenchWizard {
	private IStructuredSelection fSelection; 
	
	private TableExportWizardPage fPage;	
	
	public TableExportWizard()  {
		super();
	}

	/*
	 * Overrides method from Wizard
	 */	
	public void addPages() {
		fPage = new TableExportWizardPage("TableExport", fSelection); //$NON-NLS-1$
		addPage(fPage);
		// Lets the container show the progress area that performFinish uses when it runs the
		// export.
		setNeedsProgressMonitor(true);
	}
	
	/*
	 * Overrides method from Wizard
	 */
	public boolean performFinish() {
		// Settings are saved before the export runs, so they are kept even if it fails or is
		// canceled.
		fPage.saveDialogSettings();
		
		try {
			TableExportOperation op= new TableExportOperation(getShell(),
					fPage.getCheckedElements(), fPage.getTargetPath(), fPage.isOverwrite(),
					fPage.isZipFiles());

			getContainer().run(true, true, op);
			
			IStatus status = op.getStatus();
			// Returning true closes the wizard; with collected errors it stays open after the
			// error dialog.
			if (status.isOK())
				return true;
			else {
				DbEditPlugin.handleError(getShell(), 
						SharedMessages.getString("errors_occurred"), //$NON-NLS-1$
						status);
				return false;
			}
		} catch (InterruptedException ex) {
			// Thrown when the user has cancelled
		} catch (Exception ex) {
			DbEditPlugin.logError("Error exporting table definition", ex);
			// An InvocationTargetException wraps what the operation threw, so its target is shown
			// instead of the wrapper.
			Throwable cause = ex instanceof InvocationTargetException
					? ((InvocationTargetException) ex).getTargetException() : ex;
			MessageDialog.openError(getShell(),
					SharedMessages.getString("errors_occurred"), //$NON-NLS-1$
					"Error exporting table definition: " + cause); //$NON-NLS-1$
		}
		
		return false;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		fSelection= selection;
		setWindowTitle(WizardMessages.getString("TableExportWizard.title")); //$NON-NLS-1$
	}
}
