/*
 * Shows database rows in an SWT table that fills in the background and reports progress. A full
 * refresh hands a ContentObserver to the row content provider, which calls it back as rows arrive.
 * The observer moves each row onto the UI thread, reusing existing table items, and at the end it
 * trims leftover items, restores the earlier selection and signals progress listeners. Column 0
 * always holds a row number offset by the view index, and the other columns come from the table
 * label provider. While a saved selection is held, element equality is compared element by element
 * on Object[] rows.
 */
package dbedit.ui.editor.table;

import dbedit.core.ContentAdapter;
import dbedit.core.IContentObserver;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.editor.table.internal.TableEditorMessages;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;

public class RowTableViewer extends TableViewer {

    /**
     * Set once columns have been packed automatically, so packing happens at most once per viewer.
     */
    boolean fInitial;
    
    /**
     * True from the start of a refresh until retrievalDone, or until a single-element refresh
     * finishes.
     */
    private boolean fRefreshing;

    /**
     * Set by fChangedListener when the user changes the selection during a refresh, which stops
     * the saved selection from being restored.
     */
    private boolean fSelectionHasChanged;

    /**
     * Zero means columns are packed automatically after enough rows arrive.
     */
    int fColumnWidth;

    /**
     * Offset added to every row number shown in column 0.
     */
    private int fViewIndex;

    /**
     * Row number last written into column 0.
     */
    private int fViewFilledIndex;

    private IStatusUpdater fStatusUpdater;

    /**
     * Created lazily and set back to null when it empties, so fireProgressChanged can return
     * early.
     */
    private ListenerList fProgressListeners;

    /**
     * Receives rows from the content provider, usually off the UI thread, and moves each onto the
     * display thread with syncExec.
     */
    static class ContentObserver extends ContentAdapter {

        final boolean updateLabels;

        /**
         * Both the index of the next table row to fill and the number of rows received so far.
         */
        int fCount;

        boolean fConnected;

        /**
         * Row passed to fRetrievedHandler. Because syncExec blocks, the next row cannot overwrite
         * it before the handler has read it.
         */
        Object fElement;

        IRowContentProvider fProvider;

        private Runnable fRetrievedHandler;

        private Runnable fRetrievalDoneHandler;

		final RowTableViewer viewer;

        public ContentObserver(final RowTableViewer viewer, boolean updateLabels) {
			this.viewer = viewer;
            fConnected = true;
            fProvider = viewer.getRowContentProvider();

            // Writes fElement into row fCount. An existing item is reused, and if it already shows
            // the same element it is only relabelled when updateLabels is set. Otherwise a new
            // item is appended.
            fRetrievedHandler = new Runnable() {
                @Override
				public void run() {
                    Table table = viewer.getTable();
                    if (table.isDisposed()) {
                        fConnected = false;
                        return;
                    }
                    TableItem[] items = table.getItems();
                    int index = fCount;
                    if (index < items.length) {
                        // A reused item that held a different element has its data cleared before
                        // being refilled.
                        if (fElement.equals(items[index].getData())) {
                            if (ContentObserver.this.updateLabels)
                                viewer.internalDoUpdateItem(items[index],
                                        fElement, true, index);
                        }
                        else {
                            items[index].setData(null);
                            viewer.internalDoUpdateItem(items[index], fElement,
                                    true, index);
                        }
                    }
                    else
                        viewer.internalDoUpdateItem(new TableItem(table,
                                SWT.NONE, items.length), fElement, true, index);

                    // With no fixed column width, columns are packed once row 200 arrives, so wide
                    // data is readable before a long fetch ends.
                    if (!viewer.fInitial && viewer.fColumnWidth == 0
                            && fCount == 200) {
                        viewer.fInitial = true;
                        viewer.packColumns();
                    }
                    fCount++;
                }
            };

            // Runs when retrieval ends and drops every item past the last row received. Example:
            // 500 old items and fCount 320 disassociate and then remove items 320 to 499.
            fRetrievalDoneHandler = new Runnable() {
                @Override
				public void run() {
                    final Table table = viewer.getTable();
                    if (table.isDisposed())
                        return;

                    BusyIndicator.showWhile(table.getDisplay(),
                            new Runnable() {
                                @Override
								public void run() {
                                    TableItem[] items = table.getItems();

                                    if (fCount < items.length) {

                                        // Items are disassociated from their elements before
                                        // removal, last first.
                                        for (int i = items.length; --i >= fCount;) {
                                            viewer.disassociate(items[i]);
                                        }
                                        table.setRedraw(false);
                                        table.remove(fCount, items.length - 1);
                                        table.setRedraw(true);
                                    }
                                    int itemCount = table.getItemCount();
                                    if (itemCount == 0) {
                                        table.setRedraw(false);
                                        table.removeAll();
                                        table.setRedraw(true);
                                    }
                                    // Packs columns for results shorter than 200 rows, which never
                                    // reached the threshold in fRetrievedHandler.
                                    if (!viewer.fInitial
                                            && viewer.fColumnWidth == 0
                                            && itemCount > 0) {
                                        viewer.fInitial = true;
                                        viewer.packColumns();
                                    }
                                }
                            });
                }
            };
            this.updateLabels = updateLabels;
        }

