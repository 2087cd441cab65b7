package dbedit.core;

import java.util.EventListener;

/**
 * Interface a listener has to implement to handle message that arise while using the DbEdit API.
 */
public interface IMessageListener extends EventListener {

// CLASS CONSTANTS

	/**
	 * Textual log messages, usually not displayed but written into a (application level) logfile.
	 */
	public final static int LEVEL_LOG = 1;

	/**
	 * Unstructured/Unspecific messages, should be displayed in a dialog box.
	 */
	public final static int LEVEL_USER = 3;
	
// METHODS

	/**
	 * Indicates a message from a running thread, possibly in an asynchronous/non-blocking manner.
	 * @param level the message level, see CONSTANTS
	 * @param code the message code/module
	 * @param message the message itself
	 * @param args additional message arguments
	 */
	public void message(int level, int code, Object message, Object args);
}
