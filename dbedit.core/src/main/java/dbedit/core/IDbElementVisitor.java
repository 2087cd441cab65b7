package dbedit.core;

/**
 * A visitor of the database model.
 * @see IDbElement#accept(IDbElementVisitor)
 */
public interface IDbElementVisitor {

	/**
	 * Visits an element.
	 * @return true to visit the children of the element, false to skip them
	 */
	public boolean visit(IDbElement element);
}