        @Override
		public void elementRetrieved(Object element) {
            final Table table = viewer.getTable();
            if (table.isDisposed()) {
                fConnected = false;
                return;
            }
            fElement = element;
            table.getDisplay().syncExec(fRetrievedHandler);
        }

        @Override
		public void retrievalDone() {
            final Table table = viewer.getTable();
            if (table.isDisposed())
                return;

            table.getDisplay().syncExec(fRetrievalDoneHandler);

            final RowTableViewer vv = viewer;
            viewer.fRefreshing = false;
            if (table.isDisposed())
                return;
            table.getDisplay().syncExec(new Runnable() {
                @Override
				public void run() {
                    fProvider.getProgressMonitor().done();
                }

            });
            // Selection tracking stops here. The old selection is restored only if the user did
            // not change it and it is non-empty with fewer than 100 elements. Restoring is
            // deferred with asyncExec, and in both branches fSavedSelection ends empty, which
            // returns equals to plain equality.
            viewer.removeSelectionChangedListener(viewer.fChangedListener);
            if (!viewer.fSelectionHasChanged
                    && !viewer.fSavedSelection.isEmpty()
                    && viewer.fSavedSelection.size() < 100) {
                viewer.getTable().getDisplay().asyncExec(new Runnable() {
                    @Override
					public void run() {
                        vv.setSelection(vv.fSavedSelection, true);
                        vv.fSavedSelection = StructuredSelection.EMPTY;
                    }
                });
            } else {
                vv.fSavedSelection = StructuredSelection.EMPTY;
            }
            // Stage 0 with a null message signals that loading has finished.
            viewer.fStatusUpdater.updateStatus(0, null);
            viewer.fireProgressChanged(new IProgressListener.ProgressEvent(IProgressListener.ENDED));
        }

        /**
         * Once the control is disposed the error can only be logged. Otherwise it is shown later
         * on the UI thread.
         */
        @Override
		public void handleException(final Throwable exception) {
            final String msg = TableEditorMessages
                    .getString("Unable_to_retrieve_content_of");
            if (viewer.getControl().isDisposed())
                DbEditPlugin.logError(msg, exception);
            else {
                Display.getDefault().asyncExec(new Runnable() {
                    @Override
					public void run() {
                        internalHandleException(msg, exception);
                    }
                });
            }
        }

        /**
         * Uses the viewer's shell if the control still exists, else the active workbench window's
         * shell. It then ends the provider's progress monitor.
         */
        final void internalHandleException(String msg, Throwable exception) {
            Shell shell = null;
            if (!viewer.getControl().isDisposed())
                shell = viewer.getControl().getShell();
            else {
                shell = DbEditPlugin.getActivePage().getWorkbenchWindow()
                        .getShell();
            }
            DbEditPlugin.handleError(shell, msg, exception);
            fProvider.getProgressMonitor().done();
        }

        @Override
		public boolean isConnected() {
            if (fConnected && !fProvider.getProgressMonitor().isCanceled())
                return true;
            return false;
        }

