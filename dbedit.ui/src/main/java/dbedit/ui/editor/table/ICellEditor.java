package dbedit.ui.editor.table;

import org.eclipse.swt.widgets.Control;

/**
 * This interface should be implemented by all cell editors, which are used by {@link GridComposite}s table cell editor.
 */
public interface ICellEditor {
	/**
	 * This method is invoked by {@link GridComposite} to show the value of a table element. The {@link RowTableViewer}
	 * instance associated with {@link GridComposite} is clearing the viewer each time it is refreshing. Therefore you have
	 * to keep track of the current element's value.
	 * 
	 * @param element
	 *            The current table element to work with.
	 * 
	 * @param column
	 *            The current column used by {@link GridComposite}.
	 */
	public void setContent(Object element, int column);

	/**
	 * {@link GridComposite} invokes this method to get the updated value, when you tried to deactivate the current
	 * {@link ICellEditor} instance.
	 * 
	 * @return The changed element.
	 */
	public Object getContent();

	/**
	 * This type of cell editor uses the formatting mechanism of {@link TableEditor}s content provider. So each time this
	 * method is called the current value of the row have to be changed.
	 * 
	 * @param element
	 *            The current table element, that was formated.
	 * 
	 * @param column
	 *            The current column index for the current column.
	 * @return The current format of the cell's value. This value might be adjusted by {@link TableEditor} to keep
	 *         consistence of the cell's formatting.
	 */
	public String format(Object element, int column);

	/**
	 * Invoked when the ICellEditor object should open its dialog.
	 * 
	 * @param cellEditorWindow
	 *            A control acting as parent of the dialog.
	 */
	public void openDialog(Control cellEditorWindow);

	/**
	 * Checks if a string is a valid value for this cell editor.
	 * 
	 * @param theEditString
	 *            The string that has to be checked.
	 * @return An error message if the string is invalid another value if the string is correct.
	 */
	public String configure(Control cellEditorWindow, String theEditString);
}
