/*
 * Adapts database elements to the workbench model: containers supply children, labels come from a
 * DbElementLabelProvider, and the parent is the element's container; no image is provided.
 */
package dbedit.ui.internal;

import dbedit.core.DataException;
import dbedit.core.IContainer;
import dbedit.core.IDbElement;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.DbElementLabelProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class DbElementWorkbenchAdapter implements IWorkbenchAdapter {
	private ILabelProvider fLabelProvider = new DbElementLabelProvider();
	
	public Object[] getChildren(Object o) {
		try {
			return o instanceof IContainer 
				? ((IContainer)o).getChildren(null) : null;
		} catch (DataException e) {
			// A failed child lookup is reported to the user and yields null, which callers see the
			// same as a non-container.
			DbEditPlugin.handleError(SharedMessages.getString(
					"DbElementWorkbenchAdapter.children_error"), e	//$NON-NLS-1$
			);
			return null;
		}
	}
	public ImageDescriptor getImageDescriptor(Object object) {
		return null;
	}
	public String getLabel(Object o) {
		return fLabelProvider.getText(o);
	}

	public Object getParent(Object o) {
		return o instanceof IDbElement
			? ((IDbElement)o).getContainer() : null;
	}
}
