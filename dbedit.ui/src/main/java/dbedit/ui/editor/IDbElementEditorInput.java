package dbedit.ui.editor;

import dbedit.core.IContentFilter;
import dbedit.core.IDbElement;

import org.eclipse.ui.IEditorInput;

/**
 * Input of the table editor: a table (or a query result) together with the content filter that
 * selects its columns and rows.
 */
public interface IDbElementEditorInput extends IEditorInput {

	/**
	 * Returns the database element shown by the editor.
	 */
	public IDbElement getElement();

	/**
	 * Returns the filter (column list and where clause) of the content, or null for all columns
	 * and rows.
	 */
	public IContentFilter getContentFilter();
}