        @Override
		public void subProcess(int number) {
            switch (number) {
            case 0:
                viewer.fStatusUpdater.updateStatus(number, "Getting Columns...");
                break;
            case 1:
                viewer.fStatusUpdater.updateStatus(number,
                        TableEditorMessages.getString("selecting_msg"));
                break;
            case 2:
                viewer.fStatusUpdater.updateStatus(number,
                        TableEditorMessages.getString("fetching_msg"));
                break;
            case 3:
                viewer.fStatusUpdater.updateStatus(number,
                        TableEditorMessages.getString("rows_msg"));
                break;
            }

        }
    }

    /**
     * Selection taken at the start of a full refresh. Its non-emptiness switches the comparison
     * mode in equals.
     */
    IStructuredSelection fSavedSelection = StructuredSelection.EMPTY;

    private ISelectionChangedListener fChangedListener = new ISelectionChangedListener() {

        @Override
		public void selectionChanged(SelectionChangedEvent event) {
            fSelectionHasChanged = true;
        }

    };

    public RowTableViewer(org.eclipse.swt.widgets.Table table, int columnWidth) {
        super(table);
        fColumnWidth = columnWidth;
        table.addDisposeListener(new DisposeListener() {
            @Override
			public void widgetDisposed(DisposeEvent e) {
                fireProgressChanged(new IProgressListener.ProgressEvent(IProgressListener.ENDED));
            }
        });
    }

    @Override
	protected void internalRefresh(Object element, boolean updateLabels) {
        fRefreshing = true;
        fireProgressChanged(new IProgressListener.ProgressEvent(IProgressListener.STARTED));
        // An active cell editor is deactivated before rows are replaced under it.
        applyCellEditorValue();
        if (element == null || element.equals(getRoot())) {
            addSelectionChangedListener(fChangedListener);
            fSelectionHasChanged = false;
            fSavedSelection = (IStructuredSelection) getSelection();
            IContentObserver observer = new ContentObserver(this, updateLabels);
            getRawChildren(element, observer);
        }
        else {
            Widget w = findItem(element);
            if (w != null)
                updateItem(w, element);

            fRefreshing = false;
            fireProgressChanged(new IProgressListener.ProgressEvent(IProgressListener.ENDED));
        }

    }

	/**
	 * Stores the element on the item and builds all column texts. Example: fViewIndex 100 and row
	 * 0 give "101" in column 0. Column 0 is filled before the loop, which starts at column 1.
	 */
	protected void internalDoUpdateItem(Widget widget, Object element,
            boolean fullMap, int row) {
        if (!(widget instanceof TableItem))
            return;
        TableItem item = (TableItem) widget;
        // remember element we are showing
        item.setData(element);

        // update label
        IBaseLabelProvider prov = getLabelProvider();
        ITableLabelProvider tprov = (ITableLabelProvider)prov;
		int columnCount = getTable().getColumnCount();
        String[] strings = new String[columnCount];
        fViewFilledIndex = row + fViewIndex + 1;
        if (columnCount > 0)
            strings[0] = Integer.toString(fViewFilledIndex);

        for (int column = 1; column < columnCount; column++) {
            strings[column] = tprov.getColumnText(element, column);
        }
        item.setText(strings);
    }

    /**
     * Deactivates the first activated cell editor, if there is one.
     */
    private void applyCellEditorValue() {
        CellEditor[] cellEditors = getCellEditors();
        if (cellEditors == null)
            return;
        CellEditor c = null;
        for (int i = 0; i < cellEditors.length; i++)
            if (cellEditors[i] != null && cellEditors[i].isActivated()) {
                c = cellEditors[i];
                break;
            }
        if (c == null)
            return;
        c.deactivate();
    }

    /**
     * A null parent fetches nothing, so the observer gets no callbacks.
     */
    protected void getRawChildren(Object parent, IContentObserver observer) {
        if (parent != null)
            getRowContentProvider().getRows(parent, observer);
    }

    @Override
	public void setContentProvider(IContentProvider provider) {
        // Guarantees that the cast in getRowContentProvider succeeds.
        Assert.isTrue(provider instanceof IRowContentProvider);
        super.setContentProvider(provider);
    }

    protected IRowContentProvider getRowContentProvider() {
        return (IRowContentProvider) getContentProvider();
    }

