/*
 * Builds a wizard page where the user names a new table and defines its columns and foreign keys,
 * collecting everything in one CreateTableQuery that the page owns. Three table viewers show that
 * model: the table's columns, its constraints, and the columns of the one selected constraint.
 * Each viewer has its own ContentProvider and label provider, and all three share a CellModifier
 * design that tells them apart by the "cc", "fk" and "fc" property prefixes. After each edit,
 * button press or selection change, checkForCompleteness revalidates the page and updateButtons
 * sets which buttons are enabled. Data types are loaded on the first Add, and getCreateQuery
 * finalizes the query.
 */
package dbedit.ui.wizard;

import dbedit.core.DataException;
import dbedit.core.DbEditCore;
import dbedit.core.IDatabase;
import dbedit.core.IDbElement;
import dbedit.core.IIndex;
import dbedit.core.IIndex.IIndexColumn;
import dbedit.core.ISchema;
import dbedit.core.ITable;
import dbedit.core.IType;
import dbedit.core.queries.ColumnDescriptor;
import dbedit.core.queries.Constraint;
import dbedit.core.queries.CreateTableQuery;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.DbElementLabelProvider;
import dbedit.ui.internal.DbElementSelectionDialog;
import dbedit.ui.internal.Utilities;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.TwoPaneElementSelector;

/**
 * Wizard page for creating new tables. The user can define columns and foreign
 * keys for the new table.
 * 
 */
public class NewTableWizardPage extends NewDbElementWizardPage {	

	/**
	 * Parallel to fTypeNames: entry i holds the data type code of the type named fTypeNames[i].
	 * Both arrays stay empty until the first column is added. handleAddColumnPressed uses that
	 * emptiness to decide whether to load the types.
	 */
	private int[] fDataTypes = new int[0];
	/**
	 * Type names in alphabetical order. They become the items of the type combo, so a combo index
	 * maps straight into both parallel arrays.
	 */
	private String[] fTypeNames = new String[0];
	/**
	 * Items of the nullable and primary key combos. Index 0 is false and index 1 is true, matching
	 * the 0/1 values that getColumnValue returns and modifyColumn reads.
	 */
	private String[] fFalseTrue = {
			WizardMessages.getString("wizard_false"),
			WizardMessages.getString("wizard_true")};
	/**
	 * Items of the on delete and on update combos. Combo index k stands for constraint action
	 * value k + 1, so getFkValue subtracts one and modifyFk adds one. For example, action value 4
	 * shows as "cascade".
	 */
	private String[] fRefAction = {
			"no action",
			"set null",
			"set default",
			"cascade"};
	
	/**
	 * The one model behind all three viewers. Every handler edits it in place and then refreshes
	 * the viewer concerned.
	 */
	private CreateTableQuery fCreateQuery = new CreateTableQuery();
	// controls
	private Text txtSchema;
	private Text txtTable;
	
	/**
	 * Package-visible viewers. ReferenceCellEditor reads fFkTable through its page reference to
	 * find the constraint being edited.
	 */
	TableViewer fColumnTable;
	TableViewer fFkTable;
	TableViewer fFkColumnsTable;

	// Buttons
	private Button fAddColumn;
	private Button fRemoveColumn;
	private Button fUpColumn;
	private Button fDownColumn;
	private Button fAddFk;
	private Button fRemoveFk;
	private Button fAddFkColumn;
	private Button fRemoveFkColumn;

	/**
	 * Control enables the user to specify whether quoted identifiers
	 * should be used for the created table.
	 */
	private Button fQuoteIdentifiers;
	
	/**
	 * Preference key that keeps the last state of the quoted identifiers check box from one run of
	 * the wizard to the next.
	 */
	private static final String PREF_USE_QUOTED_IDENTIFIERS = "NewTableWizardPage.useQuotedIdentifiers";
	
	/**
	 * @param pageName
	 */
	public NewTableWizardPage(String pageName) {
		super(pageName);
	}

	/**
	 * @param pageName
	 * @param title
	 * @param titleImage
	 */
	public NewTableWizardPage(String pageName, String title,
			ImageDescriptor titleImage) {
		super(pageName, title, titleImage);
	}
	
