package dbedit.ui.editor.table.internal;

import java.util.Arrays;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks for the file extension (for example ".bmp") whose program the OLE cell editor uses. The
 * extensions known to the system are offered; any other can be typed.
 */
public class ExtensionSelectionDialog extends Dialog {

	private String fSelection;
	private Combo fCombo;

	/**
	 * @param extension the current extension, may be null
	 */
	public ExtensionSelectionDialog(Shell shell, String extension) {
		super(shell);
		fSelection= extension;
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(TableEditorMessages.getString("ExtensionSelectionDialog.title")); //$NON-NLS-1$
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite= (Composite) super.createDialogArea(parent);
		Label label= new Label(composite, SWT.NONE);
		label.setText(TableEditorMessages.getString("ExtensionSelectionDialog.message")); //$NON-NLS-1$
		fCombo= new Combo(composite, SWT.DROP_DOWN);
		fCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		String[] extensions= Program.getExtensions();
		Arrays.sort(extensions);
		fCombo.setItems(extensions);
		fCombo.setVisibleItemCount(15);
		if (fSelection != null)
			fCombo.setText(fSelection);
		return composite;
	}

	protected void okPressed() {
		// An empty entry keeps the previous extension.
		String text= fCombo.getText().trim();
		if (text.length() > 0)
			fSelection= text.startsWith(".") ? text : '.' + text; //$NON-NLS-1$
		super.okPressed();
	}

	/**
	 * Returns the extension chosen with OK, else the one given to the constructor.
	 */
	public String getSelection() {
		return fSelection;
	}
}
