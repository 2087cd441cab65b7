package dbedit.core;

import java.util.Iterator;

/**
 * A connection configuration.
 */
public interface IConfiguration {

	public String getName();

	public String getUser();

	public String getUrl();

	public String getDriverClassName();

	public String getDefaultSchema();

	/**
	 * Returns the class path entries where the driver is found.
	 */
	public String[] getClasspath();

	/**
	 * Returns the value of an additional (driver) property, or null.
	 */
	public String getAdditionalProperty(String name);

	/**
	 * Returns the names of the additional properties.
	 */
	public Iterator getAdditionalPropertyKeys();
}
