package dbedit.core;

/**
 * Keeps the connection configurations.
 */
public interface IConfigManager {

	public IConfiguration[] getAllConfigurations();

	/**
	 * Returns the configuration with the given name, or null.
	 */
	public IConfiguration getConfiguration(String name);

	public void addConfiguration(IConfiguration configuration);

	public void removeConfiguration(IConfiguration configuration);

	public void addConfigListener(IConfigListener listener);

	public void removeConfigListener(IConfigListener listener);

	/**
	 * Loads the configurations.
	 */
	public void startup();

	/**
	 * Saves the configurations.
	 */
	public void shutdown();
}
