/*
 * Tells the search dialog how well the database page fits an input: -1 for any other page, 90 for
 * database elements or their editor inputs, and 0 otherwise.
 */
package dbedit.ui.search;

import dbedit.core.IDbElement;
import dbedit.ui.editor.IDbElementEditorInput;

import org.eclipse.search.ui.ISearchPageScoreComputer;

public class DatabaseSearchPageScoreComputer implements ISearchPageScoreComputer {

	public int computeScore(String pageId, Object input) {
		if (!DatabaseSearchPage.PAGE_ID.equals(pageId))
			return -1;
		if (isDbElement(input))
			return 90;
		return 0;
	}

	/**
	 * Check if this is a database element or its editor input
	 */
	private boolean isDbElement(Object element) {
		if (!(element instanceof IDbElement) && !(element instanceof IDbElementEditorInput))
			return false;
		return true;
	}

}
