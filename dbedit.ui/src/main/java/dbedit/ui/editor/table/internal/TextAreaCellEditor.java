/*
 * Edits a cell value as free text in a resizable modal dialog and shows it in the table as a short
 * one-line preview. setContent stores the value, openDialog hands its string form to a TextDialog
 * and reads the dialog's value back, and getContent returns it. The dialog puts a case-insensitive
 * find field and a wrap checkbox in its button bar. The wrap choice is kept in the editor, so it
 * carries over to the next dialog this editor opens.
 */
package dbedit.ui.editor.table.internal;

import dbedit.ui.editor.table.ICellEditor;
import dbedit.ui.internal.DialogSettingsHelper;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class TextAreaCellEditor implements ICellEditor {
	
	private class TextDialog extends Dialog implements Listener {
		
		public TextDialog(Shell shell, Object value) {
			super(shell);
			// RESIZE and MAX let the user enlarge the text area. The bounds are restored in
			// configureShell and saved under the dialog class name.
			setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
			fValue= value;
		}
		
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			newShell.setText(TableEditorMessages.getString("TextAreaCellEditor.title")); //$NON-NLS-1$
			DialogSettingsHelper.loadBounds(newShell, getClass().getName());
		}		

		protected Control createDialogArea(Composite parent) {
			fComposite= (Composite) super.createDialogArea(parent);
			createText(String.valueOf(fValue));
			return fComposite;
		}
		
		private void createText(String value) {
			int style= SWT.MULTI | SWT.V_SCROLL | SWT.BORDER;
			// SWT fixes a Text's style when the widget is created, which is why toggling wrap in
			// handleEvent disposes this widget and builds it again.
			style|= fWrap ? SWT.WRAP : SWT.H_SCROLL;
			fText= new Text(fComposite, style);
			GridData data= new GridData(GridData.FILL_BOTH);
			data.widthHint= 200;
			data.heightHint= 150;
			fText.setLayoutData(data);
			fText.setText(value);
		}

		/**
		 * The extra column makes room for the find/wrap composite, which sits before the OK and
		 * Cancel buttons. The bar is aligned to the start so that composite can stretch.
		 */
		protected void createButtonsForButtonBar(Composite parent) {
			((GridLayout) parent.getLayout()).numColumns++;
			((GridLayout) parent.getLayout()).makeColumnsEqualWidth= false;
			((GridData) parent.getLayoutData()).horizontalAlignment= SWT.BEGINNING;
			Composite composite= new Composite(parent, SWT.NONE);
			composite.setLayout(new GridLayout(3, false));
			composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			Label label= new Label(composite, SWT.NONE);
			label.setText(TableEditorMessages.getString("TextAreaCellEditor.find")); //$NON-NLS-1$
			Text text= new Text(composite, SWT.BORDER);
			text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			// The search field and the checkbox both report to this dialog's handleEvent, which
			// tells them apart by widget type.
			text.addListener(SWT.Modify, this);
			text.addListener(SWT.DefaultSelection, this);
			Button button= new Button(composite, SWT.CHECK);
			button.setText(TableEditorMessages.getString("TextAreaCellEditor.wrap")); //$NON-NLS-1$
			button.setSelection(fWrap);
			button.addListener(SWT.Selection, this);
			super.createButtonsForButtonBar(parent);
			getShell().setDefaultButton(null);
			getShell().setDefaultButton(null);
		}
		
		protected void okPressed() {
			// The text is read before super.okPressed closes the dialog and disposes the widget.
			// The bounds are saved only on OK.
			fValue= fText.getText();
			DialogSettingsHelper.saveBounds(getShell(), getClass().getName());
			super.okPressed();
		}
		
		public Object getValue() {
			return fValue;
		}
		
		public void handleEvent(Event evt) {
			if (evt.widget instanceof Text) {
				// Typing searches from the caret. Enter (DefaultSelection) starts the search one
				// character past the caret.
				select(((Text) evt.widget).getText(), fText.getCaretPosition() + (evt.type == SWT.DefaultSelection ? 1 : 0));
			} else {
				// Only the checkbox reaches this branch. The current text is carried over to the
				// rebuilt widget, and layout() places it in the dialog area.
				fWrap= !fWrap;
				String text= fText.getText();
				fText.dispose();
				createText(text);
				fComposite.layout();				
			}			
		}
		
		private void select(String find, int index) {
			String text= fText.getText().toLowerCase();
			// Both sides are lowercased, so "SELECT" finds "select". If nothing matches from index
			// on, the selection collapses to the caret at position 0.
			index= text.indexOf(find.toLowerCase(), index);
			if (index != -1) {
				fText.setSelection(index, index + find.length());
			} else {
				fText.setSelection(0);
			}
		}
		
		private Text fText;
		private Composite fComposite;
		private Object fValue;
	}
	
	private boolean fWrap;
	private Object fValue;
	
	public String format(Object object, int sqlType) {
		// Line breaks and tabs become spaces. Strings of up to 10 characters are returned whole,
		// and null gives "null". For example, "Hello\nWorld!!" (13 characters) becomes "Hello
		// Worl...".
		String string= String.valueOf(object).replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
		if (string.length() <= 10) {
			return string;
		} else {
			return new StringBuffer(String.valueOf(string.substring(0, 10))).append("...").toString(); //$NON-NLS-1$
		}
	}

	public String configure(Control parent, String config) {
		return null;
	}

	public Object getContent() {
		return fValue;
	}
	
	public void setContent(Object value, int sqlType) {
		fValue= value;
	}
	
	public void openDialog(Control parent) {
		// A null content opens as an empty text. The result of open() is not checked: after OK,
		// getValue holds the edited text, and otherwise it holds the string passed in here.
		TextDialog dialog= new TextDialog(parent.getShell(), fValue != null ? String.valueOf(fValue) : ""); //$NON-NLS-1$
		dialog.open();
		fValue= dialog.getValue();
	}
}
