package dbedit.ui.editor.table;

import dbedit.core.DataException;
import dbedit.core.DbEditCore;
import dbedit.core.IColumn;
import dbedit.core.IExpression;
import dbedit.core.IOperator;
import dbedit.core.IQueryBuilder;
import dbedit.core.ITable;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.editor.table.internal.TableEditorMessages;
import dbedit.ui.internal.SharedMessages;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

/**
 * Popup action that narrows the table editor to the selected rows. fillMenu stores the selection
 * that run later reads, so fillMenu must come first.
 */
public class RestrictToSelectionAction extends TableEditorAction {
  private IStructuredSelection fSelection;

  public RestrictToSelectionAction() {
    super(TableEditorMessages.getString("RestrictToSelectionAction.text")); //$NON-NLS-1$
    
    PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "dbedit.ui.tableEditor_restrict_to_selection");
  }
  
  public void run() {
    TableEditor editor = getActiveEditor();
    if (editor == null) return;
    
    ITable table = editor.getTableFromEditorInput();
    DisplayOptions options = editor.getGrid().getOptions();
    
    // createFilterClause returns null when the columns cannot be read, and that null is still
    // passed to changeFilter.
    editor.changeFilter(createFilterClause(table, options));
  }

  /**
   * Creates the filter clause based on the selected rows.
   */
  private String createFilterClause(ITable table, DisplayOptions options) {
    IQueryBuilder builder = DbEditCore.getQueryBuilder(table.getDatabase());
    IColumn columns[] = null;    
    
    try {  
      columns = table.getColumns();
    } catch (DataException e) {
      DbEditPlugin.handleError(SharedMessages.getString("columns_error"), e); //$NON-NLS-1$
      return null;
    }
    
    IExpression filter = null;
    // With a primary key, only key columns identify a row. Without one, every column is compared.
    boolean hasPrimaryKey = hasPrimaryKey(columns);
    Object rows[] = fSelection.toArray();

    // process all selected rows
    for (int rc =0; rc < rows.length; rc++) {
      // Each selected element is expected to be an Object[] of cell values. Rows whose length
      // differs from the column count are left out of the filter.
      Object cols[] = (Object[])rows[rc];
      
      // is this a row and not a summary row?
      if (cols.length == columns.length) {
        // traverse all colums of the current row
        IExpression row = null;

        for (int cc = 0; cc < cols.length; cc++) {
          // if we have a primary key only primary key columns are used
          if (!hasPrimaryKey || columns[cc].isPrimaryKey()) {
            Object val = cols[cc];
            
            // Binary cells are converted with the display options, so the comparison uses the text
            // the grid shows.
            if (val instanceof byte[]) {
              val = EncodingSupport.convertToView(val, options);
            }
            
            IExpression col = builder.createExpression(columns[cc], val, IOperator.EQ, true);

            // Column terms within a row are chained with AND, and rows are chained with OR
            // below.
            if (row == null) row = col;
            else row = builder.createExpression(row, col, IOperator.AND, true);
          }
        }

        if (filter == null) filter = row;
        else filter = builder.createExpression(filter, row, IOperator.OR,  true);
      }
    }

    if (filter == null) return null;

    return String.valueOf(filter.getValue());
  }
  
  /**
   * Returns true if there is at least one primary key column.
   */
  private boolean hasPrimaryKey(IColumn columns[]) {
    for (int i=0; i < columns.length; i++) {
      if (columns[i].isPrimaryKey()) return true;
    }
    return false;
  }

  // method defined in TableEditorAction
  public void fillMenu(IMenuManager popup, ISelection selection) {
    if (selection.isEmpty() || !(selection instanceof IStructuredSelection)) {
      return;
    }

    // Empty or non-structured selections add nothing to the popup.
    fSelection = (IStructuredSelection)selection;
    popup.add(this);
  }
}
