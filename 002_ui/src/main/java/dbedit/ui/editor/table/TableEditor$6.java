package dbedit.ui.editor.table;

import dbedit.core.IColumn;
import dbedit.internal.core.CoreUtilities;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Table;

/**
 * Builds the cell editor for one column and stores it in editors[index].
 */
final class TableEditor$6 implements Runnable {
    final TableEditor.GridHolder holder;

    private final Table table;

    private final IColumn refColumn;

    private final IColumn column;

    private final CellEditor[] editors;

    private final int index;

    TableEditor$6(TableEditor.GridHolder holder, Table table, IColumn refColumn, IColumn column, CellEditor[] editors, int index) {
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
            editors[index] = this.holder.this$0.new ExtendedCellEditor(
                    table, dataType, this.holder.this$0.fIsReadOnly, cellEditor, desc);
        } else {
            editors[index] = this.holder.new ExtTableCellEditor(table, index,
                    this.holder.this$0.fIsReadOnly);
        }
        table.setData(null);
    }
}
