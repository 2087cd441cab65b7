package dbedit.core;

/**
 * The root of the database model; holds one database per connection configuration.
 */
public interface IDataRoot extends IContainer {

	/**
	 * Returns all databases.
	 */
	public IDatabase[] getDatabases();

	/**
	 * Returns the database of the configuration with the given name, or null.
	 */
	public IDatabase getDatabase(String configurationName);
}
