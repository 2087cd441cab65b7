/*
 * Base for actions that follow the active workbench part and act only when that part is a
 * TableEditor, else getting null.
 */
package dbedit.ui.editor.table;

import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.PartEventAction;

public abstract class TableEditorAction extends PartEventAction {

    public TableEditorAction(String text) {
        super(text);
    }

    protected TableEditor getActiveEditor() {
        IWorkbenchPart part = getActivePart();
        return (part instanceof TableEditor) ? (TableEditor) part : null;
    }

}
