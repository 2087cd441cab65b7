/*
 * A two-page workbench wizard that builds an import operation from the first page's target
 * container and options, saves that page's settings, and runs the operation forked and cancelable
 * in the wizard's progress area. The wizard closes only when the collected status is OK. Otherwise
 * it reports the errors and stays open.
 */
package dbedit.ui.wizard;

import dbedit.ui.DbEditPlugin;
import dbedit.ui.internal.SharedMessages;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;

public class TableImportWizard extends Wizard implements IWorkbenchWizard {
	private IStructuredSelection fSelection;
	private TableImportWizardPage fPage;

	public void addPages() {
		// fSelection is set by init, which runs before addPages.
		fPage = new TableImportWizardPage("TableImport1", fSelection);
		IWizardPage page = new TableImportWizardPage2("TableImport2");
		addPage(fPage);
		addPage(page);
		setNeedsProgressMonitor(true);
	}

	public boolean performFinish() {
		try {
			TableImportOperation op =
				new TableImportOperation(getShell(), fPage.getTargetContainer(), fPage.getOptions());
				
			fPage.saveDialogSettings();
			// The operation runs forked and cancelable.
			getContainer().run(true, true, op);
			IStatus status = op.getStatus();
			
			if (status.isOK())
				return true;
			else
				DbEditPlugin.handleError(
					getShell(),
					SharedMessages.getString("errors_occurred"),
					status);
		} catch (InterruptedException e) {
			// A cancel arrives here, and the wizard stays open without an error message.
			return false;
		} catch (Exception e) {
			// Other failures are logged and shown, and the wizard stays open.
			DbEditPlugin.logError("Error importing table definition", e);
			// The wrapped exception is unwrapped, so the dialog shows the failure thrown inside
			// the operation.
			Throwable cause = e instanceof InvocationTargetException
					? ((InvocationTargetException) e).getTargetException() : e;
			MessageDialog.openError(getShell(),
					SharedMessages.getString("errors_occurred"), //$NON-NLS-1$
					"Error importing table definition: " + cause); //$NON-NLS-1$
		}
		return false;
	}


	public void init(IWorkbench workbench, IStructuredSelection selection) {
		fSelection = selection;
		setWindowTitle(WizardMessages.getString("TableImportWizard.title"));
	}
}
