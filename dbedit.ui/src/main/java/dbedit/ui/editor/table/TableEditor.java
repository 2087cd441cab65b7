package dbedit.ui.editor.table;

import dbedit.core.ContentFilter;
import dbedit.core.DataException;
import dbedit.core.IColumn;
import dbedit.core.IContentFilter;
import dbedit.core.IDatabase;
import dbedit.core.ITable;
import dbedit.internal.core.CoreUtilities;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.DbEditPreferencePage;
import dbedit.ui.IActiveDatabaseProvider;
import dbedit.ui.editor.IDbElementEditorInput;
import dbedit.ui.editor.table.internal.TableEditorMessages;
import dbedit.ui.sql.IResultPart;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * The table editor: page 0 is the paged grid of the rows of a table with its filter (condition)
 * ruler, page 1 the log of the messages about the table. Rows are edited, inserted and deleted in
 * the grid; a search hit is shown through {@link IGotoMarker}.
 */
public class TableEditor extends MultiPageEditorPart implements IGotoMarker {

	/**
	 * The id the plug-in's plugin.xml gives the editor.
	 */
	public static final String EDITOR_ID= "dbedit.ui.editor.table.TableEditor"; //$NON-NLS-1$

	/**
	 * The grid of the editor; its cell editors know the column's configured cell editor.
	 */
	static class GridHolder extends GridComposite {

		/**
		 * The editor holding the grid.
		 */
		final TableEditor fEditor;

		/**
		 * The grid's own cell editor; a deactivation is remembered for the ESC handling of the
		 * editor.
		 */
		class ExtTableCellEditor extends GridComposite.TableCellEditor {

			ExtTableCellEditor(Table table, int index, boolean readOnly) {
				super(table, index, readOnly);
			}

			public void deactivate() {
				if (isActivated())
					fEditor.fDeactivated= true;
				super.deactivate();
			}
		}

		GridHolder(TableEditor editor, Composite parent) {
			super(parent, editor.new StatusUpdater(), editor.new MonitorFactory());
			fEditor= editor;
		}

		/**
		 * Each column gets the cell editor configured for it (user data 517), else the grid's
		 * own; a foreign key column's own editor lists the referenced values when the
		 * preference use_references is set.
		 */
		protected CellEditor[] createCellEditors() {
			Table table= getTable();
			IColumn[] columns= getColumns();
			CellEditor[] editors= new CellEditor[table.getColumnCount()];
			boolean references= DbEditPlugin.getDefault().getPreferenceStore().getBoolean("use_references"); //$NON-NLS-1$
			for (int i= 0; i < editors.length; i++) {
				IColumn column= i > 0 && columns != null ? columns[i - 1] : null;
				IColumn refColumn= null;
				try {
					if (references && column != null && column.isForeignKey())
						refColumn= column.getReferenceColumn();
				} catch (DataException e) {
					DbEditPlugin.logError("Cannot get reference column", e); //$NON-NLS-1$
				}
				new CellEditorCreator(this, table, refColumn, column, editors, i).run();
			}
			return editors;
		}

		/**
		 * Reading rows replaces the row being inserted, so the user is asked first.
		 */
		public void refresh(boolean requery) {
			if (fEditor.resetInsertRowMode())
				super.refresh(requery);
		}

		/**
		 * A value of the row being inserted only goes into the row; it is written with the
		 * others by fireApplyValues.
		 */
		protected void updateCell(Object[] row, int index, Object value) {
			if (row == fEditor.fInsertElements) {
				row[index]= value;
				updateCellText(row, index);
				return;
			}
			super.updateCell(row, index, value);
		}
	}

	/**
	 * Edits a cell through the cell editor a plug-in contributes (extension point
	 * dbedit.ui.cellEditors): the cell shows the formatted value and a button opening the
	 * contributed editor's dialog.
	 */
	class ExtendedCellEditor extends CellEditor {

		private final ICellEditor fCellEditor;

		private final int fDataType;

		private final boolean fReadOnly;

