package dbedit.core;

import java.io.File;
import java.util.Date;
import java.util.EventListener;

/**
 * A listener which is supplied with log messages which describe SQL commands.
 */
public interface ISQLLogListener extends EventListener {

// METHODS

	/**
	 * Indicates a new log message.
	 * @param source the sender of the log message
	 * @param type the message type
	 * @param origin the origin in which the message was reported
	 * @param time the time the message was received
	 */
	public void log(Object source, int type, File origin, Date time);
}