	/**
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		// Dialog units must be initialized before convertHorizontalDLUsToPixels is used for the
		// button widths further down.
		initializeDialogUnits(parent);
		
		Composite control = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		control.setLayout(layout);
		
		// The folder holds three tabs. The first is the names tab (database, catalog, schema,
		// table) on a three-column grid. The second holds the column definitions. The third splits
		// the constraints vertically into the foreign key list and the selected key's column list.
		TabFolder folder = new TabFolder(control, SWT.HORIZONTAL);
		GridData data = new GridData(GridData.FILL_BOTH);
		folder.setLayoutData(data);
		
		// creating tab items
		TabItem main = new TabItem(folder, SWT.NONE);
		main.setText(WizardMessages.getString("NewTableWizardPage.tab_name_txt"));
		TabItem columns = new TabItem(folder, SWT.NONE);
		columns.setText(WizardMessages.getString("NewTableWizardPage.tab_columns_txt"));
		TabItem constraints = new TabItem(folder, SWT.NONE);
		constraints.setText(WizardMessages.getString("NewTableWizardPage.tab_constraints_txt"));

		// creating tab controls
		Composite mainControl = new Composite(folder, SWT.NONE);
		main.setControl(mainControl);
		mainControl.setLayout(new GridLayout(3, false));
		SashForm columnsControl = new SashForm(folder, SWT.NONE);
		columns.setControl(columnsControl);
		columnsControl.setLayout(new GridLayout());
		SashForm constraintControl = new SashForm(folder, SWT.VERTICAL);
		constraints.setControl(constraintControl);
		constraintControl.setLayout(new GridLayout());

		// creating controls
		createDatabaseSelector(mainControl);
		createCatalogSelector(mainControl);
		createSchemaSelector(mainControl);
		createTableField(mainControl);
		createColumnGroup(columnsControl);
		createFkGroup(constraintControl);
		// The quote check box sits below the tab folder, outside the tabs, so it stays visible on
		// every tab.
		createOptionsSection(control);
		
		// The page starts incomplete, and only a full pass through checkForCompleteness marks it
		// complete.
		setPageComplete(false);
		setControl(control);
		// The dialog font is applied once all controls exist. The initial selection is pushed in
		// last because init writes into txtSchema and txtTable, which must already have been
		// created above.
		Dialog.applyDialogFont(control);
		
		// init with current selection
		init(getInitialSelection().getFirstElement(), txtTable);
	}

	/**
	 * Creates the schema selection controls.
	 * 
	 * @param parent parent control
	 */
	public void createSchemaSelector(Composite parent) {
		// Fills one row of the parent's three-column grid: a label, a text field that stretches,
		// and a Browse button that opens handleBrowseSchemas.
		Label schemaLabel = new Label(parent, SWT.NONE);
		schemaLabel.setText(WizardMessages
				.getString("wizard_schema_name_label"));
		txtSchema = new Text(parent, SWT.BORDER);
		GridData grid = new GridData();
		grid.horizontalAlignment = GridData.FILL;
		grid.grabExcessHorizontalSpace = true;
		txtSchema.setLayoutData(grid);

		Button browseSchema = new Button(parent, SWT.PUSH);
		browseSchema.setText(WizardMessages.getString("wizard_schema_browse"));
		grid = new GridData();
		grid.widthHint = convertHorizontalDLUsToPixels(61);
		browseSchema.setLayoutData(grid);
		browseSchema.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleBrowseSchemas();
			}
		});

		// Uses the same handler from getModifyHandler as the table name field.
		txtSchema.addModifyListener(getModifyHandler());
	}

	/**
	 * Opens a two-pane selector: the upper pane lists schema names, and the lower pane tells apart
	 * schemas with the same name by their container and database. On OK, the first chosen schema's
	 * name is copied into the schema field. A DataException while listing schemas shows an error
	 * and returns without opening the dialog.
	 */
	protected void handleBrowseSchemas() {
		// create schema selector
		TwoPaneElementSelector b = new TwoPaneElementSelector(getShell(),
				new DbElementLabelProvider(), new DbElementLabelProvider() {
					// disambiguates schemas by their container db
					public String getText(Object element) {
						// The qualifier reads "container - database" when the schema has a
						// container, otherwise just the database label. For example, a schema in
						// catalog SALES of database DB1 reads "SALES - DB1".
						ISchema schema = (ISchema) element;
						return (schema.getContainer() != null ? super
								.getText(schema.getContainer()) + " - "
								: "") + super.getText(((ISchema) element).getDatabase());
					}

					// The icon follows the same rule: the container's image when there is one,
					// otherwise the database's image.
					public Image getImage(Object element) {
						ISchema schema = (ISchema) element;
						return schema.getContainer() != null ? super
								.getImage(schema.getContainer()) : super
								.getImage(schema.getDatabase());
					}

				}) {
			protected void handleEmptyList() {
				// After the superclass has handled an empty list, the current selection is
				// validated again so the dialog's status matches the empty state.
				super.handleEmptyList();
				validateCurrentSelection();
			}
		};
		b.setIgnoreCase(true);
		
		// config
		b.setTitle(WizardMessages.getString("wizard_schema_title"));
		b.setMessage(WizardMessages.getString("wizard_schema_msg_select"));
		b.setEmptyListMessage(WizardMessages.getString("wizard_no_schemas"));
		b.setStatusLineAboveButtons(true);
		Object[] elements = null;
		// With no database chosen in the wizard, schemas are gathered from every connected
		// database in the dataspace. With one chosen, only its schemas are offered.
		IDatabase database = getNewWizard().getSelectedDatabase();
		try {
			// collect schemas
			if (database == null) {
				// from all connected dbs
				IDatabase[] databases = DbEditCore.getDataspace().getRoot()
						.getDatabases();
				
				// When there are no databases at all, a more specific empty-list message says that
				// no connection is open.
				if (databases.length == 0) {
					b
							.setEmptyListMessage(WizardMessages
									.getString("wizard_no_open_connection"));
				}

				for (int i = 0; i < databases.length; i++) {
					IDatabase db = databases[i];
					// Databases that are not connected are skipped, so their schemas never appear.
					// If none is connected, elements stays null.
					if (db.isConnected()) {
						elements = Utilities.addAll(db.getSchemas(), elements);
					}
				}
			} else {
				// from selection
				elements = database.getSchemas();
			}
		} catch (DataException e) {
			DbEditPlugin.handleError(getShell(), WizardMessages
					.getString("NewTableWizardPage.schema_error_msg"), e);
			return;
		}

		b.setElements(elements);
		if (b.open() == Dialog.OK) {
			ISchema schema = (ISchema) b.getFirstResult();
			if (schema != null) {
				txtSchema.setText(schema.getName());
			}
		}
	}
	
	/**
	 * Adds a column with the first unused numbered default name and the alphabetically first type.
	 * The types are fetched once, on the first press, because fDataTypes stays empty until then.
	 * If none can be read, an error is shown and no column is added. The Add button is enabled
	 * only while the wizard has a selected database.
	 */
	protected void handleAddColumnPressed() {
		if (fDataTypes.length == 0) {
			// initializeTypes
			IDatabase database = getNewWizard().getSelectedDatabase();
			IType[] types = null;
			Throwable t = null;

			try {
				// getTypes may return an empty array when the connection is not opened. The check
				// below treats that the same as a failure, passing t along only if an exception
				// was caught.
				types = getTypes(database);
			} catch (DataException e) {
				t = e;
			}
			if (types == null || types.length == 0) {
				// error
				DbEditPlugin.handleError(getShell(), 
						WizardMessages.getString("wizard_no_types"), 
						t);
				return;
			}
			// sort types
			Arrays.sort(types, new Comparator() {

				public int compare(Object o1, Object o2) {
					return ((IType) o1).getName().compareTo(((IType) o2).getName());
				}
				
			});
			fDataTypes = new int[types.length];
			fTypeNames = new String[fDataTypes.length];
			for (int i = 0; i < fDataTypes.length; i++) {
				fDataTypes[i] = types[i].getDataType();
				fTypeNames[i] = types[i].getName();
			}
			// The column table's cell editors need the type names, so they are created only now,
			// once per page.
			initCellEditors();
		}
		
		// creating column
		ColumnDescriptor[] descriptors = fCreateQuery.getColumnDescriptors();
		// find a unique name for the column
		String name = ""; //$NON-NLS-1$
		// Tries suffix 0, 1, 2 and so on until no existing column has that name. For example, with
		// prefix0 and prefix1 already present, the new column gets prefix2. The loop always ends
		// because there are only finitely many columns.
		for (int i = 0;; i++) {
			boolean found = false;
			String newName = WizardMessages.getString("wizard_newColumn") + i; //$NON-NLS-1$
			for (int j = 0; j < descriptors.length; j++) {
				ColumnDescriptor descriptor = descriptors[j];
				if (descriptor.getName().equals(newName)) {
					found = true;
					break;
				}
			}

			if (!found) {
				name = newName;
				break;
			}
		}

		// The column is tagged with the catalog, schema and table names the query holds right now.
		// getCreateQuery only copies the typed names into the query later.
		ColumnDescriptor newDesc = new ColumnDescriptor(name, fCreateQuery
				.getCatalogName(), fCreateQuery.getSchemaName(), fCreateQuery.getTableName());
		newDesc.setTypeString(fTypeNames[0]);
		newDesc.setType(fDataTypes[0]);
		fCreateQuery.addColumnDescriptor(newDesc);
		checkForCompleteness();
		fColumnTable.refresh();
	}
	
	protected void handleRemoveColumnPressed() {
		// Removes every selected column from the query, then refreshes and revalidates, since the
		// page needs at least one column.
		Iterator it = ((IStructuredSelection) fColumnTable.getSelection()).iterator();
		while (it.hasNext()) {
			fCreateQuery.removeColumnDescriptor((ColumnDescriptor) it.next());
		}
		fColumnTable.refresh();
		checkForCompleteness();
	}
	
	/**
	 * Moves each selected column up one place, scanning from index 1 over a snapshot of the order
	 * taken before any move, so the column at index 0 never moves. A selected block keeps its
	 * order. For example, with A B C and B, C selected: B moves to 0 at i = 1, then C moves to 1
	 * at i = 2, giving B C A.
	 */
	protected void handleColumnUpPressed() {
		Object[] selectedElements = ((IStructuredSelection) fColumnTable.getSelection()).toArray();
		ColumnDescriptor[] descriptors = fCreateQuery.getColumnDescriptors();
		int n = descriptors.length;
		for (int i = 1; i < n; i++) {
			ColumnDescriptor descriptor = descriptors[i];
			for (int j = 0; j < selectedElements.length; j++) {
				if (selectedElements[j] == descriptor) {
					fCreateQuery.removeColumnDescriptor(descriptor);
					fCreateQuery.insertColumnDescriptor(descriptor, i - 1);
				}
			}
		}
		fColumnTable.refresh();
		checkForCompleteness();
	}
	
	/**
	 * Mirrors the up move by scanning from the second-to-last index downward, so the last column
	 * never moves and a selected block shifts down as a whole. For example, A B C with A, B
	 * selected: B goes to 2 at i = 1, then A goes to 1 at i = 0, giving C A B.
	 */
	protected void handleColumnDownPressed() {
		Object[] selectedElements = ((IStructuredSelection) fColumnTable
				.getSelection()).toArray();
		ColumnDescriptor[] descriptors = fCreateQuery.getColumnDescriptors();
		for (int i = descriptors.length - 2; i >= 0; i--) {
			ColumnDescriptor descriptor = descriptors[i];

			// testing whether to move object from pos i to i + 1
			int m = selectedElements.length;
			for (int j = 0; j < m; j++) {
				if (selectedElements[j] == descriptor) {
					fCreateQuery.removeColumnDescriptor(descriptor);
					fCreateQuery.insertColumnDescriptor(descriptor, i + 1);
				}
			}
		}

		fColumnTable.refresh();
		checkForCompleteness();
	}
	
	/**
	 * Adds to the constraint selected in the foreign key table a copy of the first selected table
	 * column, or of the first column when none is selected. The Add button is enabled only while a
	 * constraint is selected and at least one column exists, which keeps both array lookups in
	 * range. The copy carries only the name and location, not the type or flags.
	 */
	protected void handleAddFkColumnPressed() {
		// get selected constraint
		Constraint constraint = fCreateQuery.getConstraints()[fFkTable.getTable().getSelectionIndex()];
		IStructuredSelection selection = (IStructuredSelection) fColumnTable.getSelection();
		Object element = selection.getFirstElement();
		
		ColumnDescriptor descriptor = element instanceof ColumnDescriptor
				? (ColumnDescriptor) element
				: null;
		if (descriptor == null) {
			descriptor = fCreateQuery.getColumnDescriptors()[0];	
		}
		
		ColumnDescriptor newDesc = new ColumnDescriptor(descriptor.getName(), descriptor.getCatalogName(), 
				descriptor.getSchemaName(), descriptor.getTableName());
		constraint.addColumnDescriptor(newDesc);
		checkForCompleteness();
		// Setting the input again makes the lower table re-read the constraint's columns,
		// including the new one.
		fFkColumnsTable.setInput(constraint);
	}

	/**
	 * Removes the selected rows of the lower column table from the constraint currently selected
	 * in the foreign key table.
	 */
	protected void handleRemoveFkColumnPressed() {
		// get selected constraint
		Constraint constraint = fCreateQuery.getConstraints()[fFkTable
				.getTable().getSelectionIndex()];
		int[] indizes = fFkColumnsTable.getTable().getSelectionIndices();
		// Walks the selected indices from last to first and re-reads the descriptor array each
		// time, so a removal does not shift a higher index that is still to be handled.
		for (int i = indizes.length - 1; i >= 0; i--) {
			ColumnDescriptor descriptor = constraint.getColumnDescriptors()[indizes[i]];
			constraint.removeColumnDescriptor(descriptor);
		}
		fFkColumnsTable.refresh();
		checkForCompleteness();
	}
	
	/**
	 * Appends a foreign key constraint with the first unused numbered default name, found the same
	 * way as for new columns, and with no action on delete or update. It starts without columns or
	 * a reference, so the page stays incomplete until both are supplied.
	 */
	protected void handleAddFkPressed() {
		Constraint[] constraints = fCreateQuery.getConstraints();
		// find a unique name for the constraint
		String name = ""; //$NON-NLS-1$
		for (int i = 0;; i++) {
			boolean found = false;
			String newName = WizardMessages.getString("wizard_newFk") + i; //$NON-NLS-1$
			for (int j = 0; j < constraints.length; j++) {
				Constraint constraint = constraints[j];
				if (constraint.getName().equals(newName)) {
					found = true;
					break;
				}
			}

			if (!found) {
				name = newName;
				break;
			}
		}

		// foreign key constraint, no action on delete and update
		Constraint newConstr = new Constraint(name, Constraint.FOREIGN_KEY, Constraint.NO_ACTION, Constraint.NO_ACTION);
		fCreateQuery.addConstraint(newConstr);
		checkForCompleteness();
		fFkTable.refresh();
	}
	
	protected void handleRemoveFkPressed() {
		// Removes every selected constraint from the query, then refreshes the list and
		// revalidates.
		Iterator it = ((IStructuredSelection) fFkTable.getSelection())
				.iterator();
		while (it.hasNext()) {
			fCreateQuery.removeConstraint((Constraint) it.next());
		}
		fFkTable.refresh();
		checkForCompleteness();
	}

	// Controls and helper methods
	
	/**
	 * Creates options section.
	 * 
	 * @param parent
	 */
	protected void createOptionsSection(Composite parent) {
		// The check box starts from the stored preference, whose default is set to true just
		// before. The new choice is written back only in getCreateQuery. Toggling it revalidates
		// because the table name collision test depends on quoting.
		fQuoteIdentifiers = new Button(parent, SWT.CHECK);
		fQuoteIdentifiers.setText(WizardMessages.getString("wizard.quoted_identifiers"));

		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		fQuoteIdentifiers.setLayoutData(data);

		// set default value
		DbEditPlugin.getDefault().getPreferenceStore().setDefault(PREF_USE_QUOTED_IDENTIFIERS, true);
		fQuoteIdentifiers.setSelection(DbEditPlugin.getDefault()
				.getPreferenceStore().getBoolean(PREF_USE_QUOTED_IDENTIFIERS));

		fQuoteIdentifiers.addSelectionListener(new SelectionAdapter() {
			/**
			 * @see SelectionListener#widgetSelected(SelectionEvent)
			 */
			public void widgetSelected(SelectionEvent e) {
				checkForCompleteness();
			}
		});
	}

	/**
	 * Fills one row of the three-column grid. The empty label takes the third cell so the rows
	 * stay aligned with the schema row and its Browse button.
	 */
	protected void createTableField(Composite parent) {
		Label tableLabel = new Label(parent, SWT.NONE);
		tableLabel.setText(WizardMessages.getString("wizard_table_name_label"));
		txtTable = new Text(parent, SWT.BORDER);
		GridData grid = new GridData();
		grid.horizontalAlignment = GridData.FILL;
		grid.grabExcessHorizontalSpace = true;
		txtTable.setLayoutData(grid);
		new Label(parent, SWT.NONE);
		
		txtTable.addModifyListener(getModifyHandler());
	}

	protected void createColumnGroup(Composite parent) {
		// Group with the column table on the left and its column of buttons on the right.
		Group group = new Group(parent, SWT.NONE);
		group.setText(WizardMessages.getString("wizard_columns_label"));
		group.setLayout(new GridLayout(2, false));
		group.setLayoutData(new GridData(GridData.FILL_BOTH));

		// creating table and buttons
		createColumnTable(group);
		createColumnButtons(group);
	}
	
	/**
	 * Builds the two stacked groups of the constraints tab. A double click on either group toggles
	 * the sash between showing only the clicked group and showing both. Both groups share one
	 * handler and therefore one flag: i ^= 1 turns 0 into 1, which maximizes the clicked group,
	 * and 1 into 0, which restores both.
	 */
	protected void createFkGroup(final SashForm parent) {
		MouseListener handler = new MouseAdapter() {
			private int i = 0;
			
			/**
			 * @see MouseListener#mouseDoubleClick(MouseEvent)
			 */
			public void mouseDoubleClick(MouseEvent e) {
				parent.setMaximizedControl((i ^= 1) > 0 ? (Control) e.widget : null);
			}
		};
		// FK group
		Group group = new Group(parent, SWT.NONE);
		group.setText(WizardMessages.getString("NewTableWizardPage.fk_group_label"));
		group.setLayout(new GridLayout(2, false));
		group.setLayoutData(new GridData(GridData.FILL_BOTH));
		// creating table and buttons
		createFkTable(group);
		createFkTableButtons(group);
		group.addMouseListener(handler);
		
		// columns group
		group = new Group(parent, SWT.NONE);
		group.setText(WizardMessages.getString("NewTableWizardPage.column_group_label"));
		group.setLayout(new GridLayout(2, false));
		group.setLayoutData(new GridData(GridData.FILL_BOTH));
		// creating table and buttons
		createFkColumnsTable(group);
		createFkColumnButtons(group);
		group.addMouseListener(handler);
	}

	/**
	 * Builds the column definition table, whose cells are edited in place after a double click.
	 * The layout weights are 100 / n = 16 each.
	 */
	protected void createColumnTable(Composite parent) {
		Table table = new Table(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		// setting column width
		TableLayout tableLayout = new TableLayout();
		int n = 6;
		int m = 100 / n;
		
		for (int i = 0; i < n; i++) {
			tableLayout.addColumnData(new ColumnWeightData(m));
		}
		table.setLayout(tableLayout);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		fColumnTable = new TableViewer(table);
		fColumnTable.setLabelProvider(new ColumnLabelProvider(this));
		fColumnTable.setContentProvider(new ContentProvider(ContentProvider.TYPE_COLUMNS));
		fColumnTable.setCellModifier(new CellModifier());

		TableColumn c1 = new TableColumn(table, SWT.LEFT);
		TableColumn c2 = new TableColumn(table, SWT.LEFT);
		TableColumn c3 = new TableColumn(table, SWT.LEFT);
		TableColumn c4 = new TableColumn(table, SWT.LEFT);
		TableColumn c5 = new TableColumn(table, SWT.LEFT);

		// setting column captions
		c1.setText(WizardMessages.getString("wizard_caption_name"));
		c2.setText(WizardMessages.getString("wizard_caption_type"));
		c3.setText(WizardMessages.getString("wizard_caption_precision"));
		c4.setText(WizardMessages.getString("wizard_caption_nullable"));
		c5.setText(WizardMessages.getString("wizard_caption_pk"));
		// The ids "cc0" to "cc4" tell CellModifier that the element is a ColumnDescriptor, and the
		// digits after the prefix give the column index.
		fColumnTable.setColumnProperties(new String[] { "cc0", //$NON-NLS-1$
				"cc1", //$NON-NLS-1$
				"cc2", //$NON-NLS-1$
				"cc3", //$NON-NLS-1$
				"cc4" //$NON-NLS-1$
				});
		fColumnTable.setInput(fCreateQuery);
		// Editing starts from double clicks through handleDoubleClick, which picks the cell under
		// the mouse.
		table.addMouseListener(new MouseAdapter() {

			/**
			 * @see MouseListener#mouseDoubleClick(MouseEvent)
			 */
			public void mouseDoubleClick(MouseEvent e) {
				handleDoubleClick(e, fColumnTable);
			}
		});
		// Each selection change revalidates so that updateButtons can enable or disable Remove, Up
		// and Down.
		fColumnTable.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				checkForCompleteness();
			}
	});
	}
	
	/**
	 * Constraint list with four columns of weight 100 / 4 = 25: name, referenced table, on delete
	 * and on update.
	 */
	protected void createFkTable(Composite parent) {
		Table table = new Table(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		// setting column width
		TableLayout tableLayout = new TableLayout();
		int n = 4;
		int m = 100 / n;
		for (int i = 0; i < n; i++) {
			tableLayout.addColumnData(new ColumnWeightData(m));
		}
		table.setLayout(tableLayout);
		fFkTable = new TableViewer(table);
		fFkTable.setLabelProvider(new FkLabelProvider(this));
		fFkTable.setContentProvider(new ContentProvider(ContentProvider.TYPE_CONSTRAINTS));
		fFkTable.setCellModifier(new CellModifier());

		// Creating columns
		TableColumn c1 = new TableColumn(table, SWT.LEFT);
		TableColumn c2 = new TableColumn(table, SWT.LEFT);
		TableColumn c3 = new TableColumn(table, SWT.LEFT);
		TableColumn c4 = new TableColumn(table, SWT.LEFT);

		// Setting column captions
		c1.setText(WizardMessages.getString("NewTableWizardPage.columns_txt"));
		c2.setText(WizardMessages.getString("NewTableWizardPage.referrer_txt"));
		c3.setText(WizardMessages.getString("NewTableWizardPage.on_delete_txt"));
		c4.setText(WizardMessages.getString("NewTableWizardPage.on_update_txt"));
		fFkTable.setColumnProperties(new String[] { "fk0", //$NON-NLS-1$
				"fk1", //$NON-NLS-1$
				"fk2", //$NON-NLS-1$
				"fk3" //$NON-NLS-1$
				});
		fFkTable.setInput(fCreateQuery);

		table.addMouseListener(new MouseAdapter() {

			/**
			 * @see MouseListener#mouseDoubleClick(MouseEvent)
			 */
			public void mouseDoubleClick(MouseEvent e) {
				handleDoubleClick(e, fFkTable);
			}
		});
		// The lower column list shows a constraint only when exactly one is selected. With several
		// selected or none, it is given null.
		fFkTable.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				Object element = selection.getFirstElement();
				fFkColumnsTable.setInput(selection.size() == 1 ? element : null);
				checkForCompleteness();
			}
		});

		// Editors by column: a free text editor for the name, a dialog that picks the referenced
		// table, and two action combos over fRefAction.
		fFkTable.setCellEditors(new CellEditor[] {new TextCellEditor(table),
				new ReferenceCellEditor(this, table), 
				new ComboBoxCellEditor(table, fRefAction),
				new ComboBoxCellEditor(table, fRefAction)});
	}
	
	/**
	 * Lists the columns of the selected constraint in one editable column. Its combo offers the
	 * current table column names.
	 */
	protected void createFkColumnsTable(Composite parent) {
		Table table = new Table(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));

		TableLayout tableLayout = new TableLayout();
		int n = 4;
		int m = 100 / n;
		for (int i = 0; i < n; i++) {
			tableLayout.addColumnData(new ColumnWeightData(m));
		}
		table.setLayout(tableLayout);
		// creates list-viewer
		fFkColumnsTable = new TableViewer(table);
		fFkColumnsTable.setLabelProvider(new FkColumnLabelProvider(this));
		fFkColumnsTable.setContentProvider(new ContentProvider(ContentProvider.TYPE_CONSTRAINT_COLUMNS));
		fFkColumnsTable.setCellModifier(new CellModifier());

		// Creating columns
		TableColumn c1 = new TableColumn(table, SWT.LEFT);
		// Setting column captions
		c1.setText(WizardMessages.getString("NewTableWizardPage.column_txt"));
		fFkColumnsTable.setColumnProperties(new String[] { "fc0" //$NON-NLS-1$
				});
		// An empty string is neither a query nor a constraint, so ContentProvider stores no input
		// and the list starts empty.
		fFkColumnsTable.setInput(""); //$NON-NLS-1$

		table.addMouseListener(new MouseAdapter() {

			/**
			 * @see MouseListener#mouseDoubleClick(MouseEvent)
			 */
			public void mouseDoubleClick(MouseEvent e) {
				handleDoubleClick(e, fFkColumnsTable);
			}
		});
		fFkColumnsTable.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				checkForCompleteness();
			}
		});

		fFkColumnsTable.setCellEditors(new CellEditor[] {new DynamicComboCellEditor(this, table)});
	}

	/**
	 * Column editors by index: text for the name, a type combo that also accepts typed names, text
	 * for the precision, and false/true combos for nullable and primary key. This runs only after
	 * the types are loaded.
	 */
	protected void initCellEditors() {
		Table table = fColumnTable.getTable();
		fColumnTable.setCellEditors(new CellEditor[] {new TextCellEditor(table),
				new EditableComboBoxCellEditor(this, table, fTypeNames),
				new TextCellEditor(table),
				new ComboBoxCellEditor(table, fFalseTrue),
				new ComboBoxCellEditor(table, fFalseTrue)});
	}

	/**
	 * Starts editing the cell under the mouse in the selected row. Each column's cell bounds are
	 * tested against the click point, and the first match is edited; for example, a click inside
	 * the third cell edits column index 2. Nothing happens when no row is selected.
	 */
	protected void handleDoubleClick(MouseEvent evt, TableViewer viewer) {
		Table t = (Table) evt.widget;
		int index = t.getSelectionIndex();
		if (index != -1) {
			int n = t.getColumnCount();

			for (int i = 0; i < n; i++) {
				if (t.getItem(index).getBounds(i).contains(evt.x, evt.y)) {
					viewer.editElement(viewer.getElementAt(index), i);
					break;
				}
			}
		}
	}

	/**
	 * Creates the button for the FK column editing.

	 * @param parent parent control
	 * @return root node of button set 
	 */
	protected Composite createFkColumnButtons(Composite parent) {
		// Add and Remove buttons for the selected constraint's columns. Both start disabled until
		// updateButtons enables them.
		Composite panel = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		panel.setLayout(layout);
		GridData grid = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		panel.setLayoutData(grid);

		fAddFkColumn = new Button(panel, SWT.PUSH);
		fAddFkColumn.setText(WizardMessages.getString("wizard_button_add"));
		grid = new GridData();
		grid.widthHint = convertHorizontalDLUsToPixels(61);
		fAddFkColumn.setLayoutData(grid);
		fAddFkColumn.setEnabled(false);
		fAddFkColumn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleAddFkColumnPressed();
			}
		});

		fRemoveFkColumn = new Button(panel, SWT.PUSH);
		fRemoveFkColumn.setText(WizardMessages.getString("wizard_button_remove"));
		grid = new GridData();
		grid.widthHint = convertHorizontalDLUsToPixels(61);
		fRemoveFkColumn.setLayoutData(grid);
		fRemoveFkColumn.setEnabled(false);
		fRemoveFkColumn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleRemoveFkColumnPressed();
			}
		});

		return panel;
	}
	
	/**
	 * Creates the button for the FK editing.

	 * @param parent parent control
	 * @return root node of button set 
	 */
	protected Composite createFkTableButtons(Composite parent) {
		// Add and Remove buttons for constraints. Both start disabled until updateButtons enables
		// them.
		Composite panel = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		panel.setLayout(layout);
		GridData grid = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		panel.setLayoutData(grid);
		
		fAddFk = new Button(panel, SWT.PUSH);
		fAddFk.setText(WizardMessages.getString("wizard_button_add"));
		grid = new GridData();
		grid.widthHint = convertHorizontalDLUsToPixels(61);
		fAddFk.setLayoutData(grid);
		fAddFk.setEnabled(false);
		fAddFk.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleAddFkPressed();
			}
		});
		
		fRemoveFk = new Button(panel, SWT.PUSH);
		fRemoveFk.setText(WizardMessages.getString("wizard_button_remove"));
		grid = new GridData();
		grid.widthHint = convertHorizontalDLUsToPixels(61);
		fRemoveFk.setLayoutData(grid);
		fRemoveFk.setEnabled(false);
		fRemoveFk.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleRemoveFkPressed();
			}
		});
		
		return panel;
	}

	protected Composite createColumnButtons(Composite parent) {
		// Add, Remove, Up and Down buttons for table columns, each 61 dialog units wide and
		// disabled at first.
		Composite panel = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		panel.setLayout(layout);
		GridData grid = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		panel.setLayoutData(grid);

		fAddColumn = new Button(panel, SWT.PUSH);
		fAddColumn.setText(WizardMessages.getString("wizard_button_add"));
		grid = new GridData();
		grid.widthHint = convertHorizontalDLUsToPixels(61);
		fAddColumn.setLayoutData(grid);
		fAddColumn.setEnabled(false);
		fAddColumn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleAddColumnPressed();
			}
		});
		
		fRemoveColumn = new Button(panel, SWT.PUSH);
		fRemoveColumn.setText(WizardMessages.getString("wizard_button_remove"));
		grid = new GridData();
		grid.widthHint = convertHorizontalDLUsToPixels(61);
		fRemoveColumn.setLayoutData(grid);
		fRemoveColumn.setEnabled(false);
		fRemoveColumn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleRemoveColumnPressed();
			}
		});

		fUpColumn = new Button(panel, SWT.PUSH);
		fUpColumn.setText(WizardMessages.getString("wizard_button_up"));
		grid = new GridData();
		grid.widthHint = convertHorizontalDLUsToPixels(61);
		fUpColumn.setLayoutData(grid);
		fUpColumn.setEnabled(false);
		fUpColumn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleColumnUpPressed();
			}
		});
		
		fDownColumn = new Button(panel, SWT.PUSH);
		fDownColumn.setText(WizardMessages.getString("wizard_button_down"));
		grid = new GridData();
		grid.widthHint = convertHorizontalDLUsToPixels(61);
		fDownColumn.setLayoutData(grid);
		fDownColumn.setEnabled(false);
		fDownColumn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleColumnDownPressed();
			}
		});

		return panel;
	}
	
	/**
	 * Checks if all necessary data was entered.
	 * 
	 * @return <code>true</code> if all data is entered, otherwise
	 * 		   <code>false</code>
	 */
	protected boolean checkForCompleteness() {
		// The superclass check runs first, and updateButtons runs before any early return, so
		// button states stay current even while the page is invalid. Each later check stops at its
		// first failure and shows that failure's message.
		boolean preComplete = super.checkForCompleteness();
		updateButtons();
		if (!preComplete) {
			return false;
		}
		IDatabase database = getNewWizard()
				.getSelectedDatabase();
		// test if schema exists
		String schemaName = txtSchema.getText();
		// An empty schema field skips the existence test. A DataException during the lookup is
		// shown and then reported as a missing schema, because schema stays null.
		if (schemaName.length() > 0) {
			String catalogName = getCatalogName();
			ISchema schema = null;
			try {
				schema = database.getSchema(catalogName, schemaName);
			} catch (DataException e) {
				DbEditPlugin.handleError(getShell(), 
						WizardMessages.getString("error_occurred"), e);
			}

			if (schema == null) {
				setErrorMessage(WizardMessages
						.getString("wizard_schema_not_exist"));
				return false;
			}
		}
		// test if table name was entered
		String tableName = txtTable.getText();
		if (tableName.trim().length() == 0) {
			setErrorMessage(WizardMessages
					.getString("wizard_table_name_empty"));
			return false;
		} 
		
		// gather all tables
		ITable[] tables = null;
		try {
			// If listing the tables fails, the error is only logged and the collision test runs
			// against an empty list, so it passes.
			tables = database.getTables(getCatalogName(), getSchemaName());
		} catch (DataException e) {
			DbEditPlugin.logError(WizardMessages
					.getString("NewTableWizardPage.table_error_msg1"), e);
			tables = new ITable[0];
		}
		// names are compared case sensitive only if the database stores identifiers in mixed case
		boolean quotedIdentifiers = fQuoteIdentifiers.getSelection();
		// The quote check box decides which store method applies. With a case-insensitive
		// comparison, a new table "orders" collides with an existing "ORDERS"; with a
		// case-sensitive one, it does not.
		boolean mixed = (quotedIdentifiers
				? database.getQuotedIdentifierStoreMethod()
				: database.getUnquotedIdentifierStoreMethod())
				== 3;
		// test if table exists
		for (int i = 0; i < tables.length; i++) {
			String name = tables[i].getName();
			if ((mixed && name.equals(tableName)) || 
				(!mixed && name.equalsIgnoreCase(tableName))) {
				setErrorMessage(WizardMessages
						.getString("wizard_table_exist"));
				return false;
			}
		}

		// testing whether columns were defined
		if (fCreateQuery.getColumnDescriptors().length == 0) {
			setErrorMessage(WizardMessages
					.getString("wizard_no_columns"));
			return false;
		}

		Constraint[] constraints = fCreateQuery.getConstraints();
		// Each constraint needs at least one column. A foreign key also needs a reference and as
		// many columns as it has referenced columns; for example, a key on (a, b) that references
		// a one-column primary key fails the count test.
		if (constraints.length > 0) {
			for (int i = 0; i < constraints.length; i++) {
				Constraint constraint = constraints[i];
				ColumnDescriptor[] descriptors = constraint
						.getColumnDescriptors();
				if (descriptors.length == 0) {
					setErrorMessage(WizardMessages
							.getFormattedString(
									"NewTableWizardPage.no_columns_yet", //$NON-NLS-1$
									new Object[] { constraint.getName() }));
					return false;
				}
				// foreign key constraint
				if (constraint.getType() == Constraint.FOREIGN_KEY) {
					ColumnDescriptor[] refDescriptors = constraint
							.getReferenceDescriptors();
					if (refDescriptors.length == 0) {
						setErrorMessage(WizardMessages
								.getFormattedString(
										"NewTableWizardPage.no_reference_yet", //$NON-NLS-1$
										new Object[] { constraint.getName() }));
						return false;
					}
					if (descriptors.length != refDescriptors.length) {
						setErrorMessage(WizardMessages
								.getFormattedString(
										"NewTableWizardPage.pk_number_invalid", //$NON-NLS-1$
										new Object[] { constraint.getName() }));
						return false;
					}
				}
				// Compares every pair of different positions, so any name that appears twice in
				// one constraint fails the page.
				for (int j = 0; j < descriptors.length; j++) {
					for (int k = 0; k < descriptors.length; k++) {
						if (k != j
								&& descriptors[j].getName().equals(
										descriptors[k].getName())) {
							setErrorMessage(WizardMessages
									.getFormattedString(
											"NewTableWizardPage.no_distinct_columns", //$NON-NLS-1$
											new Object[] { constraint.getName() }));
							return false;
						}
					}
				}
			}
		}

		// all passed
		setPageComplete(true);
		// Only a run that reaches this point marks the page complete and clears both message
		// lines.
		setErrorMessage(null);
		setMessage(null);
		return true;
	}
	
	/**
	 * Derives each button's enabled state from the current selections and the column count. Up is
	 * off when the first selected column is already the top row, and Down is off when the last
	 * selected one is the bottom row. Adding constraints needs at least one column, and adding
	 * constraint columns also needs a selected constraint.
	 */
	private void updateButtons() {
		IStructuredSelection colSelection = (IStructuredSelection) fColumnTable
				.getSelection();
		IStructuredSelection fkSelection = (IStructuredSelection) fFkTable
				.getSelection();
		IStructuredSelection fkColSelection = (IStructuredSelection) fFkColumnsTable
				.getSelection();
		boolean colSelectionEmpty = colSelection.isEmpty();
		boolean fkSelectionEmpty = fkSelection.isEmpty();
		boolean fkColSelectionEmpty = fkColSelection.isEmpty();
		boolean colsAvailable = fCreateQuery.getColumnDescriptors().length > 0;
		Object[] columns = colSelection.toArray();

		fAddColumn.setEnabled(getNewWizard().getSelectedDatabase() != null);
		fRemoveColumn.setEnabled(!colSelectionEmpty);
		// columns[0] and the last entry are read only when the selection is not empty, which the
		// && ahead of them guarantees.
		fUpColumn.setEnabled(!colSelectionEmpty
				&& !columns[0].equals(fColumnTable.getElementAt(0)));
		fDownColumn.setEnabled(!colSelectionEmpty
				&& !columns[columns.length - 1].equals(fColumnTable
						.getElementAt(fColumnTable.getTable().getItemCount() - 1)));
		fAddFk.setEnabled(colsAvailable);
		fRemoveFk.setEnabled(!fkSelectionEmpty);
		fAddFkColumn.setEnabled(!fkSelectionEmpty && colsAvailable);
		fRemoveFkColumn.setEnabled(!fkColSelectionEmpty);
	}

	/**
	 * @return current schema name
	 */
	public String getSchemaName() {
		return txtSchema.getText();
	}

	/**
	 * @return current table name
	 */
	public String getTableName() {
		return txtTable.getText();
	}

	/**
	 * Returns the current create query.
	 * 
	 * @return the current create query
	 */
	public CreateTableQuery getCreateQuery() {
		// Finalizes and returns the shared query in place. It copies the current catalog, schema
		// and table names in, and gathers the primary key flags into one constraint that goes
		// after the existing ones. It also stores the quoting choice in both the query and the
		// preference store. For example, table ORDERS with id and code flagged gets a constraint
		// PK_ORDERS over (id, code).
		fCreateQuery.setCatalogName(getCatalogName());
		fCreateQuery.setSchemaName(getSchemaName());
		fCreateQuery.setTableName(getTableName());
		// creating primary key as extra object
		ColumnDescriptor[] descriptors = fCreateQuery.getColumnDescriptors();
		Constraint pkConstraint = null;
		for (int i = 0; i < descriptors.length; i++) {
			if (descriptors[i].isPrimaryKey()) {
				if (pkConstraint == null) {
					// All columns flagged as primary key are gathered into a single constraint of
					// type PRIMARY_KEY, in column order. When no column is flagged, no primary key
					// constraint is added.
					pkConstraint = new Constraint("PK_" //$NON-NLS-1$
							+ fCreateQuery.getTableName(), Constraint.PRIMARY_KEY, Constraint.NO_ACTION, Constraint.NO_ACTION);
				}
				pkConstraint.addColumnDescriptor(descriptors[i]);
			}
		}
		
		if (pkConstraint != null) {
			fCreateQuery.addConstraint(pkConstraint);
		}
		
		boolean useQuotedIdentifiers = fQuoteIdentifiers.getSelection();
		DbEditPlugin.getDefault().getPreferenceStore().setValue(PREF_USE_QUOTED_IDENTIFIERS, 
				useQuotedIdentifiers);
		fCreateQuery.setUseQuotedIdentifiers(useQuotedIdentifiers);
		
		return fCreateQuery;
	}

	/**
	 * Fills the schema field from the element's ISchema adapter, then hands the same element and
	 * control to the superclass.
	 */
	public void init(Object element, Control control) {
		if (element instanceof IDbElement) {
			IDbElement dbElement = (IDbElement) element;
			Object adapter = dbElement.getAdapter(ISchema.class);
			if (adapter != null) {
				txtSchema.setText(((ISchema) adapter).getName());
			}
		}
		super.init(element, control);
	}

	/**
	 * Returns all available data types of the specified database.
	 * 
	 * @param database database
	 * @return all available data types of the specified database
	 * @throws DataException
	 */
	private IType[] getTypes(IDatabase database) throws DataException {
		// testing and opening
		if (DbEditPlugin.confirmOpenConnection(database,
				super.getShell(), false) == 1) {
			// When confirmOpenConnection returns 1, no types are read. The empty array makes
			// handleAddColumnPressed show its error.
			return new IType[0];
		}
		return database.getTypes();
	}
	
	/**
	 * Builds "catalog.schema.table" and leaves out null parts. For example, schema "app" with no
	 * catalog and table "orders" gives "app.orders".
	 */
	private String getReferenceLabel(ColumnDescriptor descriptor) {
		StringBuffer sb = new StringBuffer();
		if (descriptor.getCatalogName() != null) {
			sb.append(descriptor.getCatalogName());
			sb.append('.');
		}
		if (descriptor.getSchemaName() != null) {
			sb.append(descriptor.getSchemaName());
			sb.append('.');
		}
		sb.append(descriptor.getTableName());
		return sb.toString();
	}

	/**
	 * Content provider for the tables used on this page
	 */
	private class ContentProvider implements IStructuredContentProvider {
		
		/**
		 * Selects which list getElements returns: the query's columns, the query's constraints, or
		 * one constraint's columns.
		 */
		public static final int TYPE_COLUMNS = 1;
		public static final int TYPE_CONSTRAINTS = 2;
		public static final int TYPE_CONSTRAINT_COLUMNS = 3;
		private Object fInput;
		private int fType;
		
		/**
		 * Creates content provider for the specified type. 
		 */
		public ContentProvider(int type) {
			fType = type;
		}

		/**
		 * @see IStructuredContentProvider#getElements(Object)
		 */
		public Object[] getElements(Object inputElement) {
			// getElements ignores its argument and reads the input stored by inputChanged. With no
			// stored input it returns an empty list.
			if (fInput == null) {
				return new Object[0];
			}				
			switch (fType) {
				case TYPE_COLUMNS:
					return ((CreateTableQuery) fInput).getColumnDescriptors();
				case TYPE_CONSTRAINTS:
					return ((CreateTableQuery) fInput).getConstraints();
				case TYPE_CONSTRAINT_COLUMNS:
					return ((Constraint) fInput).getColumnDescriptors();
			}
			
			return new Object[0];
		}

		/**
		 * @see IContentProvider#dispose()
		 */
		public void dispose() {
		}

		/**
		 * @see IContentProvider#inputChanged(Viewer, Object, Object)
		 */
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// Only queries and constraints replace the stored input. Any other value leaves the
			// previous input in place.
			if (newInput instanceof CreateTableQuery
					|| newInput instanceof Constraint) {
				fInput = newInput;
			}
		}
	}
	
	/**
	 * <code>TableLabelProvider</code> provides texts for the elements of the 
	 * column list. 
	 */
	private static class ColumnLabelProvider extends LabelProvider implements ITableLabelProvider {

		/**
		 * Column texts by index: the name, the type name, the length as a number, then "true" or
		 * "false" for nullable and primary key. Other elements or indexes fall back to the plain
		 * label text.
		 */
		final NewTableWizardPage page;
		
		ColumnLabelProvider(NewTableWizardPage page) {
			this.page = page;
		}
		
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof ColumnDescriptor) {
				ColumnDescriptor descriptor = (ColumnDescriptor) element;
				switch (columnIndex) {
					case 0 :
						return descriptor.getName();
					case 1 :
						return descriptor.getTypeString();
					case 2 :
						return Integer.toString(descriptor.getTypeLength());
					case 3 :
						return String.valueOf(descriptor.isNullable());
					case 4 :
						return String.valueOf(descriptor.isPrimaryKey());
				}
			}
			return super.getText(element);
		}
	}
	
	/**
	 * Shows only the descriptor's name. The cast assumes every element is a ColumnDescriptor.
	 */
	private static class FkColumnLabelProvider extends LabelProvider implements ITableLabelProvider {
		
		final NewTableWizardPage page;
		
		FkColumnLabelProvider(NewTableWizardPage page) {
			this.page = page;
		}
		
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}
		public String getColumnText(Object element, int columnIndex) {
			return ((ColumnDescriptor) element).getName();
		}
	}		
	
	/**
	 * CellModifier converts to and from the <code>Integer</code> and
	 * <code>String</code> types when entering data or changing table items.
	 * 
	 */
	private class CellModifier implements ICellModifier {

		/**
		 * One class serves all three viewers. The property prefix chooses the model and the digits
		 * after it choose the column; for example, "fk2" means constraint column 2, on delete.
		 * Every cell reports itself editable.
		 */
		CellModifier() {
		}

		/**
		 * @see ICellModifier#canModify(Object, String)
		 */
		public boolean canModify(Object element, String property) {
			return true;
		}

		/**
		 * @see ICellModifier#getValue(Object, String)
		 */
		public Object getValue(Object element, String property) {
			// substring(2) strips the two-letter prefix, so "cc3" gives index 3.
			int index = Integer.parseInt(property.substring(2));
			if (property.startsWith("cc")) {
				return getColumnValue((ColumnDescriptor) element, index);
			}
			if (property.startsWith("fk")) {
				return getFkValue((Constraint) element, index);
			}
			if (property.startsWith("fc")) {
				return getFkColumnValue((ColumnDescriptor) element);
			}
			return null;
		}

		/**
		 * Values come in the form each editor expects: strings for text editors and Integer
		 * indexes for combos. For the type, the index of the first entry with the descriptor's
		 * code is returned, or 0 when none matches.
		 */
		protected Object getColumnValue(ColumnDescriptor descriptor, int columnIndex) {
			switch (columnIndex) {
			case 0:
				return descriptor.getName();
			case 1:
				int type = descriptor.getType();
				for (int i = 0; i < fDataTypes.length; i++) {
					if (fDataTypes[i] == type) {
						return new Integer(i);
					}
				}
				return new Integer(0);
			case 2:
				return Integer.toString(descriptor.getTypeLength());
			case 3:
				return new Integer(descriptor.isNullable() ? 1 : 0);
			case 4:
				return new Integer(descriptor.isPrimaryKey() ? 1 : 0);
			default:
				return null;
			}
		}
		
		/**
		 * The reference text comes from the first reference descriptor and is empty when there is
		 * none. Action values are shifted down by one to become combo indexes.
		 */
		protected Object getFkValue(Constraint constraint, int columnIndex) {
			ColumnDescriptor[] refDescriptors = constraint
					.getReferenceDescriptors();
			switch (columnIndex) {
				case 0 :
					return constraint.getName();
				case 1 :
					return 
					refDescriptors.length > 0 ?
							getReferenceLabel(refDescriptors[0]) : ""; //$NON-NLS-1$
				case 2 :
					return new Integer(
							constraint.getOnDeleteAction() - 1);
				case 3 :
					return new Integer(
							constraint.getOnUpdateAction() - 1);
			}
			return null;
		}
		
		/**
		 * Returns the position of the table column with the same name, or -1 when no table column
		 * has that name any more.
		 */
		protected Object getFkColumnValue(ColumnDescriptor descriptor) {
			ColumnDescriptor[] descriptors = fCreateQuery.getColumnDescriptors();
			for (int i = 0; i < descriptors.length; i++) {
				if (descriptor.getName().equals(descriptors[i].getName())) {
					return new Integer(i);
				}
			}
			return new Integer(-1);
		}

		/**
		 * @see ICellModifier#modify(Object, String, Object)
		 */
		public void modify(Object element, String property, Object value) {
			// The element arrives as the TableItem rather than the model object, so the model is
			// fetched with getData, and anything else is ignored. Every change ends with
			// revalidation.
			if (!(element instanceof TableItem)) {
				return;
			}

			TableItem item = (TableItem) element;
			int index = Integer.parseInt(property.substring(2));
			if (property.startsWith("cc")) {
				modifyColumn((ColumnDescriptor) item.getData(), value, index);
			}
			else if (property.startsWith("fk")) {
				modifyFk((Constraint) item.getData(), value, index);
			}
			else if (property.startsWith("fc")) {
				modifyFkColumn((ColumnDescriptor) item.getData(), value);
			}
			checkForCompleteness();
		}
		
		/**
		 * Applies an edited value to a column. For the type, an Integer index sets both the code
		 * and the name, while text from the editable combo changes only the name and keeps the
		 * previous code. A precision that is not a number leaves the length unchanged.
		 */
		protected void modifyColumn(ColumnDescriptor descriptor, Object value, int columnIndex) {
			switch (columnIndex) {
			case 0:
				descriptor.setName((String)value);
				break;
			case 1:
				if (value instanceof Integer) {
					int index = ((Integer) value).intValue();
					if (index >= 0 && index < fDataTypes.length) {
						descriptor.setType(fDataTypes[index]);
						descriptor.setTypeString(fTypeNames[index]);
					}
				} else {
					descriptor.setTypeString(String.valueOf(value));
				}
				break;
			case 2:
				try {
					descriptor.setTypeLength(Integer.parseInt((String)value));
				}
				catch (NumberFormatException e) {
					// do not modify length type if a wrong value was entered
				}				
				break;
			case 3:
				descriptor.setNullable(((Integer)value).intValue() == 1);
				break;
			case 4:
				descriptor.setPrimaryKey(((Integer)value).intValue() == 1);
				break;
			}
			fColumnTable.refresh();
		}
		
		/**
		 * Applies an edited value to a constraint. The reference cell accepts only an IAdaptable
		 * that adapts to ITable, so the empty string returned when no table is chosen is dropped
		 * and the reference stays. Combo indexes become action values by adding one.
		 */
		protected void modifyFk(Constraint constraint, Object value, int columnIndex) {
			switch (columnIndex) {
				case 0:
					constraint.setName(String.valueOf(value));
					break;
				case 1:
					if (!(value instanceof IAdaptable)) {
						return;
					}
					IAdaptable adaptable = (IAdaptable) value;
					Object object = adaptable.getAdapter(ITable.class);
					if (object instanceof ITable) {
						modifyReferenceConstraint(constraint, (ITable) object);
					}
					break;
				case 2:
					constraint.setOnDeleteAction(((Integer) value).intValue() + 1);
					break;
				case 3:
					constraint.setOnUpdateAction(((Integer) value).intValue() + 1);
					break;
			}
			fFkTable.refresh();
		}
		
		/**
		 * Replaces the constraint's reference columns with the primary key columns of the chosen
		 * table, in key order, each tagged with that table's catalog, schema and name. Old
		 * references are removed from the end. A table without a primary key leaves the constraint
		 * unchanged.
		 */
		protected void modifyReferenceConstraint(Constraint constraint, ITable table) {
			try {
				IIndex primary = table.getPrimaryKey();
				
				// only tables with a primary key can be referenced
				if (primary != null) {
					// cleaning up
				    ColumnDescriptor[] refDescriptors = constraint
							.getReferenceDescriptors();
				    for (int i = refDescriptors.length - 1; i >=0 ; i--) {
						constraint.removeReferenceDescriptor(refDescriptors[i]);
				    }
				    // adding columns of the primary key of the referenced table
					IIndexColumn[] columns = primary.getColumns();
					for (int i = 0; i < columns.length; i++) {
						IIndexColumn column = columns[i];
						constraint.addReferenceDescriptor(
							new ColumnDescriptor(
									column.getName(), 
									table.getCatalogName(),
									table.getSchemaName(),
									table.getName()));
					}
					return;
				} 
			} catch (DataException e) {
				DbEditPlugin.handleError(getShell(), 
						WizardMessages
							.getString("NewTableWizardPage.pk_error_msg"), e);
			}
		}
		
		/**
		 * Renames the constraint column to the table column at the chosen combo index. An index
		 * out of range, such as -1 for no choice, changes nothing.
		 */
		protected void modifyFkColumn(ColumnDescriptor descriptor, Object value) {
			int index = ((Integer) value).intValue();
			ColumnDescriptor[] descriptors = fCreateQuery
					.getColumnDescriptors();
			if (index >= 0 && index < descriptors.length) {
				descriptor.setName(descriptors[index].getName());
			}
			fFkColumnsTable.refresh();
		}
	}
	
	/**
	 * Constraint texts by index: the name, the first reference's catalog.schema.table, and the on
	 * delete and on update actions as words.
	 */
	private static class FkLabelProvider extends LabelProvider implements ITableLabelProvider {

		final NewTableWizardPage page;
		
		FkLabelProvider(NewTableWizardPage page) {
			this.page = page;
		}
		
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			Constraint constraint = (Constraint) element;
			switch (columnIndex) {
				case 0:
					return ((Constraint) element).getName();
				case 1:
					ColumnDescriptor[] desc = constraint.getReferenceDescriptors();
					return 
						desc.length > 0 ? page.getReferenceLabel(desc[0]) : ""; //$NON-NLS-1$
				case 2:
					return translateRefAction(constraint.getOnDeleteAction());
				case 3:
					return translateRefAction(constraint.getOnUpdateAction());
				default:
					return super.getText(element);
			}
		}
		
		/**
		 * Action values 1 to 4 map to fRefAction[0] to fRefAction[3]. Any value outside that range
		 * shows as empty text.
		 */
		private String translateRefAction(int action) {
			return action > 0 && action <= page.fRefAction.length
					? page.fRefAction[action - 1]
					: ""; //$NON-NLS-1$
		}
	}
	
	/**
	 * Cell editor for the referenced table: its button opens a selection dialog over the wizard's
	 * database, and the chosen element becomes the value passed to modifyFk.
	 */
	static class ReferenceCellEditor extends DialogCellEditor {

		final NewTableWizardPage page;
		
		ReferenceCellEditor(NewTableWizardPage page, Composite parent) {
			super(parent);
			this.page = page;
			// getting dialog button and adding focus listener
			Control control = getControl();
			// Closes the editor when focus leaves the button, so it does not stay active after the
			// user clicks elsewhere without opening the dialog.
			if (control instanceof Composite) {
				((Composite) control).getChildren()[1]
						.addFocusListener(
							new FocusAdapter() {

								public void focusLost(FocusEvent e) {
									deactivate();
								}
						});
			}
		}

		/**
		 * The dialog starts with the currently referenced table preselected. The first result is
		 * returned, or an empty string when nothing was chosen, and modifyFk ignores that empty
		 * string.
		 */
		protected Object openDialogBox(Control cellEditorWindow) {
			DbElementSelectionDialog dialog = new DbElementSelectionDialog(
					cellEditorWindow.getShell(),
					WizardMessages.getString(
							"NewTableWizardPage.select_pk_title"), //$NON-NLS-1$
					page.getNewWizard().getSelectedDatabase(),
					false,
					960, 
					WizardMessages.getString(
							"NewTableWizardPage.select_pk_msg")); //$NON-NLS-1$
			dialog.setColumnFilter(1);

			dialog.setInitialSelections(getReferenceTable());
			dialog.open();
			Object[] objects = dialog.getResult();
			return 
				objects != null && objects.length > 0 ?
						objects[0] : ""; //$NON-NLS-1$
		}

		/**
		 * Looks up the table named by the first reference descriptor of the constraint selected in
		 * the foreign key table. It returns an empty array for a constraint that is not a foreign
		 * key, for one with no reference yet, or when the lookup fails, which is only logged.
		 */
		private ITable[] getReferenceTable() {
			Constraint constraint = page.fCreateQuery
					.getConstraints()[page.fFkTable
					.getTable().getSelectionIndex()];
			// foreign key constraint
			if (constraint.getType() == Constraint.FOREIGN_KEY) {
				ColumnDescriptor[] descriptors = constraint
						.getReferenceDescriptors();
				if (descriptors.length != 0) {
					ColumnDescriptor descriptor = descriptors[0];
					try {
						ITable table = page.getNewWizard()
								.getSelectedDatabase().getTable(
										descriptor.getCatalogName(),
										descriptor.getSchemaName(),
										descriptor.getTableName());
						return new ITable[] { table };
					} catch (DataException e) {
						DbEditPlugin.logError(WizardMessages
								.getString("NewTableWizardPage.table_error_msg"), e); //$NON-NLS-1$
						return new ITable[0];
					}
				}
			}
			return new ITable[0];
		}
	}
	
	/**
	 * Combo whose items are rebuilt from the current table column names each time editing starts.
	 * Renamed, added or removed columns therefore show up without a new editor.
	 */
	private static class DynamicComboCellEditor extends ComboBoxCellEditor {
		
		final NewTableWizardPage page;
		
		/**
		 * @param page
		 * @param parent
		 */
		public DynamicComboCellEditor(NewTableWizardPage page, Composite parent) {
			super(parent, new String[0]);
			this.page = page;
		}

		/**
		 * @see CellEditor#activate()
		 */
		public void activate() {
			ColumnDescriptor[] descriptors = page.fCreateQuery.getColumnDescriptors();

			// keeping currently selected column
			CCombo combo = (CCombo)getControl();
			// The index selected before the rebuild is selected again afterwards, so the combo
			// keeps its position.
			int index = combo.getSelectionIndex();
			
			// initializing items
			combo.removeAll();
			for (int i = 0; i < descriptors.length; i++) {
				combo.add(descriptors[i].getName());
			}
			combo.select(index);
		}
	}

	/**
	 * Type combo that also accepts free text. It returns the item index when an item is picked.
	 * When the index is -1, it returns the typed text, which modifyColumn stores as the type name.
	 */
	private static class EditableComboBoxCellEditor extends ComboBoxCellEditor {

		final NewTableWizardPage page;
		
		/**
		 * @param page
		 * @param parent
		 * @param items
		 */
		protected EditableComboBoxCellEditor(NewTableWizardPage page, Composite parent, String[] items) {
			super(parent, items);
			this.page = page;
		}

		/**
		 * @see CellEditor#doGetValue()
		 */
		protected Object doGetValue() {
			Object value = super.doGetValue();

			return ((Integer) value).intValue() != -1
					? value
					: ((CCombo) getControl()).getText(); // when a custom type was entered
		}
	}
}
