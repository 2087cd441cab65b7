/*
 * Moves the active cell editor of the active table editor one cell left, right, up or down. It
 * finds the active editor column, activating the last used one if none is active, and checks that
 * the target stays inside the table. Then it deactivates the current editor, keeps the row
 * selection and opens an editor on the target cell.
 */
package dbedit.ui.editor.table;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Action for moving the active cell editor around in grids
 */
public class SelectCellAction extends TableEditorAction {

    /**
     * Direction, one of LEFT, RIGHT, UP or DOWN. Any other value makes run do nothing.
     */
    private int fType;

    /**
     * Column used last, reactivated when no cell editor is active.
     */
    private int fPrevColIndex;

    public static final int LEFT = 1;

    public static final int RIGHT = 2;

    public static final int UP = 3;

    public static final int DOWN = 4;

    public SelectCellAction(String text, int type) {
        super(text);
        fType = type;
    }

    @Override
    public void run() {
        TableEditor editor = getActiveEditor();
        if (editor == null)
            return;
        TableViewer viewer = editor.getViewer();
        Table table = viewer.getTable();
        int index = table.getSelectionIndex();
        // The viewer is given the editor's cell editors before the active one is looked up.
        viewer.setCellEditors(editor.getCellEditors());
        int newCol = getFirstActiveCellEditorIndex(viewer);
        if (newCol == -1) {
            return;
        }
        CellEditor cellEditor = viewer.getCellEditors()[newCol];
        switch (fType) {
        case LEFT:
            // Column 0 is never a target, so moving left stops at column 1.
            if (--newCol < 1)
                return;
            break;
        case RIGHT:
            if (++newCol >= table.getColumnCount())
                return;
            break;
        case UP:
            if (--index < 0)
                return;
            break;
        case DOWN:
            if (++index >= table.getItemCount())
                return;
            break;
        default:
            return;
        }
        //save current selection
        TableItem[] selection = table.getSelection();
        // The selection saved just before is set again after the editor is deactivated.
        cellEditor.deactivate();
        if (selection != null)
            table.setSelection(selection);
        Object element = viewer.getElementAt(index);
        if (element == null)
            return;
        viewer.reveal(element);
        editor.editElement(element, newCol);
        // Editing is requested a second time if the first call left the target editor inactive.
        if (viewer.getCellEditors() == null
                || !viewer.getCellEditors()[newCol].isActivated()) {
            editor.editElement(element, newCol);
        }
        fPrevColIndex = newCol;
    }

    /**
     * Returns the index of the first activated editor. Otherwise it activates the editor at
     * fPrevColIndex, clamped to the last editor, and returns that index. It returns -1 when the
     * viewer has no cell editors.
     */
    private int getFirstActiveCellEditorIndex(TableViewer viewer) {
        CellEditor[] editors = viewer.getCellEditors();
        if (editors == null)
            return -1;
        for (int i = 0; i < editors.length; i++) {
            if (editors[i].isActivated())
                return i;
        }
        if (fPrevColIndex >= editors.length)
            fPrevColIndex = editors.length - 1;
        editors[fPrevColIndex].activate();
        return fPrevColIndex;
    }

}
