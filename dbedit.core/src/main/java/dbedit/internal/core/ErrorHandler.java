/*
 * Sends errors, warnings and debug messages either to a shared Logger or to the plugin log, and
 * folds runs of identical errors into one count. logError compares each call with the previous
 * message and exception kept in static fields; a repeat only increments repeatCount, and the next
 * different error first logs how often the previous one repeated.
 */
package dbedit.internal.core;

import dbedit.core.DbEditCore;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ErrorHandler {
	public static Logger logger = new Logger(1);
	private static Object lastMessage;
	private static Throwable lastException;
	private static int repeatCount;

	/**
	 * Logs a debug message
	 */
	public static void debug(Object message) {
		logger.debug(message);
	}

	/**
	 * Handles an exception which is not reported to the user
	 */
	public static void handle(Throwable throwable) {
		logError("Error that is not reported to the GUI", throwable); //$NON-NLS-1$
	}

	/**
	 * Logs a warning
	 */
	static void warn(Object message) {
		DbEditCore.getDefault().getLog().log(new Status(IStatus.WARNING, "dbedit.core", 0, String.valueOf(message), null)); //$NON-NLS-1$
	}

	public static void logError(String message, Throwable exception) {
		if (lastMessage != null || lastException != null) {
			// A call is a repeat when the message is equal and the exception is the same object,
			// or both exceptions share a class and an equal non-null message; for example, three
			// identical calls log once and leave repeatCount at 2.
			if (lastMessage != null && lastMessage.equals(message)
				&& (lastException == exception
					|| (lastException != null
						&& exception != null
						&& lastException.getClass().equals(exception.getClass())
						&& lastException.getMessage() != null
						&& lastException.getMessage().equals(exception.getMessage())))) {
				repeatCount++;
				return;
			} else if (repeatCount > 0) {
				doLogError(
					"This message has repeated " + repeatCount + " times: " + lastMessage,
					lastException);
				repeatCount = 0;
			}
		}
		doLogError(message, exception);
		lastMessage = message;
		lastException = exception;
	}

	private static void doLogError(String message, Throwable exception) {
		// In debug mode with an exception, the message goes to the Logger and the stack trace to
		// standard error; otherwise an ERROR status goes to the plugin log.
		if (DbEditCore.getDefault().isDebugging() && exception != null) {
			logger.error(message);
			exception.printStackTrace();
		} else {
			DbEditCore.getDefault().getLog().log(new Status(IStatus.ERROR, "dbedit.core", IStatus.ERROR, String.valueOf(message), exception)); //$NON-NLS-1$
		}
	}

}
