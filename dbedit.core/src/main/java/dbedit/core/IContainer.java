package dbedit.core;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A database model element that contains other elements.
 */
public interface IContainer extends IDbElement {

	/**
	 * Returns the elements contained in this one.
	 * @param monitor the progress monitor, may be null
	 */
	public IDbElement[] getChildren(IProgressMonitor monitor) throws DataException;
}
