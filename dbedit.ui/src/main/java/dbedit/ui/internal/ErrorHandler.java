/*
 * Writes warnings and errors to the plugin log and collapses runs of the same error into one
 * summary. logError keeps the last message and exception in static fields to detect repeats, and
 * doLogError does the actual writing.
 */
package dbedit.ui.internal;

import dbedit.ui.DbEditPlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ErrorHandler {

	private static Object lastMessage;
	private static Throwable lastException;
	private static int repeatCount;

	public static void warn(Object msg) {
		DbEditPlugin.getDefault().getLog().log(new Status(
			IStatus.WARNING, "dbedit.ui", 0, String.valueOf(msg),	//$NON-NLS-1$
			null
		));
	}
	public static void logError(String message, Throwable exception) {
		if (lastMessage != null || lastException != null) {
			// An error counts as a repeat when the message matches and either the exception is the
			// same object or both exceptions share a class and a non-null message.
			if (lastMessage != null && lastMessage.equals(message) &&
				(lastException == exception ||
				(lastException != null && exception != null) &&
				lastException.getClass().equals(exception.getClass()) &&
				lastException.getMessage() != null &&
				lastException.getMessage().equals(exception.getMessage()))) {
				repeatCount++;
				return;
			} else if (repeatCount > 0) {
				doLogError(
					SharedMessages.getFormattedString("repeated_errors", //$NON-NLS-1$
						new Object[] {new Integer(repeatCount), lastMessage}
					),
					lastException
				);
				repeatCount = 0;
			}
		}
		doLogError(message, exception);
		lastMessage = message;
		lastException = exception;
	}
	private static void doLogError(String message, Throwable exception) {
		// In debug mode, errors that carry an exception go to standard error, with the stream
		// locked so concurrent traces don't interleave.
		if (DbEditPlugin.getDefault().isDebugging() && exception != null) {
			synchronized (System.err) {
				System.err.println("ERROR:"+Thread.currentThread()+": "+message);	//$NON-NLS-1$ //$NON-NLS-2$
				exception.printStackTrace();
			}
		} else {
			DbEditPlugin.getDefault().getLog().log(new Status(
					IStatus.ERROR, "dbedit.ui", IStatus.ERROR, String.valueOf(message),	//$NON-NLS-1$
					exception
					));
		}
	}
}
