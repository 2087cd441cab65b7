package dbedit.ui.internal;

import dbedit.ui.DbEditPlugin;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A confirmation with a "don't ask again" check box. The choice is kept as a boolean in the
 * plug-in's preference store under a key given by the caller.
 */
public class MessageDialogWithPreference extends MessageDialog {

	private Button fToggle;
	private boolean fDontAskAgain;

	protected MessageDialogWithPreference(Shell shell, String title, String message) {
		super(shell, title, null, message, QUESTION,
			new String[] {IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL}, 0);
	}

	protected Control createCustomArea(Composite parent) {
		fToggle= new Button(parent, SWT.CHECK | SWT.LEFT);
		fToggle.setText(SharedMessages.getString("MessageDialogWithPreference.toggle")); //$NON-NLS-1$
		return fToggle;
	}

	protected void buttonPressed(int buttonId) {
		// The check box is read before the dialog disposes it.
		fDontAskAgain= fToggle.getSelection();
		super.buttonPressed(buttonId);
	}

	/**
	 * Asks the user to confirm, unless an earlier OK was given with "don't ask again" checked for
	 * this key; then true is returned at once. Only an OK is remembered.
	 * @return true for OK
	 */
	public static boolean openConfirm(Shell shell, String title, String message, String preferenceKey) {
		IPreferenceStore store= DbEditPlugin.getDefault().getPreferenceStore();
		if (store.getBoolean(preferenceKey))
			return true;
		MessageDialogWithPreference dialog= new MessageDialogWithPreference(shell, title, message);
		boolean ok= dialog.open() == 0;
		if (ok && dialog.fDontAskAgain)
			store.setValue(preferenceKey, true);
		return ok;
	}
}
