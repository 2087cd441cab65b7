/*
 * Provides a find command that searches the active workbench part through its IFindReplaceTarget
 * adapter from a modeless dialog. The search text history, the wrap flag and the case flag are
 * kept in a "find" section of the plugin's dialog settings. run loads them, and the dialog's
 * okPressed writes them back before searching forward from the end of the current selection. While
 * the dialog exists, the action listens to part events to track the active part's status line and
 * find target. update enables both the action and the dialog controls only when that target can
 * perform a find.
 */
package dbedit.ui.actions;

import dbedit.ui.DbEditPlugin;
import dbedit.ui.internal.SharedMessages;
import dbedit.ui.internal.Utilities;

import java.text.MessageFormat;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.EditorSite;

public class FindAction extends Action implements IPartListener {

	/**
	 * Keys of the "find" settings section: the search history array, the wrap-around flag and the
	 * case-sensitivity flag.
	 */
	private static final String KEY_SECTION= "find"; //$NON-NLS-1$
	private static final String KEY_VALUE= "values"; //$NON-NLS-1$
	private static final String KEY_WRAP= "wrap"; //$NON-NLS-1$
	private static final String KEY_CASE= "case"; //$NON-NLS-1$

	/**
	 * Reads and writes the enclosing action's private fields directly, so the dialog and the
	 * action share one search state.
	 */
	private static class FindDialog extends Dialog {

    	private Combo fCombo;
    	private Button fCase;
    	private Button fWrap;
    	private Label fMsgLabel;
		final FindAction action;

    	public FindDialog(final FindAction action, Shell parentShell) {
    		super(parentShell);
    		this.action = action;
    		// Modeless, so the user can keep working in the searched part while the dialog stays
    		// open.
    		setShellStyle(SWT.CLOSE | SWT.MODELESS | SWT.TITLE);
    	}

		/**
		 * Configures shell settings
		 * 	- Sets the title text for the shell
		 */
    	protected void configureShell(Shell newShell) {
    		super.configureShell(newShell);
    		newShell.setText(SharedMessages.getString("finddialog.title")); //$NON-NLS-1$
    	}

    	/**
    	 * Creates the main dialog
    	 */
    	protected Control createDialogArea(Composite parent) {
    		GridData grid;
    		parent.setLayout(new GridLayout(2, false));
    		fCombo= new Combo(parent, SWT.BORDER);
    		// The combo is prefilled from the stored history and the current value only when
    		// settings exist.
    		if (action.fSettings != null)
    			Utilities.fillCombo(fCombo, action.fSettings.getArray(KEY_VALUE), action.fValue);
    		grid= new GridData();
    		grid.horizontalSpan= 2;
    		grid.horizontalAlignment= GridData.FILL;
    		fCombo.setLayoutData(grid);
    		fCombo.setFocus();
    		fWrap= new Button(parent, SWT.CHECK);
    		fWrap.setText(SharedMessages.getString("finddialog.wrap")); //$NON-NLS-1$
    		fWrap.setSelection(action.fWrapAround);
    		fCase= new Button(parent, SWT.CHECK);
    		fCase.setText(SharedMessages.getString("finddialog.case")); //$NON-NLS-1$
    		fCase.setSelection(action.fCaseSensitive);
    		fMsgLabel= new Label(parent, SWT.NONE);
    		grid= new GridData();
    		grid.horizontalSpan= 2;
    		grid.horizontalAlignment= GridData.FILL;
    		fMsgLabel.setLayoutData(grid);
    		return parent;
    	}

		/**
		 * Initializes the dialog
		 */
    	protected Control createContents(Composite parent) {
    		Control control= super.createContents(parent);
    		// Runs after super.createContents has built both the dialog area and the button bar.
    		// update may then reach setEnabled, which needs the OK button.
    		action.update();
    		return control;
    	}

    	public void okPressed() {
    		action.fValue= fCombo.getText();
    		action.fCaseSensitive= fCase.getSelection();
    		action.fWrapAround= fWrap.getSelection();
    		// The stored history is rebuilt from the old array plus the new value, with 10 passed
    		// as the limit, before the flags are saved.
    		action.fSettings.put(KEY_VALUE, Utilities.addEntry(action.fSettings.getArray(KEY_VALUE), action.fValue, 10));
    		action.fSettings.put(KEY_WRAP, action.fWrapAround);
    		action.fSettings.put(KEY_CASE, action.fCaseSensitive);
    		if (action.fFindReplaceTarget == null)
    			return;
    		Point pos= action.fFindReplaceTarget.getSelection();
    		// The search starts at the selection offset plus its length. For example, a selection
    		// at 20 of length 5 starts the search at 25, so repeated OK presses move to the next
    		// match instead of reselecting the same one. The search runs forward, uses the chosen
    		// case setting and does not match whole words only.
    		int indexPos= action.fFindReplaceTarget.findAndSelect(pos.x + pos.y, action.fValue, true, action.fCaseSensitive, false);
    		if (action.fWrapAround && indexPos == -1) {
    			// When wrap is on and the first search missed, it retries once from offset -1. A
    			// hit means the search wrapped, so it beeps and shows the end-reached message, and
    			// returns without touching the status line.
    			indexPos= action.fFindReplaceTarget.findAndSelect(-1, action.fValue, true, action.fCaseSensitive, false);
    			if (indexPos != -1) {
   					getShell().getDisplay().beep();
					fMsgLabel.setText(SharedMessages.getString("action_find_msg_endreached"));  //$NON-NLS-1$
   					return;
    			}
    		}
    		// Not found: the message is formatted with the search value and shown both on the
    		// part's status line and in the dialog, with a beep.
    		if (indexPos == -1) {
				String msg= MessageFormat.format(SharedMessages.getString("finddialog.notfound"), action.fValue); //$NON-NLS-1$
    			action.setStatusMessage(msg);
    			getShell().getDisplay().beep();
    			fMsgLabel.setText(msg);
    		}
    		else {
    			action.setStatusMessage(null);
    			fMsgLabel.setText(""); //$NON-NLS-1$
    		}
    	}

