package dbedit.core;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * A content observer which ignores the rows and collects the errors of a retrieval in its
 * status. Subclasses override the callbacks they are interested in.
 */
public class ContentAdapter implements IContentObserver {

// ATTRIBUTES

	private MultiStatus status = new MultiStatus("dbedit.core", IStatus.OK, "", null); //$NON-NLS-1$ //$NON-NLS-2$

// METHODS

	public void elementRetrieved(Object element) {
	}

	/**
	 * Adds the exception as an error to the status.
	 */
	public void handleException(Throwable exception) {
		status.add(new Status(IStatus.ERROR, "dbedit.core", IStatus.ERROR, //$NON-NLS-1$
			String.valueOf(exception.getMessage()), exception));
	}

	public void retrievalDone() {
	}

	/**
	 * Always wants rows.
	 */
	public boolean isConnected() {
		return true;
	}

	/**
	 * Ignores the steps of the retrieval.
	 */
	public void subProcess(int number) {
	}

	/**
	 * Returns the errors collected so far; OK if there were none.
	 */
	public IStatus getStatus() {
		return status;
	}
}
