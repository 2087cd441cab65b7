package dbedit.ui.internal;

import dbedit.core.DataException;
import dbedit.core.IColumn;
import dbedit.core.IContainer;
import dbedit.core.IDbElement;
import dbedit.core.IDynamic;
import dbedit.core.ITable;
import dbedit.internal.core.CoreUtilities;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.DbElementContentProvider;
import dbedit.ui.DbElementLabelProvider;
import dbedit.ui.editor.sql.SQLSourceViewerConfiguration;
import dbedit.ui.views.TablesView;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;
import org.eclipse.ui.PlatformUI;

/**
 * Property Page implementation for a table element.
 */
public class TablePropertyPage extends PropertyPage implements IRunnableContext {

    /**
     * Editable only when the table is dynamic, and applyName reads it only for IDynamic tables.
     * With no table it stays empty and enabled.
     */
    private Text fNameText;
    /**
     * Read-only field showing the database type name of the last selected column.
     */
    private Text fDDLName;

    // SQL editor
    private SourceViewer fSourceViewer;

    // Columns viewer
    private ContentViewer fColumnsViewer;


    /**
     * Keeps the per-column working copies that applyColumns reads through getWorkinCopy.
     */
    private TypeMappingViewer fTypeMappingViewer;

    /**
     * Created in contributeButtons and passed to ModalContext by run(...), so the button bar must
     * exist before run(...) is called.
     */
    ProgressMonitorPart    fMonitorPart;
    /**
     * Last SQL text known to be applied. applyTable compares the document against it to skip
     * unchanged text, and it is null after blank SQL was applied.
     */
    private String         fSqlString;

    /**
     * Marks a column as changed by prefixing ">" to the usual label.
     */
    private static class ChangedColumnLabelProvider extends DbElementLabelProvider {
        final TablePropertyPage page;
        ChangedColumnLabelProvider(TablePropertyPage page) {
            this.page = page;
        }
        public String getText(Object element) {
            if (element instanceof IColumn) {
                IColumn column = (IColumn)element;
                // data type override (516)
                Object ovr = column.getUserData(516);
                // a column is marked as changed if it has a data type override
                // or an associated editor (517)
                Object editor = column.getUserData(517);
                // For example, a column labelled "ID" with an override under 516 is shown as
                // ">ID".
                if (ovr != null || editor != null)
                    return new StringBuffer(">").append(super.getText(element)).toString();
            }
            return super.getText(element);
        }
    }
    /**
     * Returns only a wait label. The real widgets are built later on the UI thread, so
     * fSourceViewer, fColumnsViewer and fTypeMappingViewer stay null until that runnable has run.
     */
    protected Control createContents(Composite parent) {
        final Shell shell = getShell();
        final Composite control = new Composite(parent, SWT.NONE);
        control.setLayout(new GridLayout());

        // we want the patient message
        final Label label = new Label(control, SWT.NONE);
        label.setText(SharedMessages.getString("TablePropertyPage.patient_msg")); //$NON-NLS-1$

        // build the contents asynchronously and show busy cursor meanwhile
        shell.getDisplay().asyncExec(new Runnable() {
            public void run() {
                 BusyIndicator.showWhile(shell.getDisplay(), new Runnable() {
                     public void run() {
                        createUpperSection(control);
                        SashForm sash = new SashForm(control, SWT.VERTICAL);
                        GridData data = new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL |
                            GridData.FILL_BOTH | GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL);
                        sash.setLayoutData(data);
                        TablePropertyPage.this.createSourceEditor(sash);
                        TablePropertyPage.this.createColumnViewer(sash);
                        // Splits the space between the SQL editor (45) and the columns area (55).
                        sash.setWeights(new int[] {45, 55});

                        // once everything is setup, remove the wait label 
                        label.dispose();
                        control.layout();
                        Dialog.applyDialogFont(control);
                    }
                });
            }
        });

        shell.addShellListener(new ShellAdapter() {
            public void shellClosed(ShellEvent e) {
                if (fMonitorPart != null && !fMonitorPart.isCanceled()) {
                    // cancelation requested so lets routine to stop
                    fMonitorPart.setCanceled(true);
                }
            }
        });

