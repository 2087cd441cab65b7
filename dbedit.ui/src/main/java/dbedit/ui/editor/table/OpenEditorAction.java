package dbedit.ui.editor.table;

import dbedit.core.ContentFilter;
import dbedit.core.IColumn;
import dbedit.core.IContainer;
import dbedit.core.IContentFilter;
import dbedit.core.IDbElement;
import dbedit.core.ITable;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.editor.DbElementEditorInput;
import dbedit.ui.editor.IDbElementEditorInput;
import dbedit.ui.editor.table.internal.TableEditorMessages;
import dbedit.ui.internal.MessageDialogWithPreference;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

/**
 * Action to open table editors. A table editor will be opened for each
 * selected table or for each run of selected columns in the same table.
 * 
 * It also provides several static methods to open table editors:
 * openEditor(ITable, ...) and openEditor(IColumn[], ...).
 */
public class OpenEditorAction
	implements IViewActionDelegate 
{
	
	/**
	 * Holds only tables and columns, in selection order. It stays null until a valid selection
	 * arrives.
	 */
	private IDbElement[] fElements;
	
	/**
	 * Implement IViewActionDelegate.
	 * 
	 * This empty implementation does nothing.
	 */
	public void init(IViewPart viewPart) {
		// Do nothing.
	}

	/**
	 * Implement IActionDelegate.
	 */
	public void run(IAction action) {
		
		// Leave if selection is not set.
		if (fElements == null)
			return;
		
		// Work on a copy of the array.
		IDbElement[] elements = new IDbElement[fElements.length];
		// The loop works on a snapshot, so a selection change while editors open does not affect
		// it.
		System.arraycopy(fElements, 0, elements, 0, elements.length);
		
		for (int i = 0; i < elements.length; i++)
		{
			IDbElement element = elements[i];
			int type = element.getType();
			switch (type)
			{
			case 256: // table
				openEditor((ITable)element, true);
				break;
				
			case 512: // column
				 // j advances past the run of following columns that share this element's
				 // container, compared by identity. For example, columns A and B of table T
				 // followed by C of table U give j = 2 for i = 0.
				 int j = i;
				 IContainer container = element.getContainer();
				 do j++;
				 while (j < elements.length && 
				     elements[j].getType() == type && elements[j].getContainer() == container);
				
				// The array holds exactly the columns i to j-1 of that run.
				IColumn[] columns = new IColumn[j - i];
				for (int k = i, l = 0; k < j; k++, l++)
				{
					columns[l] = (IColumn)elements[k];
				}
				openEditor(columns, false);
				i = j - 1;
				break;
			}
		}
	}

	/**
	 * Implement IActionDelegate.
	 * 
	 * The selection determines the enablement of the action: only if
	 * all selected elements are tables or columns.
	 */
	public void selectionChanged(IAction action, ISelection selection) 
	{
		// Disable action by default.
		action.setEnabled(false);
		
		// Only structured selections of tables/columns are valid.
		if (selection.isEmpty()
			|| !(selection instanceof IStructuredSelection))
				return;
		
		// Convert selection to array (weakest type possible).
		Object[] elements = ((IStructuredSelection)selection).toArray();

		// Leave as soon as an invalid type is found.
		int n = 0;
		for (int i = 0; i < elements.length; i++)
		{
			Object element = elements[i];
			
			// Valid elements are compacted to the front of the array. Any other element returns
			// early and leaves the action disabled.
			if (element instanceof ITable || element instanceof IColumn)
				elements[n++] = element;
			else
				return;
		}

		action.setEnabled(true);
		fElements = new IDbElement[n];
		System.arraycopy(elements, 0, fElements, 0, n);
	}

	/**
	 * Opens a table editor on the given table using the given filter.
	 * @param table
	 * @param filterClause String only used to filter rows of opened editor
	 * @param activate boolean whether editor should receive focus et al
	 * @return IEditorPart The opened table editor or null
	 */
	public static IEditorPart openEditor(ITable table,
			String filterClause, boolean activate)
	{
		IDbElementEditorInput input = prepareInput(table, null, filterClause);
		return openEditor(input, activate);
	}

	/**
	 * Opens a table editor on the given table.
	 * @param table
	 * @param activate boolean whether editor should receive focus et al
	 * @return IEditorPart The opened table editor or null
	 */
	public static IEditorPart openEditor(ITable table, boolean activate)
	{
		// Create input with all columns.
		IDbElementEditorInput input = prepareInput(table, null, null);
		return openEditor(input, activate);
	}

	/**
	 * Opens a table editor with the given columns.
	 * @param columns
	 * @param activate boolean whether editor should receive focus et al
	 * @return IEditorPart The opened table editor or null
	 */
	public static IEditorPart openEditor(IColumn[] columns, boolean activate)
	{
		if (columns == null || columns.length == 0)
			return null;
		
		// Set content filter and determine the table from the first column.
		IDbElementEditorInput input = prepareInput(columns[0].getTable(), columns, null);
		return openEditor(input, activate);
	}

	/**
	 * Opens a table editor on the given input.
	 * @param input
	 * @param activate boolean whether editor should receive focus et al
	 * @return IEditorPart The opened table editor or null
	 */
	public static IEditorPart openEditor(IDbElementEditorInput input, boolean activate)
	{
		// Get reference to active page from workbench.
		IWorkbenchPage activePage = DbEditPlugin.getActivePage();
		if (activePage == null)
			return null;
		
		// Ensure that something is selected.
		if (input == null)
			return null;
		
		// Try to find and re-use editor with the given input.
		IEditorPart editor = activePage.findEditor(input);
		// An existing editor is found by input equality and reused instead of opening a second
		// one.
		if (editor != null)
		{
			// Re-use editor.
			bringToTop(activePage, editor, input, activate);
		}
		else
		{
			// Open editor.
			try {
				editor = activePage.openEditor(input, TableEditor.EDITOR_ID, activate);
			} catch (PartInitException e) {
				// Errors with status code 9 are not logged.
				if (e.getStatus().getCode() != 9)
					DbEditPlugin.logError("Editor couldn't be opened", e);
			}
		}
		
		// Stays null if opening failed.
		return editor;
	}
	
	/**
	 * Creates an editor input for the given table, columns and filter.
	 * @param table
	 * @param columns may be null to include all columns in the given table
	 * @param filterClause to filter the rows of the editor
	 */
	public static IDbElementEditorInput prepareInput(ITable table,
			IColumn[] columns, String filterClause)
	{
		// A null table, or one without content, yields a null input, and openEditor then returns
		// null.
		if (table == null || !table.hasContent())
			return null;
		
		DbElementEditorInput input = null;
		
		if (columns != null)
		{
			// Prepare select list for columns.
			StringBuffer columnList = new StringBuffer();
			// Null columns are skipped, and the loop stops at the first column of another table.
			// Columns A and B give "A,B".
			for (int i = 0; i < columns.length; i++)
			{
				IColumn column = columns[i];
				if (column == null)
					continue;
				
				// Stop at the first column located in a different table.
				if (column.getTable() != table)
					break;
				
				if (i > 0) columnList.append(',');
				columnList.append(column.getName());
			}
			
			input = new DbElementEditorInput(table, new ContentFilter(columnList.toString(), filterClause));
		}
		else
		{
			input = new DbElementEditorInput(table, new ContentFilter(filterClause));
		}
		return input;
	}
	
	/**
	 * Compares the inputs.
	 * 
	 * The two inputs are considered equal if they are equal and the second
	 * input is an IDbElementEditorInput with an equal content filter.
	 *     
	 * @param input1
	 * @param input2 must be an IDbElementEditorInput
	 * @return true if both inputs are equal, otherwise false is returned
	 */
	private static boolean sameInput(IDbElementEditorInput input1, IEditorInput input2)
	{
		// Compare both inputs.
		if (!input1.equals(input2))
			return false;

		// Check type of second input.
		if (!(input2 instanceof IDbElementEditorInput))
			return false;
		
		// Compare filter clauses of both inputs.
		IContentFilter filter1 = input1.getContentFilter();
		IContentFilter filter2 = ((IDbElementEditorInput)input2).getContentFilter();

		// The filters match when they are the same instance, both null, or equal.
		if (filter1 != filter2 && (filter1 == null ||
				!filter1.equals(filter2)))
			return false;

		// Both inputs are considered equal.
		return true;
	}
	
	/**
	 * Brings the given editor to top and activates it if requested.
	 * If the inputs are not equal, the user is ask if the input
	 * should be changed.
	 * 
	 * @param activePage
	 * @param editor - may not be null
	 * @param input
	 * @param activate
	 */
	public static void bringToTop(IWorkbenchPage activePage, IEditorPart editor,
		IDbElementEditorInput input, boolean activate)
	{
		activePage.bringToTop(editor);
		
		if (activate)
			activePage.activate(editor);
		
		// An editor with an equal input and filter is only brought to top and activated if
		// requested.
		if (sameInput(input, editor.getEditorInput()))
			return;
		
		// Ask the user whether to change the input of the editor.
		boolean replace = MessageDialogWithPreference.openConfirm(
				editor.getSite().getShell(),
				TableEditorMessages.getString("OpenEditorAction.confirmTitle"), //$NON-NLS-1$
				TableEditorMessages.getString("OpenEditorAction.confirmMessage"), //$NON-NLS-1$
				"warn_before_set_input"); //$NON-NLS-1$
		if (replace)
		{					
			// Set the new filter to the editor.
			TableEditor tableEditor = (TableEditor)editor;
			// Only the where clause of the new filter is passed on. The column list of the new
			// input is not applied.
			if (input.getContentFilter() != null)
				tableEditor.changeFilter(input.getContentFilter().getWhereClause());
		}
	}
	
}
