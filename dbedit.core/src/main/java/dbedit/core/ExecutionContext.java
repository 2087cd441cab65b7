package dbedit.core;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The state of a run of several statements, shared with the error handler: whether the run
 * is canceled, whether the current error or all further errors are to be ignored.
 */
public class ExecutionContext {

// ATTRIBUTES

	private String name;
	private IProgressMonitor monitor;
	private boolean canceled;
	private boolean ignore;
	private boolean ignoreAll;

// CONSTRUCTORS

	/**
	 * @param name the name of the run
	 */
	public ExecutionContext(String name) {
		this.name = name;
	}

// METHODS

	/**
	 * Binds the run to a progress monitor; canceling the run cancels the monitor.
	 */
	public void associateProgressMonitor(IProgressMonitor monitor) {
		this.monitor = monitor;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
		if (monitor != null)
			monitor.setCanceled(canceled);
	}

	/**
	 * Ignores the current error.
	 */
	public void setIgnore(boolean ignore) {
		this.ignore = ignore;
	}

	/**
	 * Ignores all further errors of the run.
	 */
	public void setIgnoreAll(boolean ignoreAll) {
		this.ignoreAll = ignoreAll;
	}

	public boolean isIgnoreAll() {
		return ignoreAll;
	}

	/**
	 * Ignoring all errors is offered for runs bound to a progress monitor, that is, runs of
	 * several statements.
	 */
	public boolean isIgnoreAllEnabled() {
		return monitor != null;
	}

	public String toString() {
		return name;
	}
}
