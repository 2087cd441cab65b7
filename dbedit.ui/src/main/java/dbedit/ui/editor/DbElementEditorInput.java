package dbedit.ui.editor;

import dbedit.core.IContentFilter;
import dbedit.core.IDbElement;
import dbedit.ui.Images;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;

/**
 * Editor input for a database element, usually a table, some of its columns or a query result.
 * Two inputs are equal when they show the same element; their filters are compared separately
 * by the callers (see OpenEditorAction).
 */
public class DbElementEditorInput implements IDbElementEditorInput {

	private static final ImageDescriptor DESC_TABLE= Images.getImageDescriptor("icons/full/obj16/table_obj.gif"); //$NON-NLS-1$

	private IDbElement fElement;
	private IContentFilter fFilter;

	/**
	 * Creates an input showing all columns and rows of the element.
	 */
	public DbElementEditorInput(IDbElement element) {
		this(element, null);
	}

	/**
	 * @param filter may be null to show all columns and rows
	 */
	public DbElementEditorInput(IDbElement element, IContentFilter filter) {
		fElement= element;
		fFilter= filter;
	}

	public IDbElement getElement() {
		return fElement;
	}

	public IContentFilter getContentFilter() {
		return fFilter;
	}

	/**
	 * The element lives in a database connection, not in the workspace, so the input is not
	 * remembered in the list of recently opened editors.
	 */
	public boolean exists() {
		return false;
	}

	public ImageDescriptor getImageDescriptor() {
		return DESC_TABLE;
	}

	public String getName() {
		return fElement.getName();
	}

	/**
	 * Not persisted: there is no element factory to restore a connection on start-up.
	 */
	public IPersistableElement getPersistable() {
		return null;
	}

	public String getToolTipText() {
		return fElement.getCompleteName(false);
	}

	/**
	 * The element itself answers for its own types, else the element's adapters are asked.
	 */
	public Object getAdapter(Class adapter) {
		if (adapter.isInstance(fElement))
			return fElement;
		return fElement.getAdapter(adapter);
	}

	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof DbElementEditorInput))
			return false;
		return fElement.equals(((DbElementEditorInput) obj).fElement);
	}

	public int hashCode() {
		return fElement.hashCode();
	}
}
