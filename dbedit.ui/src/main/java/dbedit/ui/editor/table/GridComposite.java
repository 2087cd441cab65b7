package dbedit.ui.editor.table;

import dbedit.core.DataException;
import dbedit.core.IColumn;
import dbedit.core.IContentFilter;
import dbedit.core.IContentObserver;
import dbedit.core.ITable;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.DbEditPreferencePage;
import dbedit.ui.editor.table.internal.CustomDialog;
import dbedit.ui.editor.table.internal.TableEditorMessages;
import dbedit.ui.sql.IResultPart;

import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationListener;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnViewerEditorDeactivationEvent;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * A paged grid of the rows of a table: a {@link RowTableViewer} whose rows are read through the
 * core's content API, one window of rows at a time. Column 0 holds the row number, column i > 0
 * shows entry i - 1 of each row array. The window starts at the scroll index and holds the scroll
 * count of rows; {@link #scroll(int)} moves it by the scroll increment.
 */
public class GridComposite extends Composite implements IResultPart {

	/**
	 * Cell editor of one column: a text field, or a combo box listing the values of the
	 * referenced column when the table carries an IColumn as data while the editor is built.
	 */
	public class TableCellEditor extends CellEditor {

		/**
		 * The combo box of a column with a reference; null for a plain text field.
		 */
		CoolCombo fComboBox;

		private Text fText;

		private final int fIndex;

		public TableCellEditor(Table table, int index, boolean readOnly) {
			super(table);
			fIndex= index;
			if (fText != null)
				fText.setEditable(!readOnly);
		}

		/**
		 * Runs inside the super constructor, so only the parent is known here. The referenced
		 * column is read from the table's data.
		 */
		protected Control createControl(Composite parent) {
			Object data= parent.getData();
			if (data instanceof IColumn) {
				fComboBox= new CoolCombo(parent);
				fComboBox.addKeyListener(new TableCellKeyAdapter(this));
				fComboBox.addComponentListener(SWT.FocusOut, new Listener() {
					public void handleEvent(Event event) {
						// Focus may only move between the parts of the combo.
						getDisplay().asyncExec(new Runnable() {
							public void run() {
								if (!fComboBox.isDisposed() && !fComboBox.isFocusControl() && isActivated())
									focusLost();
							}
						});
					}
				});
				// The adapter adds the values of the referenced column; it ends with addDone, which
				// must run on the UI thread like this call.
				((IColumn)data).getContent(new ReferenceContentAdapter(this), null, false, -1, -1, null, null, 0, true);
				return fComboBox;
			}
			fText= new Text(parent, SWT.SINGLE);
			fText.addKeyListener(new TableCellKeyAdapter(this));
			fText.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent e) {
					TableCellEditor.this.focusLost();
				}
			});
			return fText;
		}

		/**
		 * Enter applies the value, ESC cancels the edit.
		 */
		public void doKeyPress(KeyEvent e) {
			if (e.character == '\r') {
				fireApplyEditorValue();
				deactivate();
			} else if (e.character == '\u001B') {
				fireCancelEditor();
			}
		}

		/**
		 * The value shown is the text of the cell.
		 */
		protected Object doGetValue() {
			return fromViewText(fComboBox != null ? String.valueOf(fComboBox.getText()) : fText.getText(), fTypes[fIndex]);
		}

		protected void doSetFocus() {
			if (fComboBox != null)
				fComboBox.setFocus();
			else {
				fText.setFocus();
				fText.selectAll();
			}
		}

		protected void doSetValue(Object value) {
			String text= toViewText(value);
			if (fComboBox != null)
				fComboBox.setText(text);
			else
				fText.setText(text);
		}

		/**
		 * The focus listeners are added by the editor itself.
		 */
		protected boolean dependsOnExternalFocusListener() {
			return false;
		}
	}

	/**
	 * Hands the rows of the grid's table to the viewer's observer, on a thread of its own.
	 */
	private class RowContentProvider implements IRowContentProvider {

		private IProgressMonitor fMonitor;

		public void getRows(Object inputElement, final IContentObserver observer) {
			final ITable table= (ITable)inputElement;
			final boolean refresh= fRefresh;
			fRefresh= false;
			final int from= fScrollIndex;
			final int to= fScrollCount > 0 ? fScrollIndex + fScrollCount : -1;
			final int[] sortColumns= fSortColumn > 0 ? new int[] { fSortColumn - 1 } : null;
			final boolean[] directions= fSortColumn > 0 ? new boolean[] { fSortAscending } : null;
			final IContentFilter filter= fFilter;
			fMonitor= fMonitorFactory.createProgressMonitor();
			fViewer.setViewIndex(from);
			new Thread(new Runnable() {
				public void run() {
					table.getContent(observer, filter, refresh, from, to, sortColumns, directions, fMaxRows, true);
				}
			}, "GridContent-" + table.getName()).start(); //$NON-NLS-1$
		}

		public IProgressMonitor getProgressMonitor() {
			return fMonitor;
		}

		/**
		 * The rows arrive through getRows only.
		 */
		public Object[] getElements(Object inputElement) {
			return new Object[0];
		}

		public void dispose() {
			// Nothing is held beyond the running retrieval.
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// The next refresh reads the new input.
		}
	}

	/**
	 * Shows the row number in column 0 of added rows ("*" marks a row not yet in the table) and
	 * the values in the view format.
	 */
	private class RowLabelProvider extends LabelProvider implements ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			if (columnIndex == 0)
				return "*"; //$NON-NLS-1$
			Object[] row= (Object[])element;
			if (columnIndex > row.length)
				return ""; //$NON-NLS-1$
			return toViewText(row[columnIndex - 1]);
		}
	}

	/**
	 * Cells of column 0 are never edited, and only while cell editors are set on the viewer.
	 */
	private class RowCellModifier implements ICellModifier {

		public boolean canModify(Object element, String property) {
			return fViewer.getCellEditors() != null && Integer.parseInt(property) > 0;
		}

		public Object getValue(Object element, String property) {
			Object[] row= (Object[])element;
			int index= Integer.parseInt(property) - 1;
			return index < row.length ? row[index] : null;
		}

		public void modify(Object element, String property, Object value) {
			if (element instanceof Item)
				element= ((Item)element).getData();
			if (fReadOnly || !(element instanceof Object[]))
				return;
			Object[] row= (Object[])element;
			int index= Integer.parseInt(property) - 1;
			// An unchanged value (the same view text, e.g. a date edited as text) is not written again.
			if (toViewText(value).equals(toViewText(row[index])))
				return;
			updateCell(row, index, value);
		}
	}

	protected RowTableViewer fViewer;

	protected final DisplayOptions fOptions;

	private final IProgressMonitorFactory fMonitorFactory;

	private IContentFilter fFilter;

	private IColumn[] fColumns;

	/**
	 * SQL data type of each grid column; entry 0 belongs to the row number.
	 */
	int[] fTypes= new int[0];

	private CellEditor[] fCellEditors;

	private boolean fReadOnly;

	private boolean fRefresh;

	private int fScrollIndex;

	private int fScrollCount;

	private int fScrollIncrement;

	/**
	 * The most rows a retrieval delivers; 0 for no limit.
	 */
	int fMaxRows;

	private int fSortColumn;

	private boolean fSortAscending;

	/**
	 * @param parent the parent composite
	 * @param updater receives the status messages of the retrievals
	 * @param factory gives the progress monitor of each retrieval
	 */
	public GridComposite(Composite parent, IStatusUpdater updater, IProgressMonitorFactory factory) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		fMonitorFactory= factory;
		final IPreferenceStore store= DbEditPlugin.getDefault().getPreferenceStore();
		fOptions= new DisplayOptions(store);
		store.addPropertyChangeListener(fOptions);
		Table table= new Table(this, SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.addMouseListener(new DoubleClickAdapter(this));
		table.addControlListener(new ResizeLayoutAdapter(this));
		fViewer= new RowTableViewer(table, store.getInt("column_width")); //$NON-NLS-1$
		fViewer.setStatusUpdater(updater);
		fViewer.setContentProvider(new RowContentProvider());
		fViewer.setLabelProvider(new RowLabelProvider());
		fViewer.setCellModifier(new RowCellModifier());
		// Editors are only activated by editElement; cell editors are set on the viewer only while
		// a cell is edited.
		TableViewerEditor.create(fViewer, new ColumnViewerEditorActivationStrategy(fViewer) {
			protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
				return event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC;
			}
		}, ColumnViewerEditor.DEFAULT);
		fViewer.getColumnViewerEditor().addEditorActivationListener(new ColumnViewerEditorActivationListener() {
			public void afterEditorActivated(ColumnViewerEditorActivationEvent event) {
				// Nothing to do before the edit.
			}

			public void afterEditorDeactivated(ColumnViewerEditorDeactivationEvent event) {
				fViewer.setCellEditors(null);
			}

			public void beforeEditorActivated(ColumnViewerEditorActivationEvent event) {
				// Nothing to do before the edit.
			}

			public void beforeEditorDeactivated(ColumnViewerEditorDeactivationEvent event) {
				// The value is saved by the cell modifier.
			}
		});
		addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				store.removePropertyChangeListener(fOptions);
				disposeCellEditors();
			}
		});
	}

	/**
	 * Builds the columns of the given table and starts reading its rows.
	 */
	public void setInput(ITable table) {
		try {
			createColumns(table);
		} catch (DataException e) {
			DbEditPlugin.handleError(getShell(), TableEditorMessages.getString("Unable_to_retrieve_content_of"), e); //$NON-NLS-1$
		}
		fViewer.setInput(table);
	}

	/**
	 * The columns are those of the filter's column list, or all columns of the table.
	 */
	private void createColumns(ITable table) throws DataException {
		Table swtTable= fViewer.getTable();
		TableColumn[] old= swtTable.getColumns();
		for (int i= 0; i < old.length; i++)
			old[i].dispose();
		disposeCellEditors();
		IColumn[] columns= table.getColumns();
		String list= fFilter != null ? fFilter.getColumnList() : null;
		if (list != null && list.trim().length() > 0) {
			StringTokenizer tokens= new StringTokenizer(list, ","); //$NON-NLS-1$
			IColumn[] listed= new IColumn[tokens.countTokens()];
			for (int i= 0; i < listed.length; i++)
				listed[i]= table.getColumn(tokens.nextToken().trim());
			columns= listed;
		}
		fColumns= columns;
		fTypes= new int[columns.length + 1];
		String[] properties= new String[columns.length + 1];
		TableColumn rowColumn= new TableColumn(swtTable, SWT.RIGHT);
		rowColumn.setWidth(fOptions.fShowRowNumberRuler ? 40 : 0);
		properties[0]= "0"; //$NON-NLS-1$
		int width= fViewer.fColumnWidth > 0 ? fViewer.fColumnWidth : 80;
		for (int i= 0; i < columns.length; i++) {
			TableColumn column= new TableColumn(swtTable, SWT.LEFT);
			column.setText(columns[i] != null ? columns[i].getName() : ""); //$NON-NLS-1$
			column.setWidth(width);
			column.addSelectionListener(new SortSelectionAdapter(this, i + 1));
			fTypes[i + 1]= columns[i] != null ? columns[i].getDataType() : 0;
			properties[i + 1]= String.valueOf(i + 1);
		}
		fViewer.setColumnProperties(properties);
		fViewer.fInitial= false;
	}

	/**
	 * Returns the columns shown, in grid order from column 1.
	 */
	public IColumn[] getColumns() {
		return fColumns;
	}

	/**
	 * Reads the rows of the current window again.
	 */
	public void refresh() {
		refresh(true);
	}

	/**
	 * @param requery true to run the query again, false to read the rows the table has at hand
	 */
	public void refresh(boolean requery) {
		fRefresh= requery;
		fViewer.refresh();
	}

	/**
	 * The filter is used from the next refresh on.
	 */
	public void setFilter(IContentFilter filter) {
		fFilter= filter;
	}

	public IContentFilter getFilter() {
		return fFilter;
	}

	/**
	 * Sets the window of rows: the index of the first row and the number of rows, 0 or less for
	 * all rows.
	 */
	public void setScrollPosition(int index, int count) {
		fScrollIndex= index;
		fScrollCount= count;
	}

	public void setScrollIncrement(int increment) {
		fScrollIncrement= increment;
	}

	public int getScrollIndex() {
		return fScrollIndex;
	}

	public int getScrollCount() {
		return fScrollCount;
	}

	/**
	 * Moves the window by the scroll increment, to the first or to the last rows. When all rows
	 * are shown, the table itself is scrolled.
	 */
	public void scroll(int direction) {
		Table table= fViewer.getTable();
		boolean paged= fScrollCount > 0;
		int index= paged ? fScrollIndex : table.getTopIndex();
		switch (direction) {
			case TOP:
				index= 0;
				break;
			case BOTTOM:
				index= paged ? ((ITable)fViewer.getInput()).getRowCount() - fScrollCount : table.getItemCount() - 1;
				break;
			case FORWARD:
				index+= fScrollIncrement;
				break;
			case BACKWARD:
				index-= fScrollIncrement;
				break;
		}
		if (!paged) {
			table.setTopIndex(Math.max(0, index));
			return;
		}
		fScrollIndex= Math.max(0, index);
		refresh(false);
	}

	/**
	 * Sorts by the given grid column; a second selection of the same column reverses the order.
	 */
	public void updateSort(int index) {
		fSortAscending= index != fSortColumn || !fSortAscending;
		fSortColumn= index;
		Table table= fViewer.getTable();
		table.setSortColumn(table.getColumn(index));
		table.setSortDirection(fSortAscending ? SWT.UP : SWT.DOWN);
		refresh(true);
	}

	public void setReadOnly(boolean readOnly) {
		fReadOnly= readOnly;
	}

	public boolean isReadOnly() {
		return fReadOnly;
	}

	public RowTableViewer getViewer() {
		return fViewer;
	}

	public Control getControl() {
		return fViewer.getControl();
	}

	public Table getTable() {
		return fViewer.getTable();
	}

	public DisplayOptions getOptions() {
		return fOptions;
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		fViewer.addSelectionChangedListener(listener);
	}

	/**
	 * Edits the cell under the double click.
	 */
	public void handleDoubleClick(MouseEvent evt) {
		Table table= fViewer.getTable();
		TableItem item= table.getItem(new Point(evt.x, evt.y));
		if (item == null)
			return;
		for (int i= 1; i < table.getColumnCount(); i++) {
			if (item.getBounds(i).contains(evt.x, evt.y)) {
				editElement(item.getData(), i);
				return;
			}
		}
	}

	/**
	 * Opens the cell editor of the given column on the given row.
	 */
	public void editElement(Object element, int column) {
		// The cell being edited is written first; that also takes the cell editors off the viewer.
		if (fViewer.isCellEditorActive())
			fViewer.applyEditorValue();
		fViewer.setCellEditors(getCellEditors());
		fViewer.editElement(element, column);
	}

	/**
	 * Returns one cell editor per grid column, built on first use.
	 */
	public CellEditor[] getCellEditors() {
		if (fCellEditors == null || fCellEditors.length != fViewer.getTable().getColumnCount())
			fCellEditors= createCellEditors();
		return fCellEditors;
	}

	protected CellEditor[] createCellEditors() {
		CellEditor[] editors= new CellEditor[fViewer.getTable().getColumnCount()];
		for (int i= 0; i < editors.length; i++)
			editors[i]= new TableCellEditor(fViewer.getTable(), i, fReadOnly);
		return editors;
	}

	void disposeCellEditors() {
		if (fCellEditors == null)
			return;
		for (int i= 0; i < fCellEditors.length; i++)
			if (fCellEditors[i] != null)
				fCellEditors[i].dispose();
		fCellEditors= null;
	}

	/**
	 * Places the values of a row at the positions of their columns in the table; with all columns
	 * of the table shown, the row itself.
	 */
	Object[] toTableRow(Object[] row) throws DataException {
		List columns= Arrays.asList(((ITable)fViewer.getInput()).getColumns());
		if (columns.equals(Arrays.asList(fColumns)))
			return row;
		Object[] tableRow= new Object[columns.size()];
		for (int i= 0; i < fColumns.length && i < row.length; i++)
			tableRow[columns.indexOf(fColumns[i])]= row[i];
		return tableRow;
	}

	/**
	 * Returns the text of a cell value in the view format; the null literal for NULL.
	 */
	String toViewText(Object value) {
		return value == null ? fOptions.fNullString : EncodingSupport.convertToView(value, fOptions);
	}

	/**
	 * Returns the value of a cell text in the view format for the SQL type; NULL for the null literal.
	 */
	Object fromViewText(String text, int type) {
		if (text.equals(fOptions.fNullString))
			return null;
		return EncodingSupport.convertFromView(fOptions, text, type);
	}

	/**
	 * Shows the changed value of a cell; the row number stays.
	 */
	void updateCellText(Object[] row, int index) {
		TableItem item= (TableItem)fViewer.testFindItem(row);
		if (item != null)
			item.setText(index + 1, ((ITableLabelProvider)fViewer.getLabelProvider()).getColumnText(row, index + 1));
	}

	/**
	 * Writes the new value of a cell to the table; the old row identifies the row. After
	 * confirmation, if wanted, of the key columns.
	 */
	protected void updateCell(Object[] row, int index, Object value) {
		ITable table= (ITable)fViewer.getInput();
		try {
			if (DbEditPreferencePage.warnBeforeUpdate()) {
				IColumn[] columns= table.getColumns();
				String message= new StringBuffer("Update ").append(fViewer.getTable().getColumn(index + 1).getText()) //$NON-NLS-1$
					.append(" = ").append(toViewText(value)).append('?').toString(); //$NON-NLS-1$
				// As for deleting rows, the dialog lets the user choose the key columns of the row.
				if (CustomDialog.openConfirm(getShell(), TableEditorMessages.getString("confirmation.title"), message, //$NON-NLS-1$
						columns, CustomDialog.PRESELECT_PK, 515) > 1)
					return;
			}
			table.update(Arrays.asList(table.getColumns()).indexOf(fColumns[index]), toTableRow(row), value);
			row[index]= value;
			updateCellText(row, index);
		} catch (DataException e) {
			DbEditPlugin.handleError(getShell(), "Couldn't update the row", e); //$NON-NLS-1$
		}
	}
}
