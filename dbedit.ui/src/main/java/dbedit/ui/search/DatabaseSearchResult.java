package dbedit.ui.search;

import dbedit.ui.Images;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.IEditorMatchAdapter;
import org.eclipse.search.ui.text.IFileMatchAdapter;

/**
 * The matches of a database search: DbElementMatch objects grouped by their element.
 */
public class DatabaseSearchResult extends AbstractTextSearchResult {

	private static final ImageDescriptor DESC_TABLE= Images.getImageDescriptor("icons/full/obj16/table_obj.gif"); //$NON-NLS-1$

	private DatabaseSearchQuery fQuery;

	public DatabaseSearchResult(DatabaseSearchQuery query) {
		fQuery= query;
	}

	/**
	 * The query's label for one match or for several.
	 */
	public String getLabel() {
		return getMatchCount() == 1 ? fQuery.getSingularLabel() : fQuery.getPluralLabel();
	}

	public String getTooltip() {
		return getLabel();
	}

	public ImageDescriptor getImageDescriptor() {
		return DESC_TABLE;
	}

	public ISearchQuery getQuery() {
		return fQuery;
	}

	/**
	 * The matches are rows of tables, not positions in text editors.
	 */
	public IEditorMatchAdapter getEditorMatchAdapter() {
		return null;
	}

	/**
	 * The matches are not in workspace files.
	 */
	public IFileMatchAdapter getFileMatchAdapter() {
		return null;
	}
}
