/*
 * Shows and edits, for a table import, the mapping from each source data type to a type of the
 * target database. setOptions must run before the page is shown. It takes the import options,
 * loads a type map from the import source when the options hold none, fetches the target type
 * names and gives the viewer its input and its cell editors. Each row is one TypeMap entry: the
 * chosen target type, a type parameter and the origin type. The Refresh, Export and Import buttons
 * all go through handleEvent. fTypes caches the target type names and is cleared by setOptions.
 */
package dbedit.ui.wizard;

import dbedit.core.DataException;
import dbedit.core.IContainer;
import dbedit.core.IDatabase;
import dbedit.core.IType;
import dbedit.internal.core.CoreUtilities;
import dbedit.ui.DbEditPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.dialogs.FileSystemElement;

/**
 * The page registers itself as the selection listener of its three buttons, so a single
 * handleEvent dispatches every button press.
 */
public class TableImportWizardPage2 extends WizardPage 
implements Listener {

	/* 
	 *****************************************
	 * FIELDS
	 *
	 */

	/* Import options. */
	private ImportOptions fOptions;

	/* List of target DBMS types. */
	private String[] fTypes;
	
	/* List of type parameters. */
	private String[] fParameters;
	
	/* Table viewer. */
	private TableViewer fViewer;
	
	/* Buttons. */
	private Button btnRefresh;
	private Button btnExport;
	private Button btnImport;
	
	/* Preferred button width. */
	private int maxButtonWidth;
	
	
	
	/*	
	 *****************************************
	 * INNER CLASSES
	 *
	 */

	/* Content provider. */
	private class ContentProvider implements IStructuredContentProvider {
		/* Input object. */
		private TypeMap fInput;
		
		/**
		 * Returns the live entries list of the TypeMap input, so edits made through CellModifier
		 * and sorting by sortInput show up on the next viewer refresh.
		 */
		public Object[] getElements(Object inputElement) {
			return fInput.entries.toArray();
		}
		
		public void dispose() {}
		
		public void inputChanged(Viewer viewer, Object oldInput, 
			Object newInput) {
				// An input that is not a TypeMap is ignored, and the previous input is kept.
				if (newInput instanceof TypeMap)
					fInput = (TypeMap)newInput;
			}
	}
	

	/* Label provider. */
	private static class TypeLabelProvider extends LabelProvider
	implements ITableLabelProvider {

		/* The enclosing wizard page. */
		final TableImportWizardPage2 page;
		
		TypeLabelProvider(TableImportWizardPage2 page) {
			this.page = page;
		}

		public Image getColumnImage(Object element, int columnIndex) {
			// Shows the warning icon in the mapping column when the entry's displayed type is
			// missing from the target types. indexOf may call getTargetTypes, which queries the
			// database on first use.
			return (
				(element instanceof TypeMap.MapEntry)
				&& (columnIndex == 0)
				&& (page.indexOf((TypeMap.MapEntry)element) == -1)
				?
				PlatformUI.getWorkbench().getSharedImages().getImage(
					"IMG_OBJS_WARN_TSK")
				:
				null
			);
		}

		public String getColumnText(Object element, int columnIndex) {
			TypeMap.MapEntry entry = (TypeMap.MapEntry)element;
			switch (columnIndex) {
				case 0 :
					// A user-chosen custom type takes precedence over the default mapping. The
					// same rule is used by sortInput and indexOf.
					return (entry.custom != null ? entry.custom : entry.mapping);
				case 1 :
					return (entry.param != null ? entry.param: "");
				case 2 :
					// The origin column turns the entry's numeric dataType into text through
					// CoreUtilities.
					return CoreUtilities.getTypeString(entry.dataType);
			}
			return "";
		}
	}

	
	private class CellModifier implements ICellModifier {
		public boolean canModify(Object element, String property) {
			// Column properties are the strings "0" and "1" set in createControl. Only the mapping
			// and parameter columns (0 and 1) are editable.
			final int prop = Integer.parseInt(property);
			if (prop > 1)
				return false;
			return true;
		}
		
		/*
		 * Returns an object representing the value for the given property
		 * to use in the cell editor for modifying the property.
		 * Note that the object must be either a Integer for the combo box
		 * or a String for the text cell editor.
		 */
		public Object getValue(Object element, String property) {
			final TypeMap.MapEntry entry = (TypeMap.MapEntry)element;
			switch (Integer.parseInt(property)) {
			case 0: {
				// The combo editor works with indexes into fTypes. An entry whose type is not a
				// target type yields -1.
				final int index = indexOf((TypeMap.MapEntry)element);
				return new Integer(index);
			}
			case 1:
				return entry.param != null ? entry.param : "";
			}
			return null;
		}
	
		/*
		 * Modifies the element or sets its actual value.
		 * An Integer value comes from the combo box, anything else from
		 * the text cell editor.
		 */		
		public void modify(Object element, String property, Object value) {
			// JFace passes the TableItem here rather than the model element, so the entry is read
			// from the item's data.
			final TableItem item = (TableItem)element;
			final TypeMap.MapEntry entry = (TypeMap.MapEntry)item.getData();
			if (value instanceof Integer) {
				String mapping = null;
				final int index = ((Integer)value).intValue();
				// The combo returns -1 when the user typed text that matches no list item. In that
				// case the typed text is read straight from the CCombo control.
				if (index < 0 || index >= fTypes.length)
					mapping = ((CCombo)fViewer.getCellEditors()[0].getControl()).getText();
				else
					mapping = fTypes[index];
				// Example: with fTypes {"CHAR","INTEGER"} and index 1, mapping is "INTEGER". If
				// that equals entry.mapping, custom is reset to null, so the row falls back to its
				// default mapping.
				entry.custom = mapping.equals(entry.mapping) ? null : mapping;
			}
			else {
				final String param = String.valueOf(value);
				// The null check comes first because String.valueOf(null) gives "null". An empty
				// or null parameter is stored as null, which getColumnText shows as "".
				entry.param = (value != null && param.length() != 0) ? param : null;
			}
			fViewer.refresh();
		}
	}

	
	
	/*
	 *****************************************
	 * METHODS
	 *
	 */

	/* Creates the type mapping wizard page. */
	public TableImportWizardPage2(String pageName) {
		super(pageName);
	}
	
	
	/* Creates the wizard page. */
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);

		// This starts at the standard button width and is widened by createButton for long labels.
		maxButtonWidth = convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
		/* Create the panel. */
		final Composite control = new Composite(parent, SWT.NULL);
	
		PlatformUI.getWorkbench().getHelpSystem().setHelp(control, "dbedit.ui.import_tables_mapping");

		setTitle(WizardMessages.getString("TableImportWizardPage2.title")); 
		
		// Two columns: the table on the left and a column of buttons on the right.
		final GridLayout layout = new GridLayout(2, false);
		control.setLayout(layout);

		/* Create the table. */
		fViewer = new TableViewer(control, SWT.FULL_SELECTION | SWT.BORDER);
		final Table table = fViewer.getTable();
		/* Layout. */		
		final GridData data = new GridData(GridData.FILL_HORIZONTAL+GridData.FILL_VERTICAL);
		data.widthHint = convertWidthInCharsToPixels(70);
		data.heightHint = convertHeightInCharsToPixels(10);
		table.setLayoutData(data);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		/* Create columns. */
		final TableColumn c1 = new TableColumn(table, SWT.LEFT);
		final TableColumn c2 = new TableColumn(table, SWT.LEFT);
		final TableColumn c3 = new TableColumn(table, SWT.LEFT);
		c1.setText(WizardMessages.getString("TableImportWizardPage2.mapping_label")); 
		c2.setText(WizardMessages.getString("TableImportWizardPage2.parameter_label")); 
		c3.setText(WizardMessages.getString("TableImportWizardPage2.origin_label")); 
		final TableLayout tableLayout = new TableLayout();
		tableLayout.addColumnData(new ColumnWeightData(50));
		tableLayout.addColumnData(new ColumnWeightData(25));
		tableLayout.addColumnData(new ColumnWeightData(25));
		table.setLayout(tableLayout);
		
		fViewer.setContentProvider(new ContentProvider());
		fViewer.setLabelProvider(new TypeLabelProvider(this));
		
		/* Create the edit support. */
		fViewer.setCellModifier(new CellModifier());
		// Only two properties are defined, so the origin column has no cell editor binding.
		fViewer.setColumnProperties(new String[] { "0", "1" });

		/* Create buttons. */
		final Composite buttons = new Composite(control, SWT.NULL);
		buttons.setLayout(new GridLayout());
		buttons.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		btnRefresh = createButton(buttons,
			WizardMessages.getString("TableImportWizardPage2.refresh_txt"));
		btnExport = createButton(buttons,
			WizardMessages.getString("TableImportWizardPage2.export_txt"));
		btnImport = createButton(buttons,
			WizardMessages.getString("TableImportWizardPage2.import_txt"));
		// Set all buttons to the same width.
		((GridData)btnRefresh.getLayoutData()).widthHint = maxButtonWidth;
		((GridData)btnExport.getLayoutData()).widthHint = maxButtonWidth;
		((GridData)btnImport.getLayoutData()).widthHint = maxButtonWidth;

		Dialog.applyDialogFont(control);
		setControl(control);
	}
	
	
	/* Convenience function for creating buttons. */
	protected Button createButton(Composite parent, String label) {
		final Button btn = new Button(parent, SWT.PUSH);
		btn.setText(label);
		final GridData grid = new GridData();
		final int heightHint = convertVerticalDLUsToPixels(IDialogConstants.BUTTON_HEIGHT);
		// The width is the label length plus 2 characters. For example, "Refresh" (7 chars) asks
		// for 9 characters' width, and this replaces maxButtonWidth only if it is wider.
		final int widthHint  = convertWidthInCharsToPixels(label.length()+2);
		if (widthHint > maxButtonWidth)
			maxButtonWidth = widthHint;
		grid.heightHint = heightHint;
		btn.setLayoutData(grid);
		btn.addListener(SWT.Selection, this);
		return btn;
	}
	
	
	/* Handles pushbuttons. */
	public void handleEvent(Event evt) {
		if (evt.widget == btnRefresh) {
			refreshTypeMap();
			// refreshTypeMap may load a different list, so the viewer is redrawn here.
			// importTypeMap refreshes the viewer itself.
			fViewer.refresh();
		}
		else
		if (evt.widget == btnExport) {
			exportTypeMap();
		}
		else
		if (evt.widget == btnImport)
			importTypeMap();
	}

	
	/* Exports the current type map to a file. */
	private void exportTypeMap() {
		final FileDialog dialog = new FileDialog(
			getShell(), SWT.SAVE);
		final String path = dialog.open();
		if (path == null)
			return;
		final File file = new File(path);
		// An existing file is overwritten only after the user confirms.
		if (file.exists()) {
			if (!MessageDialog.openConfirm(getShell(), WizardMessages.getString("TableImportWizardPage2.confirm_title"),
				WizardMessages.getFormattedString("TableImportWizardPage2.overwrite_msg", new Object[] { file })))
				return;
		}
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(new FileWriter(file));
			// Any failure, including one while writing, is reported through handleError. The
			// writer is closed in the finally block in every case.
			fOptions.typeMap.save(writer);
		}
		catch (Exception e) {
			DbEditPlugin.handleError(getShell(), WizardMessages.getString("TableImportWizardPage2.export_error_msg"), e);
		}
		finally {
			if (writer != null)
				writer.close();
		}
	}

	
	/* Imports a type map from a file. */
	private void importTypeMap() {
		final FileDialog dialog = new FileDialog(
			getShell(), SWT.OPEN);
		final String path = dialog.open();
		if (path == null)
			return;
		try {
			final FileReader reader = new FileReader(path);
			try {
				// readTypeMap is given the open reader, and the reader is closed right after it
				// returns or throws.
				fOptions.readTypeMap(reader);
			}
			finally {
				reader.close();
			}
			fViewer.refresh();
		}
		catch (Exception e) {
			DbEditPlugin.handleError(getShell(), WizardMessages.getString("TableImportWizardPage2.import_error_msg"), e);
		}
	}

	
	/* Refreshes the type map from the import source. */
	protected void refreshTypeMap() {
		try {
			// Every exception is caught and reported here, so callers such as setOptions and
			// handleEvent continue with whatever type map is current.
			doRefreshTypeMap();
		}
		catch(Exception e) {
			DbEditPlugin.handleError(WizardMessages.getString("TableImport.error_read"), e);
		}
	}
	
	
	/* Refreshes the type map from the import source. */
	private void doRefreshTypeMap()
	throws IOException, WorkbenchException {
		// For a zipped source, the selected elements are searched first. After that, any zip entry
		// whose name ends with the type map file name is used, and the first match in entry order
		// wins.
		if (fOptions.zipped) {
			final ZipFile zipFile = new ZipFile(fOptions.path);
			try {
			InputStream typeStream = findTypeMap(fOptions.elements);
			/* If not found, look for a zip entry anywhere. */
			if (typeStream == null) {
				Enumeration en = zipFile.entries();
				while (en.hasMoreElements()) {
					ZipEntry entry = (ZipEntry)en.nextElement();
					if (entry.getName().endsWith(TypeMap.TYPE_MAP_FILE_NAME)) {
						typeStream = zipFile.getInputStream(entry);
						break;
					}
				}
			}
			if (typeStream != null) {
				try {
					fOptions.readTypeMap(new InputStreamReader(typeStream));
				}
				finally {
					typeStream.close();
				}
			}
			}
			finally {
				// This closes only the ZipFile opened here. A stream from findTypeMap closes its
				// own ZipFile, which it opened on fOptions.source.
				zipFile.close();
			}
		}
		else {
			InputStream typeStream = findTypeMap(fOptions.elements);
			/* If not found, look for a file anywhere. */
			if (typeStream == null) {
				// For a plain directory, only its direct children are checked, and the name must
				// match exactly.
				File[] files = fOptions.source.listFiles();
				for (int i = 0; i < files.length; ++i) {
					if (files[i].isFile() && TypeMap.TYPE_MAP_FILE_NAME.equals(files[i].getName())) {
						typeStream = new FileInputStream(files[i]);
						break;
					}
				}
			}
			if (typeStream != null) {
				try {
					fOptions.readTypeMap(new InputStreamReader(typeStream));
				}
				finally {
					typeStream.close();
				}
			}
		}
		// Entries are sorted by displayed type name, ignoring case, so the table appears in
		// alphabetical order.
		if (fOptions.typeMap != null)
			sortInput(fOptions.typeMap.entries);
	}
	
	
	/* Looks for a type map within the given files/folders. */
	private InputStream findTypeMap(Object[] elements)
	throws IOException {
		for (int i = 0; i < elements.length; ++i) {
			if (elements[i] instanceof FileSystemElement) {
				Object object = ((FileSystemElement)elements[i]).getFileSystemObject();
				if (object instanceof ZipEntry) {
					final ZipEntry entry = (ZipEntry)object;
					if (entry.getName().endsWith(TypeMap.TYPE_MAP_FILE_NAME)) {
						final ZipFile file = new ZipFile(fOptions.source);
						// The matched element is removed from the caller's array, which changes
						// fOptions.elements in place.
						elements[i] = null;
						// The wrapper also closes the ZipFile when the stream is closed, so the
						// caller only needs to close the returned stream.
						return new FilterInputStream(file.getInputStream(entry)) {
							public void close() throws IOException {
								try {
									super.close();
								}
								finally {
									file.close();
								}
							}
						};
					}
				}
			}
		}
		return null;
	}
	
	
	/* Returns the list of target data types, sorted by name. */
	private String[] getTargetTypes() {
		// The names are fetched once per setOptions call. An early return of an empty array leaves
		// fTypes null, so the next call asks the database again.
		if (fTypes == null) {
			/* Get the list of target DBMS types. */
			TableImportWizardPage page = (TableImportWizardPage)getPreviousPage();
			final IContainer targetContainer = page.getTargetContainer();
			// The IDatabase Class is looked up by name once and cached in the static
			// databaseClass. A missing class is rethrown as NoClassDefFoundError.
			Class databaseType = databaseClass;
			if (databaseType == null) {
				try {
					databaseType = Class.forName("dbedit.core.IDatabase");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				databaseClass = databaseType;
			}
			final IDatabase database = (IDatabase)targetContainer.getAdapter(
				databaseType);
			if (database == null)
				return new String[0];
			try {
				// If the user cancels opening the connection, an empty array is returned.
				// setOptions treats that as a cancel.
				if (DbEditPlugin.confirmOpenConnection(
					database, getShell(), false) == Window.CANCEL)
					return new String[0];
				final IType[] types = database.getTypes();
				fTypes = new String[types.length];
				fParameters = new String[types.length];
				for (int i = 0; i < fTypes.length; ++i) {
					fTypes[i] = types[i].getName();
					fParameters[i] = types[i].getParams();
				}
				// The type names are sorted, and the combo box and indexOf both use this sorted
				// order.
				Arrays.sort(fTypes);
			}
			catch(DataException e) {
				DbEditPlugin.handleError(
					getShell(), 
					WizardMessages.getString("TableImportWizardPage2.types_error_msg"), 
					e);
				return new String[0];
			}
		}
		return fTypes;
	}
	
	
	/* Called before displaying the page. */
	public void setOptions(ImportOptions options) {
		fOptions = options;
		// Clearing the cache makes the target types load again for the target container of the new
		// options.
		fTypes = null;
		if (fOptions.typeMap == null)
			refreshTypeMap();
		final String[] types = getTargetTypes();
		// When the types are empty, the method returns before the input and editors are set, so
		// the viewer keeps its previous state.
		if (types.length == 0)	// cancelled?
			return;
		fViewer.setInput(fOptions.typeMap);
		// The third editor is null, so the origin column cannot be edited in place.
		fViewer.setCellEditors(new CellEditor[] {
			new ComboBoxCellEditor(fViewer.getTable(), types),
			new TextCellEditor(fViewer.getTable()),
			null
		});
	}
	
	
	/* Sorts the elements of the table by name. */
	private void sortInput(List list) {
		Collections.sort(list, new Comparator() {
			public int compare(Object e1, Object e2) {
				// The comparator returns 0 only when neither element is a MapEntry.
				if (! (e1 instanceof TypeMap.MapEntry) 
				&& ! (e2 instanceof TypeMap.MapEntry))
					return 0;
				final TypeMap.MapEntry m1 = (TypeMap.MapEntry)e1;
				final TypeMap.MapEntry m2 = (TypeMap.MapEntry)e2;
				final String s1 = m1.custom != null ? m1.custom : m1.mapping;
				final String s2 = m2.custom != null ? m2.custom : m2.mapping;
				return s1.compareToIgnoreCase(s2);
			}
		});
	}
	
	
	/* Returns the index of the given type among the target types. */
	private int indexOf(TypeMap.MapEntry entry) {
		// This returns the position in the sorted fTypes, or -1 when there are no target types or
		// the displayed type is not among them.
		final String[] types = getTargetTypes();
		for (int i = 0; i < types.length; ++i) {
			final String s = entry.custom != null ? entry.custom : entry. mapping;
			if (fTypes[i].equals(s))
				return i;
		}
		return -1;
	}
	
	
	static Class databaseClass;
}
