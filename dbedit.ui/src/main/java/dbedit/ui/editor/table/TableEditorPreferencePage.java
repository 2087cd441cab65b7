/*
 * Shows the table editor settings as checkboxes and short text fields in a two-column grid, fills
 * them from the plugin's preference store and writes them back when OK is pressed. createContents
 * builds every widget first and only then calls setWidgetValues, which reads the store into them;
 * performDefaults fills the same widgets from the store's default values instead. The page listens
 * to its own three numeric fields and marks itself invalid while any of them holds text that
 * checkText cannot turn into a non-negative int. performOk returns before any write when the
 * encoding check fails, so the store is then left unchanged.
 */
package dbedit.ui.editor.table;

import dbedit.ui.DbEditPlugin;
import dbedit.ui.editor.table.internal.TableEditorMessages;
import dbedit.ui.internal.SharedMessages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * Implements ModifyListener so the page itself can be registered on the numeric text fields and
 * revalidate them on every edit.
 */
public class TableEditorPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage, ModifyListener {
	
	// UI components
	private Button btnEncodingEnabled, btnBinaryAsString, btnInsertDefaults,
		btnAutoRefresh, btnShowRowRuler, btnUseReferences, btnShowTableCount;
	
	/**
	 * txtRowCount, txtRowIncCount and txtColWidth hold ints as text; an empty field stands for 0,
	 * and a stored value of 0 or less is shown as an empty field.
	 */
	private Text txtNull, txtColSep, txtRowCount, txtRowIncCount, txtColWidth,
		txtBinaryPrefix, txtEncoding;

	// preference constants
	public static final String
		PREF_NULL_LITERAL = "literal_as_SQL_NULL",
		PREF_INSERT_DEFAULTS = "insert_defaults",
		PREF_AUTO_REFRESH = "auto_refresh",
		PREF_MAX_ROW_COUNT = "max_row_count",
		PREF_ROW_INC_COUNT = "row_inc_count",
		PREF_COLUMN_WIDTH = "column_width",
		PREF_SHOW_ROW_RULER = "show_row_ruler",
		PREF_USE_REFERENCES = "use_references",
		PREF_COL_SEPARATOR = "col_separator",
		PREF_BINARY_PREFIX = "binary_prefix",
		PREF_STRING_AS_HEX = "string_as_hex",
		PREF_BINARY_AS_STRING = "binary_as_string",
		PREF_ENCODING_ENABLED = "encoding_enabled",
		PREF_ENCODING = "encoding",
		PREF_WARN_BEFORE_SET_INPUT = "warn_before_set_input",
		PREF_SHOW_TABLE_COUNT = "show_table_count",
		PREF_WARN_LONG_TABLE_COUNT = "warn_long_table_count"
		;
	
	/**
	 * Widgets must exist before setWidgetValues runs, because it dereferences every button and
	 * text field without null checks.
	 */
	protected Control createContents(Composite parent) {
		initializeDialogUnits(parent);

		PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "dbedit.ui.table_editor_preferences");

		createLabel(parent, TableEditorMessages.getString("settings_caption"));
		// The caption label and the settings container are siblings under parent, and both span
		// two columns if parent uses a grid layout.
		Control c = createTableEditorPage(parent);
		Dialog.applyDialogFont(c);