		private Label fLabel;

		private Button fButton;

		private Object fValue;

		ExtendedCellEditor(Table table, int dataType, boolean readOnly, ICellEditor cellEditor, String description) {
			super(table);
			fCellEditor= cellEditor;
			fDataType= dataType;
			fReadOnly= readOnly;
			fButton.setToolTipText(description);
		}

		protected Control createControl(Composite parent) {
			Composite composite= new Composite(parent, SWT.NONE);
			GridLayout layout= new GridLayout(2, false);
			layout.marginWidth= 0;
			layout.marginHeight= 0;
			layout.horizontalSpacing= 0;
			composite.setLayout(layout);
			fLabel= new Label(composite, SWT.NONE);
			fLabel.setLayoutData(new GridData(GridData.FILL_BOTH));
			fButton= new Button(composite, SWT.PUSH);
			fButton.setText("..."); //$NON-NLS-1$
			fButton.addFocusListener(new FocusLostDeactivator(this));
			fButton.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					openDialog();
				}
			});
			fButton.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					if (e.character == '\u001B')
						fireCancelEditor();
				}
			});
			return composite;
		}

		/**
		 * The contributed editor works on the value's view text; a read-only editor only shows it.
		 * A cancelled dialog gives back the text it was given, which is not applied.
		 */
		void openDialog() {
			String text= fGrid.toViewText(fValue);
			fCellEditor.openDialog(getControl());
			if (fReadOnly || text.equals(fCellEditor.getContent())) {
				fireCancelEditor();
				return;
			}
			doSetValue(fGrid.fromViewText((String)fCellEditor.getContent(), fDataType));
			markDirty();
			fireApplyEditorValue();
		}

		protected Object doGetValue() {
			return fValue;
		}

		protected void doSetFocus() {
			fButton.setFocus();
		}

		protected void doSetValue(Object value) {
			fValue= value;
			String text= fGrid.toViewText(value);
			fCellEditor.setContent(text, fDataType);
			fLabel.setText(value == null ? text : fCellEditor.format(text, fDataType));
		}

		protected boolean dependsOnExternalFocusListener() {
			return false;
		}
	}

	/**
	 * Shows the retrieval state in the status line; with the number of rows, the rows shown.
	 */
	class StatusUpdater implements IStatusUpdater {

		public void updateStatus(final int kind, final String message) {
			if (message == null)
				return;
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					if (fGrid == null || fGrid.isDisposed())
						return;
					String text= message;
					if (kind == 3) {
						int from= fGrid.getScrollIndex();
						int to= fGrid.getViewer().getViewFilledIndex();
						text= new StringBuffer().append(from + 1).append('-').append(to).append(message).toString();
					}
					setStatusMessage(text, fTable, false);
				}
			});
		}
	}

	/**
	 * Gives each retrieval the contributor's refresh monitor, so the refresh and cancel actions
	 * follow it.
	 */
	class MonitorFactory implements IProgressMonitorFactory {

		public IProgressMonitor createProgressMonitor() {
			TableEditorActionContributor contributor= getContributor();
			return contributor != null ? contributor.getRefreshMonitor() : new NullProgressMonitor();
		}
	}

	/**
	 * Finds text in the cells shown, row by row. A position is row * column count + column;
	 * column 0, the row number, is skipped.
	 */
	class GridFindTarget implements IFindReplaceTarget {

		private int fPosition= -1;

		public boolean canPerformFind() {
			return true;
		}

		public int findAndSelect(int offset, String findString, boolean searchForward, boolean caseSensitive, boolean wholeWord) {
			Table table= getViewer().getTable();
			int columns= table.getColumnCount();
			String find= caseSensitive ? findString : findString.toLowerCase();
			for (int i= Math.max(offset, 0); i >= 0 && i < table.getItemCount() * columns; i+= searchForward ? 1 : -1) {
				String text= i % columns == 0 ? null : table.getItem(i / columns).getText(i % columns);
				if (text != null && !caseSensitive)
					text= text.toLowerCase();
				if (text != null && (wholeWord ? text.equals(find) : text.indexOf(find) != -1)) {
					fPosition= i;
					table.setSelection(i / columns);
					table.showColumn(table.getColumn(i % columns));
					getViewer().setSelection(getViewer().getSelection());
					return i;
				}
			}
			return -1;
		}

		/**
		 * The found cell; the next search starts behind it.
		 */
		public Point getSelection() {
			return new Point(fPosition, 1);
		}

		public String getSelectionText() {
			Table table= getViewer().getTable();
			int columns= table.getColumnCount();
			return fPosition >= 0 && fPosition < table.getItemCount() * columns ? table.getItem(fPosition / columns).getText(fPosition % columns) : ""; //$NON-NLS-1$
		}

		/**
		 * Cells are changed through their cell editors, not by replacing found text.
		 */
		public boolean isEditable() {
			return false;
		}

		public void replaceSelection(String text) {
			throw new UnsupportedOperationException();
		}
	}

	GridHolder fGrid;

	private GridFindTarget fFindTarget;

	TableViewer fLogViewer;

	private Composite fRuler;

	private StyledText fFilterText;

	private TableToolbar fToolbar;

	private ITable fTable;

	private final List fLog= new ArrayList();

	/**
	 * Rows of dynamic tables (query results) are not edited.
	 */
	boolean fIsReadOnly;

	/**
	 * Set when a cell editor was deactivated; the next ESC only clears it.
	 */
	boolean fDeactivated;

	/**
	 * Index of the row being inserted, -1 when none.
	 */
	int fInsertEditRow= -1;

	/**
	 * The values of the row being inserted.
	 */
	Object[] fInsertElements;

	/**
	 * Row of a search hit still to be selected once its rows are read, -1 when none.
	 */
	private int fGotoRow= -1;

	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		if (!(input instanceof IDbElementEditorInput) || !(((IDbElementEditorInput)input).getElement() instanceof ITable))
			throw new PartInitException("Invalid input: must be a table"); //$NON-NLS-1$
		super.init(site, input);
		fTable= (ITable)((IDbElementEditorInput)input).getElement();
		fIsReadOnly= fTable.isDynamic();
		setPartName(input.getName());
		setTitleToolTip(input.getToolTipText());
	}

	protected void createPages() {
		setPageText(addPage(createGridPage(getContainer())), "Rows"); //$NON-NLS-1$
		setPageText(addPage(createLogPage(getContainer())), "Messages"); //$NON-NLS-1$
		IContentFilter filter= ((IDbElementEditorInput)getEditorInput()).getContentFilter();
		fGrid.setFilter(filter);
		if (filter != null && filter.getWhereClause() != null)
			fFilterText.setText(filter.getWhereClause());
		fGrid.setInput(fTable);
	}

	private Control createGridPage(Composite parent) {
		Composite page= new Composite(parent, SWT.NONE);
		GridLayout layout= new GridLayout();
		layout.marginWidth= 0;
		layout.marginHeight= 0;
		layout.verticalSpacing= 0;
		page.setLayout(layout);

		Composite header= new Composite(page, SWT.NONE);
		layout= new GridLayout(2, false);
		layout.marginHeight= 0;
		header.setLayout(layout);
		header.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// The ruler: the where clause of the rows shown; Enter applies it.
		fRuler= new Composite(header, SWT.NONE);
		layout= new GridLayout(2, false);
		layout.marginWidth= 0;
		layout.marginHeight= 0;
		fRuler.setLayout(layout);
		fRuler.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fRuler.addControlListener(new ParentLayoutListener(this));
		new Label(fRuler, SWT.NONE).setText("WHERE"); //$NON-NLS-1$
		fFilterText= new StyledText(fRuler, SWT.SINGLE | SWT.BORDER);
		fFilterText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fFilterText.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.character == '\r')
					changeFilter(fFilterText.getText());
			}
		});
		fRuler.setVisible(DbEditPlugin.getDefault().getPreferenceStore().getBoolean("table_editor_ruler_visible")); //$NON-NLS-1$

		fGrid= new GridHolder(this, page);
		fGrid.setLayoutData(new GridData(GridData.FILL_BOTH));
		IPreferenceStore store= DbEditPlugin.getDefault().getPreferenceStore();
		int increment= store.getInt("row_inc_count"); //$NON-NLS-1$
		int maxRows= store.getInt("max_row_count"); //$NON-NLS-1$
		fGrid.setScrollPosition(0, increment);
		fGrid.setScrollIncrement(increment);
		fGrid.fMaxRows= maxRows > 0 ? maxRows : 0;
		fGrid.setReadOnly(fIsReadOnly);

		fToolbar= new TableToolbar(header, fGrid, null, increment);
		fToolbar.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		final RowTableViewer viewer= fGrid.getViewer();
		viewer.addProgressListener(new IProgressListener() {
			public void progressChanged(ProgressEvent event) {
				fToolbar.updateButtons(event.what == STARTED);
				if (event.what == ENDED)
					handleRetrievalDone();
			}
		});
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				TableEditorActionContributor contributor= getContributor();
				if (contributor != null)
					contributor.updateActions(event.getSelection());
			}
		});
		viewer.getTable().addKeyListener(new EscapeKeyListener(this));

		hookContextMenu(viewer.getTable(), new IMenuListener() {
			public void menuAboutToShow(IMenuManager menu) {
				TableEditorActionContributor contributor= getContributor();
				if (contributor != null)
					contributor.fillContextMenu(menu, viewer.getSelection());
			}
		});
		getSite().setSelectionProvider(viewer);
		return page;
	}

	private Control createLogPage(Composite parent) {
		fLogViewer= new TableViewer(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		new TableColumn(fLogViewer.getTable(), SWT.LEFT).setWidth(600);
		fLogViewer.setContentProvider(new ArrayContentProvider());
		fLogViewer.setInput(fLog);
		fLogViewer.getTable().addKeyListener(new LogCopyKeyListener(this));
		hookContextMenu(fLogViewer.getTable(), new IMenuListener() {
			public void menuAboutToShow(IMenuManager menu) {
				TableEditorActionContributor contributor= getContributor();
				if (contributor != null)
					contributor.fillCopyAction(menu, (IStructuredSelection)fLogViewer.getSelection());
			}
		});
		return fLogViewer.getTable();
	}

	/**
	 * The menu is filled anew by the listener each time it opens.
	 */
	private void hookContextMenu(Control control, IMenuListener listener) {
		MenuManager manager= new MenuManager();
		manager.setRemoveAllWhenShown(true);
		manager.addMenuListener(listener);
		control.setMenu(manager.createContextMenu(control));
	}

	/**
	 * On the grid page the contributor's actions work on this editor; the log page has none.
	 */
	protected void pageChange(int newPageIndex) {
		super.pageChange(newPageIndex);
		TableEditorActionContributor contributor= getContributor();
		if (contributor != null && newPageIndex == 0)
			contributor.setActivePage(this);
	}

	TableEditorActionContributor getContributor() {
		Object contributor= getEditorSite().getActionBarContributor();
		return contributor instanceof TableEditorActionContributor ? (TableEditorActionContributor)contributor : null;
	}

	public ITable getTableFromEditorInput() {
		return fTable;
	}

	public RowTableViewer getViewer() {
		return fGrid.getViewer();
	}

	public GridComposite getGrid() {
		return fGrid;
	}

	public Composite getFilterRuler() {
		return fRuler;
	}

	public CellEditor[] getCellEditors() {
		return fGrid.getCellEditors();
	}

	public void editElement(Object element, int column) {
		fGrid.editElement(element, column);
	}

	/**
	 * Shows the rows matching the given where clause; an empty or null clause shows all rows.
	 */
	public void changeFilter(String whereClause) {
		String where= whereClause != null && whereClause.trim().length() > 0 ? whereClause : null;
		IContentFilter filter= fGrid.getFilter();
		fGrid.setFilter(new ContentFilter(filter != null ? filter.getColumnList() : null, where));
		if (!fFilterText.getText().equals(where != null ? where : "")) //$NON-NLS-1$
			fFilterText.setText(where != null ? where : ""); //$NON-NLS-1$
		fGrid.setScrollPosition(0, fGrid.getScrollCount());
		refreshViewer(true);
	}

	/**
	 * @param requery true to run the query again
	 */
	public void refreshViewer(boolean requery) {
		fGrid.refresh(requery);
	}

	public static boolean isAutoRefreshEnabled() {
		return DbEditPlugin.getDefault().getPreferenceStore().getBoolean("auto_refresh"); //$NON-NLS-1$
	}

	/**
	 * Shows the message in the status line while this table's editor is active; with log, the
	 * message is also added to the log page. May be called from any thread.
	 */
	public void setStatusMessage(final String msg, final ITable table, final boolean log) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				TableEditorActionContributor contributor= getContributor();
				if (contributor != null)
					contributor.setStatusMessage(msg, table);
				if (log)
					appendToLog(msg);
			}
		});
	}

	/**
	 * Adds a line to the log page. May be called from any thread.
	 */
	public void appendToLog(final String message) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				if (fLogViewer.getControl().isDisposed())
					return;
				fLog.add(message);
				fLogViewer.add(message);
				fLogViewer.reveal(message);
			}
		});
	}

	public boolean isInsertMode() {
		return fInsertEditRow != -1;
	}

	/**
	 * Enters insert mode with the given values of the new row, which is then added as the last
	 * row; or leaves it. Insert mode is refused for read-only tables, during a retrieval and
	 * while another row is inserted.
	 * @return whether the mode was set
	 */
	public boolean setInsertRowMode(boolean insert, Object[] elements) {
		if (insert) {
			if (fIsReadOnly || isInsertMode() || getViewer().isRefreshing())
				return false;
			fInsertElements= elements;
			fInsertEditRow= getViewer().getTable().getItemCount();
		} else {
			fInsertElements= null;
			fInsertEditRow= -1;
		}
		TableEditorActionContributor contributor= getContributor();
		if (contributor != null)
			contributor.updateActions(getViewer().getSelection());
		return true;
	}

	/**
	 * Leaves insert mode before a refresh; the user is asked before the new row is dropped.
	 * @return false if the row is kept and the editor stays in insert mode
	 */
	public boolean resetInsertRowMode() {
		if (!isInsertMode())
			return true;
		if (!MessageDialog.openQuestion(getSite().getShell(), TableEditorMessages.getString("cancel_insert.text"), //$NON-NLS-1$
				"The new row has not been inserted yet. Drop it?")) //$NON-NLS-1$
			return false;
		cancelInsert();
		return true;
	}

	/**
	 * Drops the row being inserted.
	 */
	public void cancelInsert() {
		if (!isInsertMode())
			return;
		getViewer().cancelEditing();
		getViewer().remove(new Object[] { fInsertElements });
		setInsertRowMode(false, null);
	}

	/**
	 * Writes the row being inserted to the table, after confirmation if wanted. Cells holding the
	 * null literal are inserted as NULL.
	 */
	public void fireApplyValues() {
		if (!isInsertMode())
			return;
		getViewer().applyEditorValue();
		Object[] values= (Object[])fInsertElements.clone();
		String nullString= fGrid.getOptions().fNullString;
		for (int i= 0; i < values.length; i++)
			if (nullString.equals(values[i]))
				values[i]= null;
		if (DbEditPreferencePage.warnBeforeInsert() && !MessageDialog.openConfirm(getSite().getShell(),
				"Insert Row", "Insert the new row into the table?")) //$NON-NLS-1$ //$NON-NLS-2$
			return;
		try {
			fTable.insertRow(fGrid.toTableRow(values));
		} catch (DataException e) {
			DbEditPlugin.handleError(getSite().getShell(), "Couldn't insert values", e); //$NON-NLS-1$
			return;
		}
		setStatusMessage(fTable.getUpdateCount() + " rows inserted.", fTable, true); //$NON-NLS-1$
		setInsertRowMode(false, null);
		if (isAutoRefreshEnabled())
			refreshViewer(true);
	}

	/**
	 * Shows the grid columns of the selected table columns.
	 */
	public void selectColumn(ISelection selection) {
		if (!(selection instanceof IStructuredSelection))
			return;
		Object element= ((IStructuredSelection)selection).getFirstElement();
		if (!(element instanceof IColumn))
			return;
		Table table= getViewer().getTable();
		TableColumn[] columns= table.getColumns();
		for (int i= 1; i < columns.length; i++) {
			if (columns[i].getText().equals(((IColumn)element).getName())) {
				table.showColumn(columns[i]);
				return;
			}
		}
	}

	/**
	 * Shows the row of a search hit (marker attribute "row"): the window of rows holding it is
	 * read, then the row is selected.
	 */
	public void gotoMarker(IMarker marker) {
		int row= marker.getAttribute("row", -1); //$NON-NLS-1$
		if (row < 0)
			return;
		setActivePage(0);
		int count= fGrid.getScrollCount();
		int index= fGrid.getScrollIndex();
		if (count > 0 && (row < index || row >= index + count)) {
			fGotoRow= row;
			fGrid.setScrollPosition(row - row % count, count);
			refreshViewer(false);
			return;
		}
		fGotoRow= row;
		if (!getViewer().isRefreshing())
			handleRetrievalDone();
	}

	void handleRetrievalDone() {
		int row= fGotoRow - fGrid.getScrollIndex();
		fGotoRow= -1;
		Table table= getViewer().getTable();
		if (row >= 0 && row < table.getItemCount()) {
			table.setSelection(row);
			table.showSelection();
			getViewer().setSelection(getViewer().getSelection());
		}
	}

	public <T> T getAdapter(Class<T> adapter) {
		if (IContentOutlinePage.class.equals(adapter)) {
			TableOutlinePage page= new TableOutlinePage();
			page.setInput((IDbElementEditorInput)getEditorInput());
			return adapter.cast(page);
		}
		if (IResultPart.class.equals(adapter))
			return adapter.cast(fGrid);
		if (IGotoMarker.class.equals(adapter))
			return adapter.cast(this);
		if (IFindReplaceTarget.class.equals(adapter)) {
			if (fFindTarget == null)
				fFindTarget= new GridFindTarget();
			return adapter.cast(fFindTarget);
		}
		if (IActiveDatabaseProvider.class.equals(adapter)) {
			return adapter.cast(new IActiveDatabaseProvider() {
				public IDatabase getActiveDatabase() {
					return fTable.getDatabase();
				}
			});
		}
		return super.getAdapter(adapter);
	}

	/**
	 * The rows the table holds for paging are released with the editor, and the contributor
	 * forgets it.
	 */
	public void dispose() {
		TableEditorActionContributor contributor= getContributor();
		if (contributor != null)
			contributor.editorClosed(this);
		fTable.flush();
		super.dispose();
	}

	public void setFocus() {
		if (getActivePage() == 0)
			fGrid.getControl().setFocus();
		else
			super.setFocus();
	}

	public void doSave(IProgressMonitor monitor) {
		// Rows are written to the table as they are edited; there is nothing to save.
	}

	public void doSaveAs() {
		// Rows are written to the table as they are edited; there is nothing to save.
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	public boolean isDirty() {
		return false;
	}

	static final class EscapeKeyListener extends KeyAdapter {
		final TableEditor editor;

		EscapeKeyListener(TableEditor editor) {
			this.editor = editor;
		}

		@Override
		public void keyReleased(KeyEvent evt) {
			// The first ESC after a deactivation only clears that flag. A later ESC cancels a pending
			// insert, and -1 means none is pending.
			if (evt.character == '\u001B') {//ESC
				if (editor.fDeactivated) {
					editor.fDeactivated = false;
					return;
				}
				if (editor.fInsertEditRow != -1) {
					editor.cancelInsert();
					return;
				}
			}
		}
	}

	/**
	 * Builds the cell editor for one column and stores it in editors[index].
	 */
	static final class CellEditorCreator implements Runnable {
		final GridHolder holder;

		private final Table table;

		private final IColumn refColumn;

		private final IColumn column;

		private final CellEditor[] editors;

		private final int index;

		CellEditorCreator(GridHolder holder, Table table, IColumn refColumn, IColumn column, CellEditor[] editors, int index) {
			this.holder = holder;
			this.table = table;
			this.refColumn = refColumn;
			this.column = column;
			this.editors = editors;
			this.index = index;
		}

		@Override
		public void run() {
			// The table may be disposed before this runs.
			if (table.isDisposed())
				return;
			// refColumn is attached to the table only while the editor is built and is removed
			// afterwards.
			table.setData(refColumn);

			ICellEditor cellEditor = null;
			String desc = null;
			int dataType = 0;
			if (column != null) {
				Object data = CoreUtilities.getStringUserData(column, 517);
				if (data instanceof String) {
					CellEditorDescriptor descriptor = CellEditorDescriptor
							.getCellEditorById((String) data);
					if (descriptor != null) {
						cellEditor = descriptor.createCellEditor();
						data = CoreUtilities.getStringUserData(column, 518);
						if (data instanceof String)
							cellEditor.configure(null, (String) data);
						desc = descriptor.getDescription();
					}

				}
				int dataTypeOverride = CoreUtilities.getIntUserData(column, 516);
				// Integer.MAX_VALUE means no override, so the column's own data type is used.
				dataType = dataTypeOverride != Integer.MAX_VALUE ? dataTypeOverride
						: column.getDataType();

			}
			// A configured editor is wrapped in an ExtendedCellEditor. Without one, including when
			// column is null, the default table editor is used.
			if (cellEditor != null) {
				editors[index] = this.holder.fEditor.new ExtendedCellEditor(
						table, dataType, this.holder.fEditor.fIsReadOnly, cellEditor, desc);
			} else {
				editors[index] = this.holder.new ExtTableCellEditor(table, index,
						this.holder.fEditor.fIsReadOnly);
			}
			table.setData(null);
		}
	}

	/**
	 * Ends the edit as soon as the editor loses focus.
	 */
	static final class FocusLostDeactivator extends FocusAdapter {
		final ExtendedCellEditor cellEditor;

		FocusLostDeactivator(ExtendedCellEditor editor) {
			this.cellEditor = editor;
		}

		@Override
		public void focusLost(FocusEvent e) {
			cellEditor.deactivate();
		}
	}

	/**
	 * Ctrl+Insert on the log table copies its selection. Other modifiers may be held as well.
	 */
	static final class LogCopyKeyListener extends KeyAdapter {
		final TableEditor editor;

		LogCopyKeyListener(TableEditor editor) {
			this.editor = editor;
		}

		/**
		 * handle key-stroke on log list table
		 */
		@Override
		public void keyReleased(KeyEvent evt) {
			if (evt.keyCode == SWT.INSERT
					&& (evt.stateMask & SWT.CTRL) > 0) {
				TableEditorActionContributor contributor = editor.getContributor();
				// Nothing is copied when the editor has no contributor.
				if (contributor != null) {
					contributor
							.doCopy((IStructuredSelection) editor.fLogViewer
									.getSelection());
				}
			}
		}
	}

	/**
	 * A resized control makes its parent lay out again, so its siblings adjust to the new size.
	 */
	static final class ParentLayoutListener extends ControlAdapter {
		final TableEditor editor;

		ParentLayoutListener(TableEditor editor) {
			this.editor = editor;
		}

		@Override
		public void controlResized(ControlEvent e) {
			((Control) e.widget).getParent().layout();
		}
	}
}
