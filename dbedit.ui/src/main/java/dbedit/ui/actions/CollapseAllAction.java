/*
 * Collapses every node of the tree viewer it was given when the action runs; the label and tooltip
 * come from the message bundle and the icons from the workbench's shared images.
 */
package dbedit.ui.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Collapses all nodes of a tree viewer.
 */
public class CollapseAllAction extends Action {

	private AbstractTreeViewer fViewer;

	public CollapseAllAction(AbstractTreeViewer viewer) {
		super(ActionMessages.getString("CollapseAllAction.label")); //$NON-NLS-1$
		setToolTipText(ActionMessages.getString("CollapseAllAction.tooltip")); //$NON-NLS-1$
		ISharedImages images= PlatformUI.getWorkbench().getSharedImages();
		setImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_ELCL_COLLAPSEALL));
		// The disabled icon is shown while the action is disabled.
		setDisabledImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_ELCL_COLLAPSEALL_DISABLED));
		fViewer= viewer;
	}

	/**
	 * The viewer given to the constructor is used as is, so it must not be null.
	 */
	public void run() {
		fViewer.collapseAll();
	}
}
