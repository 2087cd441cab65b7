/*
 * Exposes a dom Node to the workbench as children, a label taken from its value, and a parent,
 * with no image descriptor. Any object that is not a Node yields an empty array or null.
 */
package dbedit.ui;

import dbedit.core.dom.Node;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class NodeAdapter implements IWorkbenchAdapter {

	public Object[] getChildren(Object o) {
		return (o instanceof Node) ? ((Node) o).getChildren() : new Object[0];
	}

	public ImageDescriptor getImageDescriptor(Object object) {
		return null;
	}

	public String getLabel(Object o) {
		return (o instanceof Node) ? ((Node) o).getValue() : null;
	}

	public Object getParent(Object o) {
		return (o instanceof Node) ? ((Node) o).getParent() : null;
	}

}
