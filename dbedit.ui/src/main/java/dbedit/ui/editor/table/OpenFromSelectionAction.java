package dbedit.ui.editor.table;

import dbedit.core.DataException;
import dbedit.core.DbEditCore;
import dbedit.core.IColumn;
import dbedit.core.IExpression;
import dbedit.core.IOperator;
import dbedit.core.IQueryBuilder;
import dbedit.core.ITable;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.DbElementImageDescriptor;
import dbedit.ui.Images;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * An action to open the selected content of a column in the referenced
 * table. The menu item contains the column name and the referenced
 * table name. Only columns related by a foreign key can be opened.
 * 
 */
public class OpenFromSelectionAction
	extends TableEditorAction 
{
	
	/**
	 * An action to open the selected content of a column of a foreign 
	 * key constraint in the referenced table.
	 */
	private static class ColumnAction
		extends Action 
	{
		
		private IColumn fColumn;
		private Object[] fValues;
		private final OpenFromSelectionAction fAction;

		public ColumnAction(OpenFromSelectionAction action, IColumn column, Object[] values) 
		{
			fAction = action;
			
			// Build text for menu item: column name and referenced table name.
			String text = column.getName();
			
			IColumn reference = null;
			// If the reference lookup fails, the menu text shows only the column name.
			try {
				reference = column.getReferenceColumn();
			} catch (DataException e) {
				// Ignored; the text shows only the column name.
			}
			
			if (reference != null)
				text += " -> " //$NON-NLS-1$
					+ reference.getTable().getName();
				
			setText(text);
			
			fColumn = column;
			fValues = values;

			setImageDescriptor(DESC_COLUMN);
		}

		/*
		 * @see IAction#run()
		 */
		public void run() 
		{
			// Execute the action.
			fAction.openTable(fColumn, fValues);
		}
		
	}
	
	/** Image description for columns. */
	private static final DbElementImageDescriptor DESC_COLUMN = new DbElementImageDescriptor(
		Images.getImageDescriptor("icons/full/obj16/column_obj.gif"), //$NON-NLS-1$
		2);


	/**
	 * Creates this class.
	 */
	public OpenFromSelectionAction()
	{
		// Create action without text.
		super(null);
	}

	/*
	 * @see TableEditorAction#fillMenu()
	 */
	public void fillMenu(IMenuManager menu, ISelection selection)
	{
		// We must have some selection on which we can work.
		if (selection.isEmpty() ||
			!(selection instanceof IStructuredSelection))
			return;

		// Get the selections parent.
		TableEditor editor = getActiveEditor();
		if (editor == null)
			return;

		ITable table = editor.getTableFromEditorInput();
		if (table == null)
			return;
		
		// Build sub menu for convenience.
		IColumn[] columns = null;
		try {
			columns = table.getColumns();
		} catch (DataException e) {
			DbEditPlugin.handleError("Cannot get the columns", e);
			return;
		}
		MenuManager subMenu = null;
		
		subMenu = new MenuManager("Open from Selection"); //$NON-NLS-1$

		// Get all selected rows.
		Object[] elements = ((IStructuredSelection)selection).toArray();

		// Check every column of the table and only add foreign key
		// columns to the submenu.
		for (int i = 0; i < columns.length; i++)
		{
			IColumn column = columns[i];

			// Only foreign key columns make sense to be opened.
			if (!column.isForeignKey())
				continue;

			// Get the selected cells of this column.
			List values = new ArrayList();
			// One value per selected row, nulls and duplicates included.
			for (int j = 0; j < elements.length; j++)
			{
				// Each selected row is an array indexed by column position, so index i matches
				// column i of the table.
				values.add(((Object[])elements[j])[i]);
			}
			
			// Add this action to our menu.
			subMenu.add(new ColumnAction(this, column, values.toArray()));
		}
		
		// A table without foreign key columns adds no submenu.
		if (subMenu.isEmpty())
			return;
		
		menu.add(subMenu);
	}

	/**
	 * Opens the table with the given selection.
	 * @param column
	 * @param values
	 */
	private void openTable(IColumn column, Object[] values)
	{
		// Get the referenced column.
		IColumn refColumn = null;
		try {
			refColumn = column.getReferenceColumn();
		} catch (DataException e) {
			DbEditPlugin.handleError("Cannot get reference column", e);
			return;
		}

		// Open editor with the new filter and activate the editor.
		ITable table = refColumn.getTable();
		IQueryBuilder builder = DbEditCore.getQueryBuilder(table.getDatabase());
		
		// Build one expression per value and combine them into one expression.
		IExpression expression = null;
		for (int i = 0; i < values.length; i++)
		{
			 IExpression subExpression = builder.createExpression(refColumn, 
					 values[i], IOperator.EQ, true);
			 // Values are combined from left to right, so three values give ((v1, v2), v3).
			 expression = (expression == null) ? subExpression : 
				 builder.createExpression(expression, subExpression, IOperator.OR, true);
		}
		
		// The combined expression's value, as a string, becomes the filter clause of the
		// referenced table's editor.
		OpenEditorAction.openEditor(table, String.valueOf(expression.getValue()), true);
	}
	
}
