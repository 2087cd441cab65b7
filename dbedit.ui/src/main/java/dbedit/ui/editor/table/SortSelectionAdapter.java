package dbedit.ui.editor.table;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Informs a column table sorter that the table should be sorted by the column with the given index.
 */
final class SortSelectionAdapter extends SelectionAdapter {
	final GridComposite composite;

	/**
	 * Fixed when the adapter is created. Each header selection asks the composite to sort by this
	 * column.
	 */
	private final int index;

	/**
	 * Creates a new SortSelectionAdapter
	 */
	SortSelectionAdapter(GridComposite comp, int index) {
		composite= comp;
		this.index= index;
	}

	/**
	 * @see SelectionListener#widgetSelected(SelectionEvent)
	 */
	public void widgetSelected(SelectionEvent evt) {
		composite.updateSort(index);
	}
}