    /**
     * Sizes each column to its content. Column 0 is skipped unless the show_row_ruler preference
     * is set.
     */
    public void packColumns() {
        Table table = getTable();
        TableColumn[] columns = table.getColumns();
        table.setRedraw(false);
        IPreferenceStore store = DbEditPlugin.getDefault().getPreferenceStore();
        boolean showRowNumbers = store
                .getBoolean("show_row_ruler");
        for (int i = showRowNumbers ? 0 : 1; i < columns.length; i++) {
            columns[i].pack();
        }
        table.setRedraw(true);
    }

    /**
     * Shares the client width, minus borders and column 0, across the remaining columns.
     * Fractional parts accumulate in sum, so a pixel is added when they cross a whole number.
     * Example: 101 pixels over two columns gives width 50.5, so the first gets 51 and the second
     * 50.
     */
    public void fitColumns() {
        Table table = getTable();
        TableColumn[] columns = table.getColumns();
        table.setRedraw(false);
        int areaWidth = table.getClientArea().width - 2
                * table.getBorderWidth()
                - (columns.length > 0 ? columns[0].getWidth() : 0);
        int columnsLength = columns.length - (columns.length > 1 ? 1 : 0);
        float width = areaWidth / (float) columnsLength;
        float off = width - (int) width;
        float sum = 0;

        for (int i = 1; i < columns.length; i++) {
            sum += off;
            columns[i].setWidth((int) (width + (sum % 1)));
        }
        table.setRedraw(true);

    }

    public boolean isRefreshing() {
        return fRefreshing;
    }

    public void setStatusUpdater(IStatusUpdater updater) {
        fStatusUpdater = updater;
    }

    /**
     * Check if two objects are deemed to be equal. While a selection is saved,
     * this compares two Object[] element-wise instead of by identity.
     * 
     * @param a
     * @param b
     * @return true if the objects are deemed to be equal
     */
    @Override
	public boolean equals(Object a, Object b) {
        // During a refresh with a saved selection, rows are compared as arrays element by element,
        // and any pair that is not two arrays counts as unequal.
        if (fSavedSelection != null && !fSavedSelection.isEmpty()) {
            if (a instanceof Object[] && b instanceof Object[]) {
                Object[] a1 = (Object[]) a;
                Object[] b1 = (Object[]) b;
                if (a1.length != b1.length) {
                    return false;
                }
                for (int i = 0; i < b1.length; i++)
                    if (a1[i] != b1[i] && (a1[i] == null
                            || !a1[i].equals(b1[i])))
                        return false;
                return true;
            } else {
                return false;
            }
        }
        if (a != null && a.equals(b))
            return true;
        return false;
    }

    @Override
	protected Widget doFindItem(Object element) {
        TableItem[] children = getTable().getItems();
        for (int i = 0; i < children.length; i++) {
            TableItem item = children[i];
            Object data = item.getData();
            if (data != null && equals(data, element)) {
                return item;
            }
        }
        return null;
    }

    public void setViewIndex(int i) {
        fViewIndex = i;
    }

    public int getViewFilledIndex() {
        return fViewFilledIndex;
    }

    public void addProgressListener(IProgressListener listener) {
        if (fProgressListeners == null)
            fProgressListeners = new ListenerList();
        fProgressListeners.add(listener);
    }

    public void removeProgressListener(IProgressListener listener) {
        if (fProgressListeners == null)
            return;
        fProgressListeners.remove(listener);
        if (fProgressListeners.isEmpty())
            fProgressListeners = null;
    }

    /**
     * With the table disposed, listeners are called at once on the current thread. Otherwise each
     * call is posted with asyncExec to the display thread.
     */
    protected void fireProgressChanged(final IProgressListener.ProgressEvent event) {
        if (fProgressListeners == null)
            return;
        Object[] listeners = fProgressListeners.getListeners();
        for (int i = 0; i < listeners.length; i++) {
            final IProgressListener l = (IProgressListener) listeners[i];
            Table table = getTable();
            if (table.isDisposed()) {
                l.progressChanged(event);
            }
            else {
                table.getDisplay().asyncExec(new Runnable() {
                    @Override
					public void run() {
                        l.progressChanged(event);
                    }
                });
            }
        }
    }

}