		/**
		 * Enables or disables the dialog
		 */
    	public void setEnabled(boolean enabled) {
    		// fCombo is still null before createDialogArea has run, and the remaining controls are
    		// created together with it.
    		if (fCombo == null)
    			return;
    		fCombo.setEnabled(enabled);
    		fCase.setEnabled(enabled);
    		fWrap.setEnabled(enabled);
    		getButton(IDialogConstants.OK_ID).setEnabled(enabled);
    	}

    	public boolean close() {
			// Clears any not-found error left on the status line when the dialog goes away.
			action.setStatusMessage(null);
    		return super.close();
    	}
    }

	private String fValue;
	private boolean fCaseSensitive;
	private boolean fWrapAround;
	private IDialogSettings fSettings;
	private FindDialog fDialog;
	private IStatusLineManager fStatusLine;
	private IFindReplaceTarget fFindReplaceTarget;

	public FindAction() {
		super(SharedMessages.getString("FindAction.label"));
		PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "dbedit.ui.tableEditor_find"); //$NON-NLS-1$
		fSettings= DbEditPlugin.getDefault().getDialogSettings();
		IDialogSettings section= fSettings.getSection(KEY_SECTION);
		// Reuses the existing "find" section or adds one, so fSettings points at that section from
		// here on.
		fSettings= (section != null) ? section : fSettings.addNewSection(KEY_SECTION);
	}

	/*
	 * @see Action#run
	 */
	public void run() {
		// The search value starts as the first entry of the stored history, or as an empty string
		// when there is none.
		String[] tmp= fSettings.getArray(KEY_VALUE);
		fValue= (tmp != null && tmp.length > 0) ? tmp[0] : ""; //$NON-NLS-1$
		fWrapAround= fSettings.getBoolean(KEY_WRAP);
		fCaseSensitive= fSettings.getBoolean(KEY_CASE);
		IWorkbenchWindow window= DbEditPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
		if (window == null)
			return;
		if (fDialog != null)
			fDialog.fCombo.setFocus();
		else {
			fDialog= new FindDialog(this, window.getShell());
			// The part listener is registered only when a new dialog is created. Calling
			// partActivated on the current part picks up its status line and find target before
			// the dialog opens.
			window.getPartService().addPartListener(this);
			IWorkbenchPage page= window.getActivePage();
			if (page != null)
				partActivated(page.getActivePart());
		}
		fDialog.open();
		// After open returns, the dialog reference is dropped and the listener removed, so the
		// next run builds a fresh dialog.
		fDialog= null;
		window.getPartService().removePartListener(this);
	}

	/**
	 * fStatusLine stays null until a part with an editor or view site has been seen, and until
	 * then messages are dropped.
	 */
	private void setStatusMessage(String msg) {
		if (fStatusLine != null)
			fStatusLine.setErrorMessage(msg);
	}

	private void setStatusLineManager(IWorkbenchPart part) {
		if (part == null)
			return;
		IWorkbenchPartSite partSite= part.getSite();
		IActionBars actionBars= null;
		// Editor sites are reached through the internal EditorSite class and views through
		// IViewSite. For any other site, fStatusLine keeps its previous value.
		if (partSite instanceof EditorSite)
			actionBars= ((EditorSite)partSite).getActionBars();
		if (partSite instanceof IViewSite)
			actionBars= ((IViewSite)partSite).getActionBars();
		if (actionBars != null)
			fStatusLine= actionBars.getStatusLineManager();
	}

	//--- IPartListener

	public void partActivated(IWorkbenchPart part) {
		setStatusLineManager(part);
		update();
	}

	public void partBroughtToTop(IWorkbenchPart part) {
		setStatusLineManager(part);
	}

	public void partClosed(IWorkbenchPart part) {
		setStatusLineManager(part);
	}

	public void partDeactivated(IWorkbenchPart part) {
		setStatusLineManager(part);
		// Clears the error on the part being left.
		setStatusMessage(null);
	}

	public void partOpened(IWorkbenchPart part) {
		setStatusLineManager(part);
	}

	public void update() {
		// The find target is the active part's adapter. The action is enabled only if a target
		// exists and canPerformFind is true, and an open dialog mirrors that state.
		IWorkbenchPart part= DbEditPlugin.getActivePart();
		if (part != null)
			fFindReplaceTarget= part.getAdapter(IFindReplaceTarget.class);
		else
			fFindReplaceTarget= null;
		setEnabled(fFindReplaceTarget != null && fFindReplaceTarget.canPerformFind());
		if (fDialog != null)
			fDialog.setEnabled(isEnabled());
	}

}
