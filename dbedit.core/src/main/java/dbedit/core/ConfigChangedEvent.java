package dbedit.core;

import java.util.EventObject;

/**
 * The event which is fired when a connection configuration has been added, removed or changed.
 */
public class ConfigChangedEvent extends EventObject {

// ATTRIBUTES

	private int type;
	private String field;

// CONSTRUCTORS

	/**
	 * Creates an event for the whole configuration.
	 * @param configuration the configuration
	 * @param type 1 added, 2 removed (fired before the removal), 3 changed
	 */
	public ConfigChangedEvent(IConfiguration configuration, int type) {
		this(configuration, type, null);
	}

	/**
	 * Creates an event for one field of the configuration.
	 * @param configuration the configuration
	 * @param type 1 added, 2 removed (fired before the removal), 3 changed
	 * @param field the name of the changed field or additional property
	 */
	public ConfigChangedEvent(IConfiguration configuration, int type, String field) {
		super(configuration);
		this.type = type;
		this.field = field;
	}

// METHODS

	public IConfiguration getConfiguration() {
		return (IConfiguration)getSource();
	}

	/**
	 * Returns the type of the change: 1 added, 2 removed, 3 changed.
	 */
	public int getType() {
		return type;
	}

	/**
	 * Returns the name of the changed field, or null.
	 */
	public String getField() {
		return field;
	}
}
