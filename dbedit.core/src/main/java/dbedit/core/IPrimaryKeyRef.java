/*
 * Adds to a key reference the tables whose keys refer back to it.
 */
package dbedit.core;

public interface IPrimaryKeyRef extends IKeyRef {
	
	public IRefTable[] getReferenceTables();
	
}
