/*
 * Shows the SQL grammar extensions as two checkable tables on separate tabs, one for datatypes
 * (type 1) and one for functions (type 2), and lets the user add, edit and remove rows through a
 * modal dialog. createContents builds both tabs and fills the tables from
 * GrammarExtension.getInstance(). Each row keeps its GrammarExtension as item data, and its
 * checkbox is the enabled flag. The dialog checks name and value as they are typed, writes the row
 * back on OK and re-sorts the table by name. performOk pushes every row into the shared instance,
 * removes registered extensions whose names are gone from the tables, saves, and fires a property
 * change on the plugin preference store.
 */
package dbedit.ui.editor.sql;

import dbedit.parser.GrammarExtension;
import dbedit.parser.IProblem;
import dbedit.parser.IProblemRequestor;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.Images;
import dbedit.ui.TextTools;
import dbedit.ui.internal.SQLTextControl;
import dbedit.ui.internal.SharedMessages;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class SyntaxExtensionsPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Modal editor for one row of either table. The table it is opened on decides whether it works
	 * on datatypes or functions, and add decides whether OK appends a new row or overwrites the
	 * single selected one. As an IProblemRequestor it can also receive parse problems and show
	 * them in its message label.
	 */
	static class EditDialog extends Dialog implements Listener, IProblemRequestor {

		private Text txtName;
		private Text txtValue;
		private CLabel messageLabel;
		private String defaultMessage;
		private Table table;
		/**
		 * The selected row's extension when exactly one row is selected, else null;
		 * checkIfAlreadyThere skips it so an edited entry does not clash with its own name.
		 */
		private GrammarExtension extension;
		private boolean add;
		private int type;
		final SyntaxExtensionsPreferencePage page;
			
		public EditDialog(SyntaxExtensionsPreferencePage page, Table table, boolean add) {
			super(table.getShell());
			this.page = page;
			this.table = table;
			this.add = add;
			this.extension = table.getSelectionCount() == 1 ? (GrammarExtension) table.getSelection()[0].getData() : null;
			// 1 = datatype, 2 = function
			this.type = table == page.fDatatypesTable ? 1 : 2;
			this.defaultMessage = SQLEditorMessages.getString("SyntaxExtensionsPreferencePage.4"); //$NON-NLS-1$
		}
		/*
		 * @see Window#configureShell(Shell)
		 */
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);		
			String suffix = table == page.fDatatypesTable
				? SQLEditorMessages.getString("SyntaxExtensionsPreferencePage.0") //$NON-NLS-1$
				: SQLEditorMessages.getString("SyntaxExtensionsPreferencePage.1"); //$NON-NLS-1$
			newShell.setText(add ? SQLEditorMessages.getFormattedString("SyntaxExtensionsPreferencePage.2", new Object[]{suffix}) //$NON-NLS-1$
				: SQLEditorMessages.getFormattedString("SyntaxExtensionsPreferencePage.3", new Object[]{suffix})); //$NON-NLS-1$
		}
		/**
		 * The name and value fields register only for Modify, so KeyDown and Verify arrive only
		 * from controls that add this dialog for those event types.
		 */
		public void handleEvent(Event event) {
			switch (event.type) {
				case SWT.KeyDown : {
					handleKeyDown(event);
					break;
				}
				case SWT.Modify : {
					if (event.widget == txtName) {
						handleNameModified();
					} else if (event.widget == txtValue) {
						handleValueModified();
					}
					break;
				}
				case SWT.Verify : {
					handleVerifyKey(event);
					break;
				}
			}
		}
		protected void handleKeyDown(Event evt) {
			// ESC closes the dialog as Cancel, leaving the table untouched.
			if (evt.character == SWT.ESC) {
				cancelPressed();
		    }
		}
		protected void handleVerifyKey(Event evt) {
			// Vetoing the event keeps a carriage return out of the text.
			if (evt.character == SWT.CR) {
				evt.doit = false;
			}
		}
		/**
		 * The checks run in order and the first failure wins: empty, leading space, trailing
		 * space, then a name clash. Example: " int" fails on the leading space, and the duplicate
		 * lookup never runs. OK is enabled only when no message results.
		 */
		protected void handleNameModified() {
			String name = txtName.getText();
			String errorMessage = null;
			if (name.length() == 0) {
				errorMessage = SQLEditorMessages.getString("SyntaxExtensionsPreferencePage.5"); //$NON-NLS-1$
			} else if (name.startsWith(" ")) { //$NON-NLS-1$
				errorMessage = SQLEditorMessages.getString("SyntaxExtensionsPreferencePage.6"); //$NON-NLS-1$
			} else if (name.endsWith(" ")) { //$NON-NLS-1$
				errorMessage = SQLEditorMessages.getString("SyntaxExtensionsPreferencePage.7"); //$NON-NLS-1$
			}
			if (errorMessage == null) {
				errorMessage = checkIfAlreadyThere(name);
			}
			getButton(IDialogConstants.OK_ID).setEnabled(errorMessage == null);
			setErrorMessage(errorMessage);
		}
		protected void handleValueModified() {
			// The value is checked by building an extension with createExtension and discarding
			// it; only a ParseException matters, and clearing the label first brings back the
			// default hint when the value parses.
			setErrorMessage(null);
			try {
				GrammarExtension.createExtension("gaga", 1, txtValue.getText(), true); //$NON-NLS-1$
			} catch (ParseException e) {
				// The message carries the parser's text and the error offset within the value.
				setErrorMessage(SQLEditorMessages.getFormattedString("SyntaxExtensionsPreferencePage.8", new Object[]{e.getMessage(), new Integer(e.getErrorOffset())})); //$NON-NLS-1$
			}
		}
		private String checkIfAlreadyThere(String name) {
			// Compares against the extensions registered for this type, not the table rows, so
			// rows added, renamed or removed but not yet applied with performOk are not seen here.
			GrammarExtension[] extensions = GrammarExtension.getInstance().getExtensions(type);
			for (int i = 0; i < extensions.length; i++) {
				// The name match is exact and case-sensitive, so "INT" and "int" do not clash.
				if (!extensions[i].equals(extension) && extensions[i].getName().equals(name)) {
					return SQLEditorMessages.getFormattedString("SyntaxExtensionsPreferencePage.9", new Object[]{type == 1 ? SQLEditorMessages.getString("SyntaxExtensionsPreferencePage.0") : SQLEditorMessages.getString("SyntaxExtensionsPreferencePage.1"), name}); //$NON-NLS-1$
				}
			}
			return null;
		}
		/**
		 * A null message restores defaultMessage without an icon; okPressed treats a set icon as a
		 * pending value error.
		 */
		protected void setErrorMessage(String message) {
			this.messageLabel.setText(message != null ? message : defaultMessage);
			this.messageLabel.setToolTipText(message != null ? message : defaultMessage);
			this.messageLabel.setImage(message != null ? JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_ERROR) : null);
		}
		protected Control createDialogArea(Composite parent) {

			// Read before the widgets are built; in edit mode the first selected row seeds the
			// name and value fields from its two columns.
			TableItem[] selection = table.getSelection();

			Composite composite = (Composite) super.createDialogArea(parent);
			composite.setLayout(new GridLayout(2, false));

			// The message label spans both grid columns above the name and value fields.
			messageLabel = new CLabel(composite, SWT.WRAP);
			setErrorMessage(null);
			GridData data = new GridData(GridData.FILL_BOTH);
			data.horizontalSpan = 2;
			messageLabel.setLayoutData(data);

			page.createLabel(composite, SharedMessages.getString("label.Name"), 1); //$NON-NLS-1$
			txtName = new Text(composite, SWT.BORDER);
			txtName.setText(!add && selection.length > 0 ? selection[0].getText(0) : ""); //$NON-NLS-1$
			data = new GridData(GridData.FILL_HORIZONTAL);
			txtName.setLayoutData(data);
			txtName.addListener(SWT.Modify, this);

			page.createLabel(composite, SQLEditorMessages.getString("SyntaxExtensionsPreferencePage.10"), 1); //$NON-NLS-1$
			txtValue = new Text(composite, SWT.BORDER);
			txtValue.setText(!add && selection.length > 0 ? selection[0].getText(1) : ""); //$NON-NLS-1$
			data = new GridData(GridData.FILL_HORIZONTAL);
			txtValue.setLayoutData(data);
			txtValue.addListener(SWT.Modify, this);
			
			page.createLabel(composite, "", 1); //$NON-NLS-1$

			((GridData)composite.getLayoutData()).widthHint = convertWidthInCharsToPixels(80);
			
			Dialog.applyDialogFont(composite);

			PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, "dbedit.ui.syntax_ext_preferences"); //$NON-NLS-1$
			
			return composite;
		}
		private SQLTextControl createValueField(Composite parent, String initialText) {
			SQLTextControl control = new SQLTextControl(parent, SWT.BORDER, new ParseContext(null, null, null, this, 1), new TextTools(new PreferenceStore()));
			control.setText(initialText);
			control.getControl().addListener(SWT.Verify, this);
			control.getControl().addListener(SWT.KeyDown, this);
			return control;
		}
		/**
		 * Validation runs again here because the initial texts are set before the Modify listeners
		 * are attached, so an unedited name has never been checked and OK starts enabled. A value
		 * that does not parse shows its error and keeps the dialog open.
		 */
		protected void okPressed() {
			handleNameModified();
			if (!getButton(IDialogConstants.OK_ID).isEnabled()) {
				return;
			}
			handleValueModified();
			if (messageLabel.getImage() != null) {
				return;
			}
			// In add mode a new row is appended at the end and sorted into place below. In edit
			// mode the selected row is reused.
			TableItem item = add ? new TableItem(table, SWT.NONE) : table.getSelection()[0];
			String name = txtName.getText();
			String arguments = txtValue.getText();
			item.setText(new String[]{name, arguments});
			item.setImage(page.fImage);
			try {
				// If createExtension throws, the error is logged and the row keeps whatever data
				// it had before, which for a new row is none.
				item.setData(GrammarExtension.createExtension(name, type, arguments, true));
			} catch (ParseException e) {
				DbEditPlugin.logError(new StringBuffer("Invalid syntax extension '").append(name).append("' found").toString(), e); //$NON-NLS-2$//$NON-NLS-1$
			}
			// A saved row is always checked, so an edited extension becomes enabled whatever its
			// box showed before.
			item.setChecked(true);
			TableItem[] items = table.getItems();
			// sort swaps contents between items rather than moving them, so the selected index may
			// now show another row. selectItem reselects the saved row by name.
			page.sort(items);
			page.selectItem(table, name);
			super.okPressed();
		}
		/**
		 * Problems may be reported from a thread other than the UI thread, so the label update
		 * runs through syncExec. A disposed name field means the dialog has closed, and the report
		 * is dropped.
		 */
		private void setErrorMessageUIThread(final String message) {
			if (txtName.isDisposed()) {
				return;
			}
			txtName.getDisplay().syncExec(new Runnable() {
				public void run() {
					setErrorMessage(message);
				}
			});
		}
		public void acceptProblem(IProblem problem) {
			setErrorMessageUIThread(problem.toString());
		}
		/**
		 * A new parse run starts with the default hint shown.
		 */
		public void start() {
			setErrorMessageUIThread(null);
		}
		public void finish() {
		}
		public boolean isActive() {
			return true;
		}
	}

	/**
	 * Set while the tabs are built; EditDialog compares its table with fDatatypesTable to pick
	 * type 1 or 2.
	 */
	private Table fFunctionsTable;
	private Table fDatatypesTable;
	/**
	 * The same image is set on every row, which is why swap does not exchange images.
	 */
	private Image fImage = Images.getImage("icons/full/clcl16/keyword.gif"); //$NON-NLS-1$

	/**
	 * Property fired after performOk with null old and new values, so it only signals that the
	 * extensions changed.
	 */
	public static final String PREF_SYNTAX_EXTENSION= "syntaxExtension"; //$NON-NLS-1$

	protected Control createContents(Composite parent) {

		// Records the font metrics that createButton needs for its dialog-unit conversions.
		initializeDialogUnits(parent);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "dbedit.ui.syntax_ext_preferences"); //$NON-NLS-1$		

    	createLabel(parent, SQLEditorMessages.getString("SyntaxExtensionsPreferencePage.11"), 1); //$NON-NLS-1$

		TabFolder tabFolder = new TabFolder(parent, SWT.NONE);
		tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));

		TabItem item1 = new TabItem(tabFolder, SWT.NONE);
		item1.setText(SQLEditorMessages.getString("SyntaxExtensionsPreferencePage.12")); //$NON-NLS-1$
		item1.setControl(createDatatypesPage(tabFolder));

		TabItem item2 = new TabItem(tabFolder, SWT.NONE);
		item2.setText(SQLEditorMessages.getString("SyntaxExtensionsPreferencePage.13")); //$NON-NLS-1$
		item2.setControl(createFunctionsPage(tabFolder));

		Dialog.applyDialogFont(tabFolder);
		
		// Runs after both tables exist, filling each with the currently registered extensions of
		// its type.
		setWidgetValues();
		
		return tabFolder;
	}

	protected Control createDatatypesPage(Composite parent) {

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		fDatatypesTable = createTable(composite);
		Button[] buttons = createButtonBar(composite, fDatatypesTable);

		addEventListener(fDatatypesTable, buttons);
		// Called once up front so Edit and Remove start disabled for the empty selection.
		handleListSelectionChanged(fDatatypesTable, buttons);

		return composite;
	}

	protected Control createFunctionsPage(Composite parent) {

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		fFunctionsTable = createTable(composite);
		Button[] buttons = createButtonBar(composite, fFunctionsTable);

		addEventListener(fFunctionsTable, buttons);
		handleListSelectionChanged(fFunctionsTable, buttons);

		return composite;
	}

	protected Table createTable(Composite parent) {

		// CHECK gives each row the box that holds the enabled flag. MULTI lets Remove delete
		// several rows at once, while Edit needs exactly one.
		Table table = new Table(parent, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION | SWT.CHECK | SWT.H_SCROLL | SWT.V_SCROLL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 10;
		table.setLayoutData(data);

		TableColumn column = new TableColumn(table, SWT.LEFT);
		column.setText(SQLEditorMessages.getString("SyntaxExtensionsPreferencePage.14")); //$NON-NLS-1$
		column = new TableColumn(table, SWT.LEFT);
		column.setText(SQLEditorMessages.getString("SyntaxExtensionsPreferencePage.15")); //$NON-NLS-1$

		TableLayout layout = new TableLayout();
		// Equal weights split the table width evenly between the name and value columns.
		layout.addColumnData(new ColumnWeightData(50));
		layout.addColumnData(new ColumnWeightData(50));
		table.setLayout(layout);

		return table;
	}

	protected Button[] createButtonBar(Composite parent, final Table table) {

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, true));
		composite.setLayoutData(new GridData(GridData.FILL_VERTICAL));

		// The positions matter: 0 is New, 1 is Edit, 2 is Remove. handleListSelectionChanged and
		// the shared handler below address the buttons by these indexes.
		final Button[] buttons = new Button[3];

		buttons[0] = createButton(composite, SQLEditorMessages.getString("SyntaxExtensionsPreferencePage.16")); //$NON-NLS-1$
		buttons[1] = createButton(composite, SQLEditorMessages.getString("SyntaxExtensionsPreferencePage.17")); //$NON-NLS-1$
		buttons[2] = createButton(composite, SQLEditorMessages.getString("SyntaxExtensionsPreferencePage.18")); //$NON-NLS-1$

		SelectionListener handler = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (e.widget == buttons[0]) {
					handleNewPressed(table);
				} else if (e.widget == buttons[1]) {
					handleEditPressed(table);
				} else if (e.widget == buttons[2]) {
					handleRemovePressed(table, buttons);
				}
			}
		};
		buttons[0].addSelectionListener(handler);
		buttons[1].addSelectionListener(handler);
		buttons[2].addSelectionListener(handler);

		return buttons;
	}

	/**
	 * Insertion sort on column 0, ignoring case, that moves row contents with swap while the items
	 * stay where they are. Example: rows b, A, c become A, b, c. Names equal apart from case keep
	 * their order, because only a strictly greater comparison swaps.
	 */
	private void sort(TableItem[] items) {
		for (int i = 0; i < items.length; i++) {
			for (int j = i; j > 0 && items[j - 1].getText(0).compareToIgnoreCase(items[j].getText(0)) > 0; j--) {
				swap(items[j], items[j - 1]);
			}
		}
	}
	/**
	 * Exchanges both column texts, the item data and the checked state, so each row's text still
	 * matches its extension.
	 */
	private void swap(TableItem item1, TableItem item2) {
		String name = item1.getText(0);
		String value = item1.getText(1);
		Object data = item1.getData();
		boolean checked = item1.getChecked();
		item1.setText(0, item2.getText(0));
		item1.setText(1, item2.getText(1));
		item1.setData(item2.getData());
		item1.setChecked(item2.getChecked());
		item2.setText(0, name);
		item2.setText(1, value);
		item2.setData(data);
		item2.setChecked(checked);
	}
	/**
	 * Selects the first row whose name matches exactly. notifyListeners is needed because
	 * setSelection sends no Selection event, and the table's listener is what updates the Edit and
	 * Remove buttons.
	 */
	private void selectItem(Table table, String name) {
		TableItem[] items = table.getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].getText(0).equals(name)) {
				table.setSelection(i);
				table.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
	}
	protected void handleNewPressed(Table table) {
		openDialog(table, true);
	}
	/**
	 * The guard also covers double-clicks, which can arrive while several rows are selected.
	 */
	protected void handleEditPressed(Table table) {
		if (table.getSelectionCount() == 1) {
			openDialog(table, false);
		}
	}
	/**
	 * Disposing removes rows from the table only; the registered extensions change when performOk
	 * runs. The buttons are then refreshed by hand for the now empty selection.
	 */
	protected void handleRemovePressed(Table table, Button[] buttons) {
		TableItem[] items = table.getSelection();
		for (int i = 0; i < items.length; i++) {
			items[i].dispose();
		}
		handleListSelectionChanged(table, buttons);
	}
	protected void handleListSelectionChanged(Table table, Button[] buttons) {
		int count = table.getSelectionCount();
		buttons[1].setEnabled(count == 1);
		buttons[2].setEnabled(count > 0);
	}
	private void openDialog(Table table, boolean add) {
		EditDialog dialog = new EditDialog(this, table, add);
		dialog.open();
	}
	public void init(IWorkbench workbench) {
	}

	private void addEventListener(final Table table, final Button[] buttons) {
		Listener handler = new Listener() {
			public void handleEvent(Event event) {
				switch (event.type) {
					case SWT.Selection	: handleListSelectionChanged(table, buttons); break;
					case SWT.MouseDoubleClick    			    : handleEditPressed(table); break;
				}
			}
		};
		table.addListener(SWT.Selection, handler);
		table.addListener(SWT.MouseDoubleClick, handler);
	}
	/**
	 * Matches by name against column 0, because getText() with no index reads the first column.
	 * Type is not compared, so each table is checked only against extensions of its own type.
	 */
	private boolean isIncluded(Table table, GrammarExtension extension) {
		TableItem[] items = table.getItems();
		for (int i = 0; i < items.length; i++) {
			if (extension.getName().equals(items[i].getText())) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Adds run before removals. Every row, including edited and toggled ones, goes through
	 * addExtension. Then the registered list of each type is read again, and any extension whose
	 * name is no longer in the matching table is removed. Example: renaming "foo" to "bar" adds
	 * "bar", and "foo", now missing from the table, is removed.
	 */
	public boolean performOk() {
		GrammarExtension[] datatypes = getTableValues(fDatatypesTable);
		GrammarExtension[] functions = getTableValues(fFunctionsTable);
		for (int i = 0; i < datatypes.length; i++) {
			GrammarExtension.getInstance().addExtension(datatypes[i]);
		}
		for (int i = 0; i < functions.length; i++) {
			GrammarExtension.getInstance().addExtension(functions[i]);
		}
		datatypes = GrammarExtension.getInstance().getExtensions(1);
		for (int i = 0; i < datatypes.length; i++) {
			if (!isIncluded(fDatatypesTable, datatypes[i])) {
				GrammarExtension.getInstance().removeExtension(datatypes[i]);
			}
		}
		functions = GrammarExtension.getInstance().getExtensions(2);
		for (int i = 0; i < functions.length; i++) {
			if (!isIncluded(fFunctionsTable, functions[i])) {
				GrammarExtension.getInstance().removeExtension(functions[i]);
			}
		}
		// Persists the updated set before listeners on the preference store are told that the
		// extensions changed.
		GrammarExtension.getInstance().save();
		DbEditPlugin.getDefault().getPreferenceStore().firePropertyChangeEvent(PREF_SYNTAX_EXTENSION, null, null);
		return super.performOk();
	}
	protected void performDefaults() {
		// Only the tables are refilled here; the registered set follows if the user then applies
		// through performOk.
		setTableValues(fDatatypesTable, GrammarExtension.getInstance().getDefaultExtensions(1));
		setTableValues(fFunctionsTable, GrammarExtension.getInstance().getDefaultExtensions(2));
		super.performDefaults();
	}
	private void setWidgetValues() {
		setTableValues(fDatatypesTable, GrammarExtension.getInstance().getExtensions(1));
		setTableValues(fFunctionsTable, GrammarExtension.getInstance().getExtensions(2));
	}
	private void setTableValues(Table table, GrammarExtension[] extensions) {
		// A null array leaves the table as it is, while an empty array clears it.
		if (extensions == null) {
			return;
		}
		TableItem[] items = table.getItems();
		for (int i = 0; i < items.length; i++) {
			items[i].dispose();
		}
		for (int i = 0; i < extensions.length; i++) {
			GrammarExtension extension = extensions[i];
			TableItem item = new TableItem(table, SWT.NONE);
			item.setImage(fImage);
			item.setText(0, extension.getName());
			String arguments = extension.getArguments();
			item.setText(1, arguments != null ? arguments : ""); //$NON-NLS-1$
			// The checkbox mirrors isEnabled, and the item data keeps the extension for
			// getTableValues and the dialog.
			item.setChecked(extension.isEnabled());
			item.setData(extension);
		}
	}
	/**
	 * Returns one extension per row. A row whose box differs from its stored flag gets a new
	 * extension with the same name, type and arguments and the box state as its flag. Rows left
	 * alone return their stored object. If that rebuild fails, the error is shown and the old
	 * extension with its old flag is kept.
	 */
	private GrammarExtension[] getTableValues(Table table) {
		TableItem[] items = table.getItems();
		List list = new ArrayList();
		for (int i = 0; i < items.length; i++) {
			GrammarExtension extension = (GrammarExtension) items[i].getData();
			boolean checked = items[i].getChecked();
			if (extension.isEnabled() != checked) {
				try {
					extension = GrammarExtension.createExtension(extension.getName(), extension.getType(), extension.getArguments(), checked);
				} catch (ParseException e) {
					DbEditPlugin.handleError(getShell(), SQLEditorMessages.getFormattedString("SyntaxExtensionsPreferencePage.19", new Object[]{extension.getName()}), e); //$NON-NLS-1$
				}
			}
			list.add(extension);
		}
		return (GrammarExtension[]) list.toArray(new GrammarExtension[list.size()]);
	}
	/**
	 * Shared with EditDialog, which places its field captions with a span of 1.
	 */
	private Label createLabel(Composite parent, String text, int span) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		GridData grid = new GridData();
		grid.horizontalSpan = span;
		label.setLayoutData(grid);
		return label;
	}
	/**
	 * Height is 14 vertical dialog units. Width is at least 61 horizontal units but grows to fit a
	 * longer label, so translated captions are not cut off.
	 */
	protected Button createButton(Composite parent, String text) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		data.heightHint = convertVerticalDLUsToPixels(14);
		int widthHint = convertHorizontalDLUsToPixels(61);
		data.widthHint = Math.max(widthHint, button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
		button.setLayoutData(data);
		button.setLayoutData(data);
		return button;
	}
}
