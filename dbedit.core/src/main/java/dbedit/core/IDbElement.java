package dbedit.core;

import org.eclipse.core.runtime.IAdaptable;

/**
 * Common interface of all elements of the database model (root, databases, catalogs, schemas,
 * tables, columns, indexes, key references ...).
 */
public interface IDbElement extends IAdaptable {

// METHODS

	/**
	 * Returns the name of the element.
	 */
	public String getName();

	/**
	 * Returns the name of the element, surrounded by the identifier quotes of its database
	 * if requested.
	 */
	public String getCompleteName(boolean useIdentifierQuotes);

	/**
	 * Returns the element type: 16 root, 32 database, 64 catalog, 128 schema, 256 table,
	 * 512 column, 1024 index, 2048 primary key reference, 4096 foreign key reference,
	 * 8192 column pair, 16384 reference table, 32768 index column, 65536 procedure,
	 * 131072 user type.
	 */
	public int getType();

	/**
	 * Returns the container of this element, or null for the root.
	 */
	public IContainer getContainer();

	/**
	 * Walks this element and, for containers, its children in pre-order.
	 * @param visitor the visitor; a false result of its visit skips the subtree
	 */
	public void accept(IDbElementVisitor visitor) throws DataException;

	/**
	 * Returns the client object attached to this element.
	 */
	public Object getUserData();

	/**
	 * Attaches a client object to this element.
	 */
	public void setUserData(Object data);

	/**
	 * Returns the user data stored for the key, or null.
	 */
	public Object getUserData(int key);

	/**
	 * Stores user data for the key (null removes it), and optionally saves it to the offline
	 * cache.
	 */
	public void setUserData(int key, Object data, boolean save);

	/**
	 * Answers whether the element is kept in the offline cache.
	 */
	public boolean isOffLineAvailable();

	/**
	 * Marks the element as kept in the offline cache, or not.
	 */
	public void setOffLineAvailable(boolean value);

	/**
	 * Drops cached information so that it is read again from the source.
	 */
	public void refresh() throws DataException;
}
