/*
 * Creates a new file with an .sql extension and opens it in the SQL editor.
 */
package dbedit.ui.wizard;

import dbedit.ui.editor.sql.SQLEditor;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;
import org.eclipse.ui.internal.dialogs.DialogUtil;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.wizards.newresource.BasicNewFileResourceWizard;

public class NewSQLEditorWizard extends BasicNewFileResourceWizard {	

	public boolean performFinish() {		
		WizardNewFileCreationPage creationPage = (WizardNewFileCreationPage) getStartingPage();
		String name = creationPage.getFileName();
		// Appends the extension when it is missing, compared case-insensitively: "report" becomes
		// "report.sql", while "Q.SQL" stays as it is.
		if (name!= null && !name.toLowerCase().endsWith(".sql"))
			creationPage.setFileName(name+".sql");
		IFile file = creationPage.createNewFile();
		// A null file means creation failed, so the wizard stays open.
		if (file == null) {
			return false;
		}
		selectAndReveal(file);
		//	Open editor on new file.
		IWorkbenchWindow window = getWorkbench().getActiveWorkbenchWindow();
		// The editor opens only when an active window and an active page exist.
		try {
			if (window != null) {
				IWorkbenchPage page = window.getActivePage();
				if (page != null) {
					page.openEditor(new FileEditorInput(file), SQLEditor.EDITOR_ID);
				}
			}
		} catch (PartInitException e) {
			DialogUtil.openError(window.getShell(), "FileResource.errorMessage", e.getMessage(), e);
		}
		// Returns true even if the editor failed to open, since the file already exists.
		return true;
	}


}
