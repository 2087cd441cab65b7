package dbedit.core;

/**
 * Represents a database catalog.
 */
public interface ICatalog extends IContainer {

	/**
	 * Returns the database the catalog belongs to.
	 */
	public IDatabase getDatabase();

	/**
	 * Returns the default schema of the catalog.
	 */
	public ISchema getDefaultSchema();

	/**
	 * Returns the schemas of the catalog.
	 */
	public ISchema[] getSchemas() throws DataException;
}