		setWidgetValues();
		return c;
	}
	
	/**
	 * Each checkbox spans both columns of the grid; each other setting is a row with its label in
	 * the first column and its text field in the second.
	 */
	protected Control createTableEditorPage(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL );
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		container.setLayout(layout);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// checkboxes
		btnInsertDefaults = createCheckbox(container,
			TableEditorMessages.getString(PREF_INSERT_DEFAULTS),
			"dbedit.ui." + PREF_INSERT_DEFAULTS, 2);
		btnAutoRefresh = createCheckbox(container,
			TableEditorMessages.getString(PREF_AUTO_REFRESH),
			"dbedit.ui." + PREF_AUTO_REFRESH, 2);
		btnShowRowRuler = createCheckbox(container,
			TableEditorMessages.getString(PREF_SHOW_ROW_RULER),
			"dbedit.ui." + PREF_SHOW_ROW_RULER, 2);
		btnUseReferences = createCheckbox(container,
			TableEditorMessages.getString(PREF_USE_REFERENCES),
			"dbedit.ui." + PREF_USE_REFERENCES, 2);
		btnBinaryAsString = createCheckbox(container,
				TableEditorMessages.getString(PREF_BINARY_AS_STRING),
				"dbedit.ui." + PREF_BINARY_AS_STRING, 2);
		btnShowTableCount = createCheckbox(container,
				TableEditorMessages.getString(PREF_SHOW_TABLE_COUNT),
				"dbedit.ui." + PREF_SHOW_TABLE_COUNT, 2);
		
		// fields
		GridData grid;

		// empty field
		createLabel(container, "");

		// binary prefix
		new Label(container, SWT.NONE).setText(
			TableEditorMessages.getString("binary_prefix"));
		// A fixed width hint of 60 keeps every text field the same short width instead of sizing
		// it to its initial content.
		grid = new GridData();
		grid.widthHint = 60;
		txtBinaryPrefix = new Text(container, SWT.BORDER);
		txtBinaryPrefix.setLayoutData(grid);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(txtBinaryPrefix, "dbedit.ui.binary_prefix");
		
		// NULL
		new Label(container, SWT.NONE).setText(
				TableEditorMessages.getString("literal_as_SQL_NULL"));
		grid = new GridData();
		grid.widthHint = 60;
		txtNull = new Text(container, SWT.BORDER);
		txtNull.setLayoutData(grid);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(txtNull, "dbedit.ui.literal_as_SQL_NULL");
		
		// table row count
		new Label(container, SWT.NONE).setText(
			TableEditorMessages.getString(PREF_MAX_ROW_COUNT));
		grid = new GridData();
		grid.widthHint = 60;
		txtRowCount = new Text(container, SWT.BORDER);
		txtRowCount.setLayoutData(grid);
		// Only the three numeric fields get this listener, so the other text fields are never
		// validated while typing.
		txtRowCount.addModifyListener(this);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(txtRowCount, "dbedit.ui." + PREF_MAX_ROW_COUNT);
		
		// max rows to be increased by one paging
		new Label(container, SWT.NONE).setText(
			TableEditorMessages.getString(PREF_ROW_INC_COUNT));
		grid = new GridData();
		grid.widthHint = 60;
		txtRowIncCount = new Text(container, SWT.BORDER);
		txtRowIncCount.setLayoutData(grid);
		txtRowIncCount.addModifyListener(this);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(txtRowIncCount, "dbedit.ui." + PREF_ROW_INC_COUNT);
		
		// initial column width
		new Label(container, SWT.NONE).setText(
			TableEditorMessages.getString(PREF_COLUMN_WIDTH));
		grid = new GridData();
		grid.widthHint = 60;
		txtColWidth = new Text(container, SWT.BORDER);
		txtColWidth.setLayoutData(grid);
		txtColWidth.addModifyListener(this);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(txtColWidth, "dbedit.ui." + PREF_COLUMN_WIDTH);
		
		// column separator
		new Label(container, SWT.NONE).setText(
				TableEditorMessages.getString(PREF_COL_SEPARATOR));
		grid = new GridData();
		grid.widthHint = 60;
		txtColSep = new Text(container, SWT.BORDER);
		txtColSep.setLayoutData(grid);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(txtColSep, "dbedit.ui." + PREF_COL_SEPARATOR);

		// encoding enabled
		btnEncodingEnabled = createCheckbox(container,
			TableEditorMessages.getString(PREF_ENCODING_ENABLED),
			"dbedit.ui." + PREF_ENCODING_ENABLED, 2);
		// Toggling the checkbox enables or disables the encoding field immediately, before
		// anything is saved.
		btnEncodingEnabled.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				handleEncodingEnabling();
			}
		});
		
		// encoding
		new Label(container, SWT.NONE).setText(
				TableEditorMessages.getString(PREF_ENCODING));
		grid = new GridData();
		grid.widthHint = 60;
		txtEncoding = new Text(container, SWT.BORDER);
		txtEncoding.setLayoutData(grid);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(txtEncoding, "dbedit.ui." + PREF_ENCODING);

		return container;
	}
	
	/**
	 * The checkbox selections are set before handleEncodingEnabling runs, so the encoding field's
	 * enabled state matches the stored flag; a stored count of 0 or less becomes an empty field,
	 * e.g. a stored -5 shows "" and is later saved as 0.
	 */
	private void setWidgetValues() {
	        IPreferenceStore store = getPreferenceStore();

	        btnBinaryAsString.setSelection(store.getBoolean(PREF_BINARY_AS_STRING));
        	btnInsertDefaults.setSelection(store.getBoolean(PREF_INSERT_DEFAULTS));
        	btnAutoRefresh.setSelection(store.getBoolean(PREF_AUTO_REFRESH));
        	btnShowRowRuler.setSelection(store.getBoolean(PREF_SHOW_ROW_RULER));
        	btnUseReferences.setSelection(store.getBoolean(PREF_USE_REFERENCES));
        	btnEncodingEnabled.setSelection(store.getBoolean(PREF_ENCODING_ENABLED));
        	btnShowTableCount.setSelection(store.getBoolean(PREF_SHOW_TABLE_COUNT));

		// Needed here because setting a button's selection from code does not notify its selection
		// listener.
		handleEncodingEnabling();

        	txtBinaryPrefix.setText(store.getString(PREF_BINARY_PREFIX));
        	txtNull.setText(store.getString(PREF_NULL_LITERAL));
        	txtColSep.setText(store.getString(PREF_COL_SEPARATOR));
        	txtEncoding.setText(store.getString(PREF_ENCODING));
        	
        	int n = store.getInt(PREF_MAX_ROW_COUNT);
        	txtRowCount.setText(n > 0 ? Integer.toString(n) : "");
        	n = store.getInt(PREF_ROW_INC_COUNT);
        	txtRowIncCount.setText(n > 0 ? Integer.toString(n) : "");
        	n = store.getInt(PREF_COLUMN_WIDTH);
        	txtColWidth.setText(n > 0 ? Integer.toString(n) : "");
	}

	/**
	 * Nothing to prepare; the store is obtained on demand through doGetPreferenceStore.
	 */
	public void init(IWorkbench workbench) {
	}

	/**
	 * Called by getPreferenceStore, so every read and write on this page goes to the plugin's own
	 * store.
	 */
	protected IPreferenceStore doGetPreferenceStore() {
		return DbEditPlugin.getDefault().getPreferenceStore();
	}

	/**
	 * The encoding text is checked whether or not the encoding checkbox is selected; returning
	 * false keeps the page open with nothing written.
	 */
	public boolean performOk() {
		String encoding = txtEncoding.getText();

		if(!EncodingSupport.checkEncodingIsSupported(getShell(), encoding))
			return false;

		IPreferenceStore store = getPreferenceStore();

		store.setValue(PREF_NULL_LITERAL, txtNull.getText());
		store.setValue(PREF_COL_SEPARATOR, txtColSep.getText());
		store.setValue(PREF_ENCODING, encoding);
		store.setValue(PREF_BINARY_AS_STRING, btnBinaryAsString.getSelection());
		store.setValue(PREF_INSERT_DEFAULTS, btnInsertDefaults.getSelection());
		store.setValue(PREF_AUTO_REFRESH, btnAutoRefresh.getSelection());
		store.setValue(PREF_SHOW_ROW_RULER, btnShowRowRuler.getSelection());
		store.setValue(PREF_USE_REFERENCES, btnUseReferences.getSelection());
		store.setValue(PREF_ENCODING_ENABLED, btnEncodingEnabled.getSelection());
		store.setValue(PREF_SHOW_TABLE_COUNT, btnShowTableCount.getSelection());
		store.setValue(PREF_BINARY_PREFIX, txtBinaryPrefix.getText());

		// Each numeric field falls back to its current stored value when unparsable, e.g. "abc"
		// with 200 stored keeps 200, while an empty field stores 0.
		store.setValue(PREF_MAX_ROW_COUNT, checkText(txtRowCount.getText(),
			store.getInt(PREF_MAX_ROW_COUNT)));
		store.setValue(PREF_ROW_INC_COUNT, checkText(txtRowIncCount.getText(),
			store.getInt(PREF_ROW_INC_COUNT)));
		store.setValue(PREF_COLUMN_WIDTH, checkText(txtColWidth.getText(),
			store.getInt(PREF_COLUMN_WIDTH)));

		return super.performOk();
	}
	
	/**
	 * The fallback of -1 turns unparsable text into a negative result, so "12x" and a typed "-3"
	 * both fail, while an empty field gives 0 and passes; all three fields are checked on every
	 * edit, so the error stays until each of them is acceptable.
	 */
	public void modifyText(ModifyEvent evt) {
		if(checkText(txtColWidth.getText(), -1) < 0
			|| checkText(txtRowCount.getText(), -1) < 0
			|| checkText(txtRowIncCount.getText(), -1) < 0)
		{
			setErrorMessage(SharedMessages.getString("error_allowed_values"));
			setValid(false);
		}
		else {
			setErrorMessage(null);
			setValid(true);
		}
	}
	
	/**
	 * Disables the encoding field whenever the encoding checkbox is cleared; the field keeps its
	 * text either way.
	 */
	protected void handleEncodingEnabling() {
		txtEncoding.setEnabled(btnEncodingEnabled.getSelection());
	}
	
    /**
     * Every call on this page passes a span of 2, so each checkbox takes a full row of the grid.
     */
    private Button createCheckbox(Composite parent, String text, String helpId,
    		int hSpan)
	{
        Button button = new Button(parent, SWT.CHECK);
        button.setText(text);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(button, helpId);
        GridData grid = new GridData();
        grid.horizontalSpan = hSpan;
        button.setLayoutData(grid);
        return button;
    }
    
    /**
     * Spans both columns; used for the page caption and for a blank spacer row before the text
     * fields.
     */
    private Label createLabel(Composite parent, String text) {
        Label label = new Label(parent, SWT.NONE);
        label.setText(text);
        GridData grid = new GridData();
        grid.horizontalSpan = 2;
        label.setLayoutData(grid);
        return label;
    }
    
	// empty text means 0, unparsable text falls back to defVal
	private int checkText(String s, int defVal) {
		// Any exception from parseInt is caught, so text with surrounding spaces such as " 5", or
		// a number outside the int range such as "3000000000", also yields defVal.
		if(s.length() > 0) {
			try {
				return Integer.parseInt(s);
			}
			catch(Exception e) {
				return defVal;
			}
		}
		return 0;
	}
	
    /**
     * Only the widgets change here; the defaults reach the store when performOk later runs.
     */
    protected void performDefaults() {
    	IPreferenceStore store = getPreferenceStore();

    	btnBinaryAsString.setSelection(store.getDefaultBoolean(PREF_BINARY_AS_STRING));
    	btnInsertDefaults.setSelection(store.getDefaultBoolean(PREF_INSERT_DEFAULTS));
    	btnAutoRefresh.setSelection(store.getDefaultBoolean(PREF_AUTO_REFRESH));
    	btnShowRowRuler.setSelection(store.getDefaultBoolean(PREF_SHOW_ROW_RULER));
    	btnUseReferences.setSelection(store.getDefaultBoolean(PREF_USE_REFERENCES));
    	btnEncodingEnabled.setSelection(store.getDefaultBoolean(PREF_ENCODING_ENABLED));
    	btnShowTableCount.setSelection(store.getDefaultBoolean(PREF_SHOW_TABLE_COUNT));

	// Re-applies the encoding field's enabled state for the default checkbox value, for the same
	// reason as in setWidgetValues.
	handleEncodingEnabling();

    	txtBinaryPrefix.setText(store.getDefaultString(PREF_BINARY_PREFIX));
    	txtNull.setText(store.getDefaultString(PREF_NULL_LITERAL));
    	txtColSep.setText(store.getDefaultString(PREF_COL_SEPARATOR));
    	txtEncoding.setText(store.getDefaultString(PREF_ENCODING));

    	int n = store.getDefaultInt(PREF_MAX_ROW_COUNT);
    	txtRowCount.setText(n > 0 ? Integer.toString(n) : "");
    	n = store.getDefaultInt(PREF_ROW_INC_COUNT);
    	txtRowIncCount.setText(n > 0 ? Integer.toString(n) : "");
    	n = store.getDefaultInt(PREF_COLUMN_WIDTH);
    	txtColWidth.setText(n > 0 ? Integer.toString(n) : "");

        // The widget updates come first and the superclass's default handling runs last.
        super.performDefaults();
    }
}
