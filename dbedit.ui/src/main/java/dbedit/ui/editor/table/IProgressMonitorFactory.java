package dbedit.ui.editor.table;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The progress monitor factory has to be used for all indefinite progress monitors.
 */
public interface IProgressMonitorFactory {
	/**
	 * This method can be invoked by a {@link GridComposite} to use an indefinite progress monitor.
	 * 
	 * @return The {@link IProgressMonitor} that has to be used for indefinite progress monitors.
	 */
	public IProgressMonitor createProgressMonitor();
}
