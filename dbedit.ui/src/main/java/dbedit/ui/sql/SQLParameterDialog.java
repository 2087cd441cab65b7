/*
 * Asks the user for values of the placeholders in an SQL statement. The dialog shows an optional
 * message, a four-column grid with one row per substitution, and a read-only, syntax-colored
 * preview of the statement. Each row's editable combo writes its text straight into its
 * ISubstitution on every change, so entered values stay in the caller's objects. Past values are
 * kept per parameter name in the plugin's dialog settings: they fill the combos when the rows are
 * built and are updated in okPressed. Window bounds are loaded in configureShell and saved only on
 * OK.
 */
package dbedit.ui.sql;

import dbedit.core.DbEditCore;
import dbedit.internal.core.CoreUtilities;
import dbedit.parser.ISubstitution;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.TextTools;
import dbedit.ui.editor.sql.SQLSourceViewerConfiguration;
import dbedit.ui.internal.DialogSettingsHelper;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Dialog to ask from the user the values of parameters in an SQL statement.
 */
public class SQLParameterDialog extends Dialog {

	private String fTitle;
	private String fMessage;
	private String fSQLQuery;
	/**
	 * Typed text is written into these objects through setValue, so the array's elements are
	 * changed in place while the dialog is open.
	 */
	private ISubstitution[] fSubstitutions;
	private SourceViewer fPreviewer;

/**
 * Name of the dialog-settings section that holds, for each parameter name, an array of values
 * entered before, newest first.
 */
private final static String DIALOG_SETTINGS_KEY= "SQLParameterDialog"; //$NON-NLS-1$

/**
 * Example action for the SQLParameterDialog
 */
public static class TestAction implements IWorkbenchWindowActionDelegate {
	private Shell shell;
	public void dispose() {
	}
	public void init(IWorkbenchWindow window) {
		shell= window.getShell();
	}
	public void run(IAction action) {
		// Sample statement that mixes placeholders with and without a type after the comma.
		String sql= "select * from hallo where name = ${name} and age = ${age,integer} join select a from b where problem_id = ${problemId, varchar} and date = ${date, timestamp} or gaga = ${tschaka,int} join select a from where c = ${xyz}"; //$NON-NLS-1$
		ISubstitution[] substitutions= DbEditCore.getDefault().extractSubstitutions(sql);
		openParameterDialog(shell, "Execute parameterized SQL statement", "Please fill in the values and press OK to execute it. ", sql, substitutions); //$NON-NLS-1$ //$NON-NLS-2$
	}
	public void selectionChanged(IAction action, ISelection selection) {
	}
}
/**
 * Creates a new SQLParameterDialog.
 */
public SQLParameterDialog(Shell parentShell, String title, String message, String sqlQuery, ISubstitution[] substitutions) {
	super(parentShell);
	fTitle= title;
	fMessage= message;
	fSQLQuery= sqlQuery;
	fSubstitutions= substitutions;
	// MAX and RESIZE are added to the default style so the user can enlarge the dialog; the
	// parameter group and the preview use FILL_BOTH to take the extra space.
	int shellStyle= getShellStyle();
	setShellStyle(shellStyle | SWT.MAX | SWT.RESIZE);
}
/*
 * @see Window#configureShell(Shell)
 */
protected void configureShell(Shell newShell) {
	super.configureShell(newShell);
	if (fTitle != null)
		newShell.setText(fTitle);
	// Bounds are stored under the class name and are saved only in okPressed, so a resize made
	// before Cancel is not remembered.
	DialogSettingsHelper.loadBounds(newShell, getClass().getName());
}
/*
 * @see Dialog#okPressed()
 */
protected void okPressed() {
	DialogSettingsHelper.saveBounds(getShell(), getClass().getName());
	// Reads values from the substitutions, which the modify listeners have already updated; it
	// must run before super.okPressed closes the dialog.
	saveParameterValues();
	super.okPressed();
}
/**
 * Creates contents of the dialog.
 */
protected Control createDialogArea(Composite parent) {
    Composite control= (Composite)super.createDialogArea(parent);
	createMessageControl(control);
	createParameterArea(control);
	createSQLPreview(control);
    applyDialogFont(control);
	return control;
}
/**
 * Add buttons to the dialog's button bar.
 */
protected void createButtonsForButtonBar(Composite parent) {
	createButton(parent, IDialogConstants.OK_ID, SQLMessages.getString("SQLParameterDialog.0"), true);
	createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
}
private Control createMessageControl(Composite parent) {
	// With no message, no label is made and the parameter group comes first.
	if (fMessage == null)
		return null;
	Label label= new Label(parent, SWT.WRAP);
	label.setText(fMessage);
	label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	return label;
}
private Control createParameterArea(Composite parent) {
	Group group= new Group(parent, SWT.V_SCROLL);
	group.setLayout(new GridLayout());
	GridData data= new GridData(GridData.FILL_BOTH);
	data.heightHint= convertHeightInCharsToPixels(7);
	data.widthHint= convertWidthInCharsToPixels(80);
	group.setLayoutData(data);
	
	// The scrolled composite does not size its content itself; the content is sized explicitly
	// further down.
	ScrolledComposite bound= new ScrolledComposite(group, SWT.V_SCROLL);
	bound.setLayoutData(new GridData(GridData.FILL_BOTH));
	
	Composite parameters= new Composite(bound, SWT.NONE);
	// Four columns: name, type, value combo and arrow button, matching the four caption cells.
	GridLayout layout= new GridLayout(4, false);
	layout.marginWidth= 0;
	layout.marginHeight= 0;
	parameters.setLayout(layout);
	parameters.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

	createParameterCaption(parameters);
	
	if (fSubstitutions != null) {
		for (int i= 0; i < fSubstitutions.length; i++) {
			createParameterControl(parameters, fSubstitutions[i]);
		}
	}
	
	// Gives the content its preferred size before it is handed to the scrolled composite; without
	// a size it would show nothing.
	parameters.setSize(parameters.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	bound.setContent(parameters);

	return group;
}
private void createParameterCaption(Composite composite) {
	Font font= JFaceResources.getBannerFont();
	Label label= new Label(composite, SWT.LEFT);
	label.setFont(font);
	label.setText(SQLMessages.getString("SQLParameterDialog.1"));
	label= new Label(composite, SWT.LEFT);
	label.setFont(font);
	label.setText(SQLMessages.getString("SQLParameterDialog.2"));
	label= new Label(composite, SWT.LEFT);
	label.setFont(font);
	label.setText(SQLMessages.getString("SQLParameterDialog.3"));
	// An empty fourth caption cell completes the row, so the separator spanning all four columns
	// starts on a row of its own.
	new Label(composite, SWT.LEFT).setText("");
	label= new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
	GridData data= new GridData(GridData.FILL_HORIZONTAL);
	data.horizontalSpan= 4;
	label.setLayoutData(data);
}
private void createParameterControl(Composite parent, ISubstitution substitution) {
	if (substitution == null)
		return;
	Label label= new Label(parent, SWT.NONE);
	label.setText(substitution.getName());
	label.setFont(JFaceResources.getBannerFont());
	Label label2= new Label(parent, SWT.NONE);
	// The type label is always created, even left empty, to keep each row at four cells and the
	// grid aligned.
	if (substitution.isTypeSpecified())
		label2.setText(CoreUtilities.getTypeString(substitution.getSQLType()));
	
	final CCombo text= new CCombo(parent, SWT.BORDER);
	GridData data= new GridData(GridData.FILL_HORIZONTAL);
	data.widthHint= convertWidthInCharsToPixels(45);
	text.setLayoutData(data);
	text.setEditable(true);
	
	// The history is loaded first, and the substitution's current value is then set as the text in
	// the edit field.
	fillPreviousValues(substitution.getName(), text);
	
	Object value= substitution.getValue();
	if (value != null)
		text.setText(value.toString());	
	
	// The combo holds its substitution as data so handleTextModified knows which one to update.
	text.setData(substitution);
	// The listener is added after the start value is set, so filling in that value does not call
	// setValue.
	text.addModifyListener(new ModifyListener() {
		public void modifyText(ModifyEvent e) {
			handleTextModified(text);
		}	
	});
	
	Button button= new Button(parent, SWT.ARROW | SWT.DOWN);
	button.setToolTipText(SQLMessages.getString("SQLParameterDialog.4"));
	button.addSelectionListener(new SelectionAdapter() {
		public void widgetSelected(SelectionEvent e) {
			handleZoomPressed(text);
		}
	});	
}
private void fillPreviousValues(String name, CCombo text) {
	IDialogSettings base= DbEditPlugin.getDefault().getDialogSettings();
	IDialogSettings settings= base.getSection(DIALOG_SETTINGS_KEY);
	if (settings == null)
		settings= base.addNewSection(DIALOG_SETTINGS_KEY);
	// getArray gives null for a name that has never been saved; the drop-down then shows a single
	// line.
	String[] values= settings.getArray(name);
	if (values != null) {
		text.setItems(values);
		text.setVisibleItemCount(10);
	} else {
		text.setVisibleItemCount(1);
	}
}
private void saveParameterValues() {
	if (fSubstitutions == null)
		return;
	IDialogSettings base= DbEditPlugin.getDefault().getDialogSettings();
	IDialogSettings settings= base.getSection(DIALOG_SETTINGS_KEY);
	if (settings == null)
		settings= base.addNewSection(DIALOG_SETTINGS_KEY);
	for (int i= 0; i < fSubstitutions.length; i++) {
		ISubstitution substitution= fSubstitutions[i];
		
		// Parameters without a value are skipped; a combo that was edited and then cleared has an
		// empty string, which is stored.
		if (substitution == null || substitution.getValue() == null)
			continue;
			
		String[] array= settings.getArray(substitution.getName());
		array= putInArray(array, substitution.getValue());
		settings.put(substitution.getName(), array);
	}
}
/**
 * Moves the value to the front of the history, keeping at most 15 entries.
 */
private String[] putInArray(String[] array, Object value) {
	// Example: history [a, b, c] and value c is found at i=2, elements 0..1 shift to 1..2 giving
	// [a, a, b], then slot 0 gets c, giving [c, a, b]. A new value d gives a longer array, [d, a,
	// b, c]. Matching uses the value's equals against the stored strings.
	if (array == null)
		array= new String[0];
	for (int i= 0; i < array.length; i++) {
		if (value.equals(array[i])) {
			System.arraycopy(array, 0, array, 1, i);
			array[0]= value.toString();
			return array;
		}
	}
	// Below 15 entries the array grows by one; at 15, shifting right drops the oldest last entry
	// so the size stays at 15.
	if (array.length < 15) {
		String[] tmp= new String[array.length + 1];
		System.arraycopy(array, 0, tmp, 1, array.length);
		array= tmp;
	} else if (array.length > 0) {
		System.arraycopy(array, 0, array, 1, array.length - 1);
	}
	array[0]= value.toString();
	return array;
}
/**
 * Runs on every edit of the combo text, including picking an item from the history list.
 */
protected void handleTextModified(CCombo combo) {
	ISubstitution substitution= (ISubstitution)combo.getData();
	substitution.setValue(combo.getText());
}
protected void handleZoomPressed(CCombo text) {
}
private Control createSQLPreview(Composite parent) {
	// The preview is read-only, and its text is set once here from the statement, so value edits
	// do not change it.
	fPreviewer= new SourceViewer(parent, null, SWT.H_SCROLL | SWT.V_SCROLL | SWT.WRAP | SWT.BORDER);
	GridData data= new GridData(GridData.FILL_BOTH | GridData.VERTICAL_ALIGN_BEGINNING);
	data.horizontalSpan= 2;
	data.heightHint= convertHeightInCharsToPixels(4);
	data.widthHint= convertWidthInCharsToPixels(80);
	TextTools textTools= DbEditPlugin.getDefault().getTextTools();
	fPreviewer.getControl().setLayoutData(data);
	fPreviewer.getControl().setFont(JFaceResources.getFontRegistry().get(JFaceResources.TEXT_FONT));
	fPreviewer.configure(new SQLSourceViewerConfiguration(textTools));
	fPreviewer.setEditable(false);

	Document document= new Document(fSQLQuery != null ? fSQLQuery : ""); //$NON-NLS-1$
	IDocumentPartitioner partitioner= textTools.createDocumentPartitioner();
	// The partitioner is registered under the named partitioning and then connected so it
	// partitions the text the viewer configuration colors.
	document.setDocumentPartitioner("___sql_partitioning", partitioner); //$NON-NLS-1$
	partitioner.connect(document);
	fPreviewer.setDocument(document);
	return fPreviewer.getControl();
}
/**
 * Helper method to open the dialog easily from anywhere.
 */
public static void openParameterDialog(Shell parent, String title, String message, String sqlQuery, ISubstitution[] substitutions) {
	// The result code of open is not passed on; the values the user typed remain in the
	// substitution objects, also after Cancel.
	SQLParameterDialog dialog= new SQLParameterDialog(parent, title, message, sqlQuery, substitutions);
	dialog.open();
}
}
