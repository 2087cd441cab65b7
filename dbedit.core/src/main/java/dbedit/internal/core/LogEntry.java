/*
 * Describes one SQL log entry by its name, start and end dates and the file that stores its
 * statements. Statements are not kept in memory: getStatements rereads the file through SQLLog on
 * every call.
 */
package dbedit.internal.core;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.PlatformObject;

/**
 * Represents an entry in the {@link SQLLog SQL log}
 */
public class LogEntry extends PlatformObject {

	private String name;
	private Date startDate;
	private Date endDate;
	private File file;
	private boolean newStatementsAdded;

	public LogEntry(String name, Date startDate, File file) {
		this.name = name;
		this.startDate = startDate;
		this.file = file;
	}

	public String getName() {
		return name;
	}

	public String[] getStatements(IProgressMonitor monitor) {
        List statements = SQLLog.readSingleEntry(file, monitor);
		return (String[]) statements.toArray(new String[statements.size()]);
	}

	/**
	 * Reflects only the flag set by statementAdded, not the file contents; it starts false and
	 * nothing here resets it.
	 */
	public boolean containsStatements() {
		return newStatementsAdded;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public File getFile() {
		return file;
	}
	
	public void setEndDate(Date date) {
		endDate = date;
	}

	public void statementAdded() {
		newStatementsAdded = true;
	}
}
