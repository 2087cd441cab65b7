package dbedit.ui.search;

import dbedit.core.IDatabase;
import dbedit.core.IDbElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.search.ui.text.AbstractTextSearchResult;

/**
 * Content of the database search result page. The flat layout lists the elements with matches;
 * the tree layout shows them below their containers, up to the database.
 */
public class DatabaseSearchContentProvider implements ITreeContentProvider {

	/** the result shown; the page removes matches through it */
	AbstractTextSearchResult fResult;

	private DatabaseSearchResultPage fPage;

	/** children by parent of the tree layout; the result itself is the key of the roots */
	private Map fChildren= new HashMap();

	public DatabaseSearchContentProvider(DatabaseSearchResultPage page) {
		fPage= page;
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		fResult= newInput instanceof AbstractTextSearchResult ? (AbstractTextSearchResult) newInput : null;
		build();
	}

	public Object[] getElements(Object inputElement) {
		if (fResult == null)
			return new Object[0];
		if (fPage.getViewType() == DatabaseSearchResultPage.TYPE_PLAIN)
			return fResult.getElements();
		return getChildren(fResult);
	}

	public Object[] getChildren(Object parentElement) {
		List children= (List) fChildren.get(parentElement);
		return children != null ? children.toArray() : new Object[0];
	}

	public boolean hasChildren(Object element) {
		return fChildren.containsKey(element);
	}

	/**
	 * The container of an element; databases have none in this tree.
	 */
	public Object getParent(Object element) {
		if (element instanceof IDatabase || !(element instanceof IDbElement))
			return null;
		return ((IDbElement) element).getContainer();
	}

	/**
	 * Matches were added or removed for the given elements.
	 */
	public void elementsChanged(Object[] updatedElements) {
		build();
		fPage.getViewer().refresh();
	}

	public void clear() {
		build();
		fPage.getViewer().refresh();
	}

	public void dispose() {
		fChildren.clear();
	}

	/**
	 * Puts every element with matches below its parents, up to a root.
	 */
	private void build() {
		fChildren.clear();
		if (fResult == null)
			return;
		Object[] elements= fResult.getElements();
		for (int i= 0; i < elements.length; i++) {
			if (fResult.getMatchCount(elements[i]) > 0)
				insert(elements[i]);
		}
	}

	private void insert(Object child) {
		Object parent= getParent(child);
		Object key= parent != null ? parent : fResult;
		List children= (List) fChildren.get(key);
		if (children == null) {
			children= new ArrayList();
			fChildren.put(key, children);
		}
		if (children.contains(child))
			return;
		children.add(child);
		if (parent != null)
			insert(parent);
	}
}
