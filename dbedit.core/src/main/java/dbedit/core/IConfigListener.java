package dbedit.core;

import java.util.EventListener;

/**
 * A listener to changes of the connection configurations.
 */
public interface IConfigListener extends EventListener {

	/**
	 * A configuration has been added, removed or changed.
	 */
	public void configurationChanged(ConfigChangedEvent event);
}
