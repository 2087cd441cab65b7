package dbedit.ui.editor.table;

import dbedit.core.IContentObserver;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * Represents a special content provider for a {@link GridComposite}. See {@link RowTableViewer} and
 * {@link TableEditor} for details.
 */
public interface IRowContentProvider extends IStructuredContentProvider {
	/**
	 * Retrieves the rows for the given input and delivers them to the given observer.
	 * 
	 * @param inputElement
	 *            The input for the rows.
	 * 
	 * @param resultObserver
	 *            Objects who have to be notified in several situations.
	 */
	public void getRows(Object inputElement, IContentObserver resultObserver);

	/**
	 * Returns the progress monitor instance.
	 * 
	 * @return The current {@link IProgressMonitor} instance.
	 */
	public IProgressMonitor getProgressMonitor();
}
