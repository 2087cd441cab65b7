package dbedit.ui.sql;

import dbedit.core.DataException;
import dbedit.core.ExecutionContext;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.TextTools;
import dbedit.ui.editor.sql.SQLSourceViewerConfiguration;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog shown to notify the user when an SQL exception
 * is thrown.
 */
public class SQLErrorDialog extends Dialog {
	/**
	 * The SQL statement that caused the exception.
	 */
	private String fSqlString;
	/**
	 * The SQL exception.
	 */
	private DataException fException;
	/**
	 * The source viewer.
	 */
	private SourceViewer fViewer;
	/**
	 * The execution context.
	 */
	private ExecutionContext fContext;

	/**
	 * The ignore all button id.
	 */
	public final static int IGNORE_ALL_ID= IDialogConstants.INTERNAL_ID + 1;
/**
 * Opens an SQLErrorDialog in the display thread of the shell and
 * applies the user's choice to the execution context.
 *
 * @param shell the shell used as parent
 * @param e the SQL exception that caused the SQL statements execution
 * @param context the execution context, may be null
 * @return the edited SQL statement if retry was chosen, otherwise null
 */
public static String openErrorDialog(Shell shell, DataException e, ExecutionContext context) {
	// Once Ignore All is set, later errors return null without showing a dialog, the same result
	// as choosing skip or cancel.
	if (context != null && context.isIgnoreAll())
		return null;
	// A one-element array lets the anonymous Runnable hand its result back, because captured
	// locals must be final.
	final String[] ret= new String[] { null };
	final Shell s= shell;
	final ExecutionContext c= context;
	final DataException ex= e;
	// syncExec blocks the calling thread until the dialog closes, so ret[0] is settled by the
	// return below. This also lets the method be called from a non-UI thread.
	shell.getDisplay().syncExec(new Runnable() {
		public void run() {
			SQLErrorDialog errorDialog= new SQLErrorDialog(s, ex, c);
			// open() returns the code set in buttonPressed. Closing the window in JFace yields
			// CANCEL_ID, so it counts as cancel.
			switch (errorDialog.open()) {
				case IDialogConstants.CANCEL_ID:
					if (c != null)
						c.setCanceled(true);
					break;
				case IDialogConstants.RETRY_ID:
					// This is the possibly edited text, captured in buttonPressed before the
					// widgets were disposed.
					ret[0]= errorDialog.getSqlText();
					break;
				case IDialogConstants.IGNORE_ID:
					if (c != null)
						c.setIgnore(true);
					break;
				case IGNORE_ALL_ID:
					if (c != null)
						c.setIgnoreAll(true);
					break;
			}
		}
	});
	return ret[0];
}
/**
 * Creates an SQLErrorDialog.
 *
 * @param parent the shell used as parent
 * @param e the SQL exception that caused the SQL statements execution
 */
public SQLErrorDialog(Shell parent, DataException e) {
	this(parent, e, null);
}
/**
 * Creates an SQLErrorDialog.
 *
 * @param parent the shell used as parent
 * @param e the SQL exception that caused the SQL statements execution
 * @param context the execution context
 */
public SQLErrorDialog(Shell parent, DataException e, ExecutionContext context) {
	super(parent);
	// APPLICATION_MODAL blocks input to every window of the application while the error is shown.
	setShellStyle(SWT.TITLE | SWT.CLOSE | SWT.MAX | SWT.RESIZE | SWT.APPLICATION_MODAL);
	fException= e;
	fContext= context;
	// e must not be null because it is dereferenced here.
	fSqlString= e.getSQLStatement();
}
protected void configureShell(Shell newShell) {
	super.configureShell(newShell);
	newShell.setText(SQLMessages.getString("SQLErrorDialog.0")); //$NON-NLS-1$
}
protected Control createDialogArea(Composite parent) {

	Composite container= (Composite)super.createDialogArea(parent);

	// topLabel
	Label topLabel= new Label(container, SWT.WRAP);
	topLabel.setText(SQLMessages.getString("SQLErrorDialog.1")); //$NON-NLS-1$

	GridData data= new GridData(GridData.FILL_HORIZONTAL);
	data.widthHint= convertWidthInCharsToPixels(60);
	topLabel.setLayoutData(data);
	
	// source viewer
	fViewer= new SourceViewer(container, null, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);

	data= new GridData(GridData.FILL_BOTH);
	data.heightHint= convertHeightInCharsToPixels(10);
	data.widthHint= convertWidthInCharsToPixels(1); // allows dialog to shrink
	fViewer.getControl().setLayoutData(data);
	fViewer.getControl().setFont(JFaceResources.getFontRegistry().get(JFaceResources.TEXT_FONT));
	TextTools textTools= DbEditPlugin.getDefault().getTextTools();
	fViewer.configure(new SQLSourceViewerConfiguration(textTools));

	Document document= new Document(fSqlString);
	IDocumentPartitioner partitioner= textTools.createDocumentPartitioner();
	// The partitioner is set and connected before the viewer gets the document, so the SQL
	// configuration sees partitions from the start.
	document.setDocumentPartitioner("___sql_partitioning", partitioner); //$NON-NLS-1$
	partitioner.connect(document);
	fViewer.setDocument(document);

	// detailed error message
	Group group= new Group(container, SWT.NONE);
	group.setLayout(new GridLayout());
	group.setLayoutData(new GridData(GridData.FILL_BOTH));      
	
	StyledText label= new StyledText(group, SWT.WRAP);
	label.setEditable(false);
	label.setBackground(parent.getBackground());
	label.setText(fException.toString());
	
	data= new GridData(GridData.FILL_BOTH);
	data.heightHint= convertHeightInCharsToPixels(10);
	data.widthHint= convertWidthInCharsToPixels(15);
	label.setLayoutData(data);
	
	return container;
}
/**
 * Add buttons to the dialog's button bar.
 */
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.RETRY_ID, IDialogConstants.RETRY_LABEL, false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		createButton(parent, IDialogConstants.IGNORE_ID, IDialogConstants.IGNORE_LABEL, false);
		Button btn= createButton(parent, IGNORE_ALL_ID, SQLMessages.getString("SQLErrorDialog.2"), false); //$NON-NLS-1$
		// The button is disabled only when a context exists and forbids Ignore All. Without a
		// context it stays enabled.
		if (fContext != null && !fContext.isIgnoreAllEnabled())
			btn.setEnabled(false);
	}
/**
 * On retry, takes the possibly edited statement text from the
 * source viewer, then closes the dialog with the pressed button's id.
 */
protected void buttonPressed(int buttonId) {
	// The text is read here because close() disposes the viewer, after which it can no longer be
	// read.
	if (buttonId == IDialogConstants.RETRY_ID)
		fSqlString= fViewer.getDocument().get();
	// The button id itself becomes the return code, so open() can yield RETRY, IGNORE and
	// IGNORE_ALL as well as CANCEL.
	setReturnCode(buttonId);
	close();
}
/**
 * This method returns the text of the statement that caused
 * an error.
 *
 * @return String the text of the SQL statement 
 */
public String getSqlText() {
	return fSqlString;
}
}
