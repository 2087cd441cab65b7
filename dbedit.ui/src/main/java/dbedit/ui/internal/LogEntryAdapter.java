package dbedit.ui.internal;

import dbedit.internal.core.LogEntry;

import java.text.DateFormat;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * Workbench adapter of the SQL log entries: labelled by connection name and start time, with the
 * logged statements as children.
 */
public class LogEntryAdapter implements IWorkbenchAdapter {

	private final DateFormat fFormat= DateFormat.getDateTimeInstance();

	/**
	 * The statements are read from the log file on each call.
	 */
	public Object[] getChildren(Object o) {
		return o instanceof LogEntry ? ((LogEntry) o).getStatements(new NullProgressMonitor()) : new Object[0];
	}

	public ImageDescriptor getImageDescriptor(Object object) {
		return null;
	}

	/**
	 * For example "sales - 17.12.2026 11:30:00".
	 */
	public String getLabel(Object o) {
		if (!(o instanceof LogEntry))
			return String.valueOf(o);
		LogEntry entry= (LogEntry) o;
		StringBuffer label= new StringBuffer(entry.getName());
		if (entry.getStartDate() != null)
			label.append(" - ").append(fFormat.format(entry.getStartDate())); //$NON-NLS-1$
		return label.toString();
	}

	/**
	 * Log entries are top-level elements.
	 */
	public Object getParent(Object o) {
		return null;
	}
}