        // This call applies the font to the wait label. The widgets built later get it from the
        // call inside the runnable.
        Dialog.applyDialogFont(control);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "dbedit.ui.tablePropertyPage"); //$NON-NLS-1$
        return control;
    }

    /**
     * Adds the progress monitor as an extra cell in the button bar.
     */
    protected void contributeButtons(Composite parent) {
        // squeeze the progress monitor into the button bar
        fMonitorPart = new ProgressMonitorPart(parent, new GridLayout(), 10);
        fMonitorPart.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // the button bar layout needs one more column for the monitor
        ((GridLayout)parent.getLayout()).numColumns++;
        parent.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    }

    /**
     * Uses a two-column grid where every widget spans both columns, so the label, the name field
     * and the SQL label each sit on their own row.
     */
    protected void createUpperSection(Composite parent) {
        ITable table = getTable();
        // first the name field plus label
        Composite control = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        control.setLayout(layout);
        GridData data = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_FILL);
        control.setLayoutData(data);
        Label label = new Label(control, SWT.NONE);
        label.setText(SharedMessages.getString("TablePropertyPage.name_label")); //$NON-NLS-1$
        data = new GridData(GridData.GRAB_HORIZONTAL|GridData.HORIZONTAL_ALIGN_FILL);
        data.horizontalSpan = 2;
        label.setLayoutData(data);
        fNameText = new Text(control, SWT.BORDER);
        if (table != null) {
            fNameText.setText(table.getName());

            // allow to edit the name of the table only if it's dynamic
            fNameText.setEnabled(table.isDynamic());
        }
        data = new GridData(GridData.GRAB_HORIZONTAL|GridData.HORIZONTAL_ALIGN_FILL);
        data.horizontalSpan = 2;
        fNameText.setLayoutData(data);

        // and now a label for the sql
        label = new Label(control, SWT.NONE);
        label.setText(SharedMessages.getString("TablePropertyPage.sql_label")); //$NON-NLS-1$
        data = new GridData(GridData.GRAB_HORIZONTAL|GridData.HORIZONTAL_ALIGN_FILL);
        data.horizontalSpan = 2;
        label.setLayoutData(data);
    }

    /**
     * Dereferences getTable() without a check, so the page element must be an ITable when this
     * runs.
     */
    protected void createSourceEditor(Composite parent) {
        IDocumentPartitioner partitioner;
        ITable table = getTable();

        // create the text viewer
        fSourceViewer = new SourceViewer(parent, null, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);

        // get the sql content (user data KEY_QUERY) and set it
        Object obj = table.getUserData(ITable.KEY_QUERY);
        // A stored value under KEY_QUERY is used only if it is a String. Otherwise a select over all
        // columns is generated.
        if (obj instanceof String)
            fSqlString = (String)obj;
        if (fSqlString == null)
            fSqlString = getFullSelectSql(table);
        Document document = new Document(fSqlString);

        // needs colouring
        fSourceViewer.configure(new SQLSourceViewerConfiguration(this));

        // Setup the document partitioning
        partitioner = DbEditPlugin.getDefault().getTextTools().createDocumentPartitioner();
        // The partitioner is registered on the document first and then connected, both before the
        // viewer receives the document, so partitions exist when it is first displayed.
        document.setDocumentPartitioner("___sql_partitioning", partitioner); //$NON-NLS-1$
        partitioner.connect(document);

        fSourceViewer.setEditable(true);
        fSourceViewer.setDocument(document);

        // add keybindings
        fSourceViewer.getControl().addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                TablePropertyPage.this.handleKeyPressed(e);
            }
        });

        // add keybindings
        fSourceViewer.getTextWidget().addVerifyKeyListener(new VerifyKeyListener() {
            public void verifyKey(VerifyEvent event) {
                TablePropertyPage.this.handleVerifyKeyPressed(event);
            }
        });
    }

    /** Keybinding handler */
    final void handleKeyPressed(KeyEvent evt) {
        // no ctrl get out
        if ((evt.stateMask & SWT.CTRL) == 0)
            return;
        // With CTRL held, letters arrive as control characters (letter minus 0x40): F is 0x06, Z
        // is 0x1a, Y is 0x19. CTRL+Space arrives as ' '.
        switch(evt.character) {
            case 0x06: // CTRL-F
                // Plain CTRL+F does nothing. Only CTRL+SHIFT+F formats.
                if ((evt.stateMask & SWT.SHIFT) > 0)
                    fSourceViewer.doOperation(ISourceViewer.FORMAT);
                break;
            case 0x1a:
                fSourceViewer.doOperation(ITextOperationTarget.UNDO);
                break;
            case 0x19:
                fSourceViewer.doOperation(ITextOperationTarget.REDO);
                break;
            case ' ':
                fSourceViewer.doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
                fSourceViewer.getControl().setFocus();
        }
    }

    /** Better preselecting content proposal handler */
    private void handleVerifyKeyPressed(VerifyEvent event) {
        // ignore no data
        if (!event.doit)
            return;
        // no ctrl get out
        if ((event.stateMask & SWT.CTRL) == 0)
            return;
        // These must be the same keys that handleKeyPressed handles. Clearing doit stops the
        // widget from inserting the character or running its own binding.
        switch(event.character) {
            case 0x06: // CTRL-F
            case 0x1a: // CTRL-Z
            case 0x19: // CTRL-Y
            case ' ':  // CTRL-[space]
                // make sure the key combination does not steal away others
                event.doit = false;
                break;
        }
    }

    protected void createColumnViewer(Composite parent) {
        SashForm control = new SashForm(parent, SWT.HORIZONTAL);

        // create tree viewer and patch the default equals method
        fColumnsViewer = new TreeViewer(control, SWT.H_SCROLL | SWT.V_SCROLL | SWT.SINGLE | SWT.BORDER) {
            // Calls the default with the arguments swapped, so element B decides the equality.
            protected boolean equals(Object elementA, Object elementB) {
                return super.equals(elementB, elementA);
            }
        };
        fColumnsViewer.setContentProvider(new DbElementContentProvider(512, true));
        fColumnsViewer.setLabelProvider(new ChangedColumnLabelProvider(this));
        // The columns are listed under the page element.
        fColumnsViewer.setInput(getElement());

        // create the type mapping viewer
        fTypeMappingViewer = createTypeMappingViewer(control);
        // The viewer stays empty until a column is selected, because its content provider returns
        // no elements for a non-IColumn input.
        fTypeMappingViewer.setInput(null);

        fColumnsViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                TablePropertyPage.this.handleColumnSelectionChanged((IStructuredSelection)event.getSelection());
            }
        });
        control.setWeights(new int[] { 45, 55 });
    }

    /**
     * An empty selection gives a null column. That clears the mapping viewer but leaves the
     * previous type name in fDDLName.
     */
    protected void handleColumnSelectionChanged(IStructuredSelection selection) {
        IColumn column = (IColumn)selection.getFirstElement();
        fTypeMappingViewer.setInput(column);
        fTypeMappingViewer.setSelection(column);
        if (column != null)
            fDDLName.setText(column.getTypeName());
    }

    /**
     * Besides returning the viewer, this also assigns fDDLName and fTypeMappingViewer.
     */
    protected TypeMappingViewer createTypeMappingViewer(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout;
        // create name/label for DDL type
        layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        composite.setLayout(layout);
        Label ddlName = new Label(composite, SWT.NONE);
        ddlName.setText(SharedMessages.getString("TablePropertyPage.ddl_label"));  //$NON-NLS-1$
        fDDLName = new Text(composite, SWT.BORDER);
        fDDLName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        fDDLName.setEditable(false);

        // create the type mapping viewer
        fTypeMappingViewer = new TypeMappingViewer(composite);
        fTypeMappingViewer.setContentProvider(new IStructuredContentProvider() {
            public Object[] getElements(Object inputElement) {
                if (!(inputElement instanceof IColumn))
                    return new Object[] { };
                // Three rows: the column name, its database type name, and the type string of its
                // data type.
                Object[] elements = new Object[3];
                IColumn column = (IColumn)inputElement;
                elements[0] = column.getCompleteName(false);
                elements[1] = column.getTypeName();
                elements[2] = CoreUtilities.getTypeString(column.getDataType());
                return elements;
            }
            public void dispose() { }
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) { }
        });
        fTypeMappingViewer.setLabelProvider(new LabelProvider());
        GridData data = new GridData();
        data.horizontalSpan = 2;
        fTypeMappingViewer.getControl().setLayoutData(data);
        return fTypeMappingViewer;
    }

    /** Override performDefaults to restore the original SQL statement */
    protected void performDefaults() {
        // clear the SQL so it gets regenerated, and drop the column overrides
        fSourceViewer.getDocument().set("");  //$NON-NLS-1$
        // An empty document makes applyTable store null under KEY_QUERY and set fSqlString to null.
        // doPerformChange(null) then regenerates the full select.
        ITable table = getTable();
        IColumn[] columns = getColumns();
        for (int i = 0; i < columns.length; i++) {
            columns[i].setUserData(516, null, false);
            columns[i].setUserData(517, null, false);
        }
        if (table != null)
            table.setUserData(ITable.KEY_CHANGED, null, true);
        fColumnsViewer.refresh();
        // Re-applying the current selection refreshes the mapping viewer and the DDL field after
        // the overrides were dropped.
        fColumnsViewer.setSelection(fColumnsViewer.getSelection());
        performOk();
    }

    /**
     * applyColumns runs before applyTable, so the KEY_CHANGED flag is already set when the SQL is stored
     * and the table is refreshed.
     */
    public boolean performOk() {
        ITable table = getTable();
        // Returning false keeps the dialog open when the element is not a table.
        if (table == null)
            return false;
        applyName(table);
        applyColumns(table);
        applyTable(table);

        // refresh the columns viewer
        fColumnsViewer.refresh();

        // update all elements plus their parents afterwards
        updateElementsAndParents(new Object[] { getElement() });
        return true;
    }

    /**
     * The update runs 500 ms later on the display thread. If the Tables view is not open, nothing
     * is updated.
     */
    public void updateElementsAndParents(final Object[] elements) {
        fColumnsViewer.getControl().getDisplay().timerExec(500, new Runnable() {
            public void run() {
                TablesView view = DbEditPlugin.findTablesView();
                if (view == null)
                    return;
                doUpdateElementsAndParents(view.getTreeViewer(), elements);
            }
        });
    }
    /**
     * Elements that are not IDbElement are skipped. Each collected parent is updated exactly once,
     * after all the elements.
     */
    private void doUpdateElementsAndParents(TreeViewer viewer, Object[] elements) {
        // update the DbElements and the parents
        List parents = new ArrayList();
        for (int i = 0; i < elements.length; i++) {
            if (elements[i] instanceof IDbElement) {
                IContainer parent = ((IDbElement)elements[i]).getContainer();
                // collect parents up to the container of type 16
                while (parent != null && parent.getType() != 16 && !parents.contains(parent)) {
                    parents.add(parent);
                    parent = parent.getContainer();
                }
                viewer.update(elements[i], null);
            }
        }
        for (int i = 0, n = parents.size(); i < n; i++)
            viewer.update(parents.get(i), null);
    }

    /** Refresh the columns viewer and the SQL document */
    private void doPerformChange(String newSql) {
        // With null SQL the select is regenerated from the current columns and fSqlString is reset
        // to it, so later applies compare against the generated text.
        ITable table = getTable();
        if (table == null)
            return;
        fColumnsViewer.refresh();
        IDocument document = fSourceViewer.getDocument();
        String s;
        if (newSql != null)
            s = newSql;
        else
            s = fSqlString = getFullSelectSql(table);
        document.set(s);
        fSourceViewer.refresh();
    }

    /** Apply the new table name */
    private void applyName(ITable table) {
        // A non-dynamic table is never renamed. An unchanged name returns without touching user
        // data.
        if (table instanceof IDynamic) {
            String name = table.getName();
            String newName = fNameText.getText();
            if (newName.equals(name))
                return;
            ((IDynamic)table).setName(newName);
            table.setUserData(-1, null, true);
        }
    }

    /** Apply the SQL statement */
    private void applyTable(ITable table) {
        // apply SQL changes
        String newSql = fSourceViewer.getDocument().get();
        // Unchanged text returns without storing or refreshing anything. Whitespace-only text such
        // as "  \n" is stored as null, which falls back to the generated select.
        if (newSql.equals(fSqlString))
            return;
        else if (newSql.trim().length() == 0)
            newSql = null;

        // store the SQL as user data (KEY_QUERY) and fire a change
        table.setUserData(ITable.KEY_QUERY, newSql, true);
        try {
            // get the metadata for the table from the database 
            table.refresh();
        } catch (DataException e) {
            DbEditPlugin.logError("Cannot refresh the table", e); //$NON-NLS-1$
        }
        // Set before the async runnable is queued, so doPerformChange shows the applied text. The
        // runnable runs only after performOk has returned.
        fSqlString = newSql;
        // update the UI later with busy cursor
        getShell().getDisplay().asyncExec(new Runnable() {
            public void run() {
                // nothing to do once the page is disposed
                if (TablePropertyPage.this.getControl().isDisposed())
                    return;
                BusyIndicator.showWhile(TablePropertyPage.this.getShell().getDisplay(), new Runnable() {
                    public void run() {
                        doPerformChange(fSqlString);
                    }
                });
            }
        });
    }

    /** Apply the column changes */
    private void applyColumns(ITable table) {
        // Only columns with a working copy are checked. Any change sets the KEY_CHANGED flag on the table,
        // once.
        IColumn[] columns = getColumns();
        boolean longDatatypeFlagsChanged = false;
        for (int i = 0; i < columns.length; i++) {
            IColumn column = columns[i];
            TypeMappingViewer.Cache cache = fTypeMappingViewer.getWorkinCopy(column);
            if (cache != null) {
                // check for column data type overrides
                Object data = column.getUserData(516);
                // The comparison base is the stored override, or the column's own type if none is
                // stored. Choosing the column's own type with no stored override therefore writes
                // nothing.
                int previousDataType = (data instanceof Integer) ? ((Integer)data).intValue(): column.getDataType();
                // Integer.MAX_VALUE in the working copy means no override was chosen.
                if (cache.dataTypeOverride != Integer.MAX_VALUE && cache.dataTypeOverride != previousDataType) {
                    column.setUserData(516, new Integer(cache.dataTypeOverride), false);
                    longDatatypeFlagsChanged = true;
                }
                // check for column editor changes
                Object editor = column.getUserData(517);
                Object config = column.getUserData(518);
                if (!Objects.equals(cache.associatedEditor, editor) || !Objects.equals(cache.editorConfig, config)) {
                    column.setUserData(517, cache.associatedEditor, false);
                    column.setUserData(518, cache.editorConfig, false);
                    longDatatypeFlagsChanged = true;
                }
            }
        }
        if (longDatatypeFlagsChanged)
            table.setUserData(ITable.KEY_CHANGED, new Boolean(true), true);
    }

    /**
     * Returns a stub for all columns of the table that can
     * be reused as SQL expression
     * @param table the table to create the stub for
     * @return a select expression of all columns
     */
    private String getFullSelectSql(ITable table) {
        // For columns A and B of table T this gives "select A,B from T", using the names as
        // getCompleteName(true) returns them. With no columns, including after a failed column
        // lookup, it gives "select * from T".
        StringBuffer sb = new StringBuffer();
        sb.append("select ");
        IColumn[] columns = getColumns();
        for (int i = 0; i < columns.length; i++) {
            if (i > 0)
                sb.append(',');
            sb.append(columns[i].getCompleteName(true));
        }
        // no columns known, select all
        if (columns.length == 0) {
            sb.append("*");
        }
        sb.append(" from ");
        sb.append(table.getCompleteName(true));
        return sb.toString();
    }

    /**
     * return the table
     * @return ITable the table or <code>null</code> if none
     */
    protected ITable getTable() {
        // Null whenever the page element is not an ITable.
        IAdaptable adapter = getElement();
        if (adapter instanceof ITable)
            return (ITable)adapter;
        else
            return null;
    }

    /**
     * return the table's columns
     * @return IColumn[] return the columns
     */
    protected IColumn[] getColumns() {
        // Never returns null. On a DataException an error is shown and an empty array is returned.
        ITable table = getTable();
        if (table != null) {
            try {
                return table.getColumns();
            } catch (DataException e) {
                DbEditPlugin.handleError(this.getShell(), SharedMessages.getString("columns_error"), e); //$NON-NLS-1$
            }
        }
        // return an empty array instead
        return new IColumn[0];
    }

    ///////////////////////
    // interface IRunnableContext
    public void run(boolean fork, boolean cancelable, IRunnableWithProgress runnable)
        throws InvocationTargetException, InterruptedException {
        // show a wait cursor while the runnable executes
        Cursor cursor = new Cursor(this.getShell().getDisplay(), SWT.CURSOR_WAIT);
        // Both cursors are reset before the cursor is disposed, so no control keeps a disposed
        // cursor.
        getShell().setCursor(cursor);
        fSourceViewer.getControl().setCursor(cursor);
        try {
            // With fork set, the runnable runs in another thread while the event loop keeps
            // spinning. Progress goes to fMonitorPart.
            ModalContext.run(runnable, fork, fMonitorPart, getShell().getDisplay());
        } finally {
            fSourceViewer.getControl().setCursor(null);
            getShell().setCursor(null);
            cursor.dispose();
        }
    }
}
