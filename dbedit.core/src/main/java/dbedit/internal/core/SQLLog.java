/*
 * Records SQL statements that arrive as INFO messages into one log file per connection under the
 * plugin state directory, and reads those files back. message passes each report to logInternal,
 * which picks an action by status code: 1 creates and registers a file, 2 writes the closing date
 * and unregisters the file (deleting it when it holds no statements and deleteEmpty is set), and
 * any other code appends the message followed by ";". Registered listeners are then told about the
 * entry. getAllEntries summarises every file by its title and dates, and readSingleEntry returns
 * one file's statements. All dates are written and read through formatDate and parseDate, which
 * share one static Calendar.
 */
package dbedit.internal.core;

import dbedit.core.DbEditCore;
import dbedit.core.IDatabase;
import dbedit.core.IMessageListener;
import dbedit.core.ISQLLogListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.osgi.framework.Constants;

public class SQLLog implements IMessageListener {
	private static final String LOG_FILENAME  = ".log/";
	/**
	 * Shared by formatDate and parseDate, which are static synchronized so that only one thread at
	 * a time changes its fields.
	 */
	private static final Calendar CALENDAR = Calendar.getInstance();
	/**
	 * Order of the dot-separated parts in a date string as parseDate assigns them; parseDate
	 * throws ArrayIndexOutOfBoundsException past seven parts.
	 */
	private static final int[] FIELDS = new int[] {
		Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE,
		Calendar.SECOND, Calendar.MILLISECOND };
	private static final IPath LOG_PATH = 
		DbEditCore.getDefault().getStateLocation().append(LOG_FILENAME);
	private static final String STATEMENT_DELIM = ";";
	private static final String VERSION_TAG = "version";
	private static final String VERSION = DbEditCore.getDefault().getBundle().getHeaders().get(Constants.BUNDLE_VERSION);
	public static final String KEY_DELETE_EMPTY		= "delete_empty";
	
	/**
	 * Guarded by synchronizing on the set itself in add, remove and message.
	 */
	private Set listeners;
	/**
	 * Maps the object passed to createLogFile to the log file that is currently open for it.
	 */
	private Map logs;
	/**
	 * Read from the preferences once, with a default of true; setDeleteEmptyOnClose changes only
	 * this field.
	 */
	private boolean deleteEmpty;
	
	
	public SQLLog() {
		listeners = new HashSet();
		logs = new HashMap();
		// set the deleteEmpty property
		DbEditCore.getDefault().getPluginPreferences().setDefault(KEY_DELETE_EMPTY, true);
		deleteEmpty = DbEditCore.getDefault().getPluginPreferences().getBoolean(KEY_DELETE_EMPTY);
	}
	
	public void addLogListener(ISQLLogListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}
	
	public void message(int severity, int status, Object source, Object message) {
		if (severity != IStatus.INFO) return;
		final Date date = new Date();
		// Final copies are needed so that the anonymous ISafeRunnable below can capture them.
		final int code = status;
		final Object msg = message;
		final File entry = logInternal(msg, code, date, source);
		// Nothing was written (for example, no file is registered for the source), so no listener
		// is notified.
		if (entry == null) return;
		synchronized (listeners) {
			// The lock is held while iterating a snapshot array, so registering or removing a
			// listener waits until notification ends.
			ISQLLogListener[] l = (ISQLLogListener[])listeners.toArray(new ISQLLogListener[listeners.size()]);
			for (int i = 0; i < l.length; i++) {
				final ISQLLogListener logListener = l[i];
				ISafeRunnable run = new ISafeRunnable() {
					public void handleException(Throwable e) {
						ErrorHandler.handle(e);
					}
					
					public void run() {
						logListener.log(msg, code, entry, date);
					}
				};
				// Platform.run sends an exception thrown by one listener to ErrorHandler and still
				// lets the remaining listeners run.
				Platform.run(run);
			}
		}
	}
	
	public void removeLogListener(ISQLLogListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * Reads all SQL log entries from the files in the SQL log directory.
	 * 
	 * @param monitor
	 * 			the progress monitor, must not be null
	 * @return all SQL log entries
	 */
	public LogEntry[] getAllEntries(IProgressMonitor monitor) {
		Assert.isNotNull(monitor);
		File dir = LOG_PATH.toFile();
		File[] files = dir.listFiles();
		List entries = internalGetAllEntries(files, monitor);
		return (LogEntry[])entries.toArray(new LogEntry[entries.size()]);
	}

	private List internalGetAllEntries(File[] files, IProgressMonitor pm) {
		List entries = new ArrayList();
		if (files == null) return entries;
		// This is one unit of the caller's monitor, split into one tick per directory entry.
		IProgressMonitor monitor = new SubProgressMonitor(pm, 1);
		monitor.beginTask("", files.length);

		for (int i = 0; i < files.length && !monitor.isCanceled(); i++) {
			monitor.worked(1);
			// Entries that are null, directories or other non-regular files are skipped but still
			// counted as work.
			if (files[i] == null || !files[i].isFile()) continue;
			RandomAccessFile file = null;
			try {
				file = new RandomAccessFile(files[i], "r");
				String title = file.readLine();
				String d;
				if (title != null && title.startsWith(VERSION_TAG))
					title = file.readLine();
					
				// Remembers where the start-date line begins so that the end of the file can be
				// compared with it below.
				long before = file.getFilePointer();
				d = file.readLine();
				if (title == null || d == null) continue;
				Date startDate = parseDate(d);
				LogEntry entry = new LogEntry(title, startDate, files[i]);
				entries.add(entry);
				
				// Jumps 30 bytes before the end; the readLine that follows discards the partial
				// line there, so the next readLine returns the last line of the file.
				file.seek(file.length() - 30);
				file.readLine();
				// file was empty
				if (Math.abs(before - file.getFilePointer()) < 4) continue;

				d = file.readLine();
				try {
					// A last line that does not parse leaves the entry without an end date instead
					// of dropping it.
					entry.setEndDate(parseDate(d));
				} catch (Exception e) {}
			} catch (Exception e) {
				ErrorHandler.logError("Couldn't read and parse SQL log file " + files[i], e);
			} finally {
				if (file != null) {
					try {
						file.close();
					} catch (IOException e) {}
				}
			}
		}

		monitor.done();
		return entries;
	}
	
	public static List readSingleEntry(File file, IProgressMonitor pm) {
		Assert.isNotNull(pm);
		if (!file.exists()) return Collections.EMPTY_LIST;
		IProgressMonitor monitor = pm;
		// The monitor is used directly, not as a sub-monitor, and doReadEntry calls done on it.
		monitor.beginTask(CoreMessages.getString("SQLLog.progress_entries"), IProgressMonitor.UNKNOWN);
		try {
			// Reads as UTF-8 first; an IOException makes it retry with the platform default
			// charset.
			return doReadEntry(file, "UTF8", monitor);
		} catch (IOException e) {
			try {
				return doReadEntry(file, null, monitor);
			} catch (IOException e1) {
				ErrorHandler.logError("Couldn't read and parse SQL log file " + file, e1);
				return Collections.EMPTY_LIST;
			}
		}
	}
	
	
	private static List doReadEntry(File file, String charset, IProgressMonitor monitor)
	  throws IOException {
		BufferedReader bReader = null;
		List value = new ArrayList();
		try {
			bReader = new BufferedReader(charset != null ? new InputStreamReader(new FileInputStream(file), charset) 
				: new InputStreamReader(new FileInputStream(file)));
			String prev;
			// A file with no leading version line uses the old layout of one statement per line.
			boolean compat = true;
			String entryData = bReader.readLine();
			if (entryData.startsWith(VERSION_TAG)) {
				compat = false;
				bReader.readLine();
			}
			// Skips the start-date line; a line that is not a date throws NumberFormatException,
			// which is not an IOException.
			parseDate(bReader.readLine());
			StringBuffer contentsSB = new StringBuffer();

			String s = readLine(bReader, contentsSB, compat);
			while (s != null) {
				// If cancelled, the statements read so far are returned.
				if (monitor.isCanceled()) return value;
				prev = s;
				contentsSB.setLength(0);
				// Reading one statement ahead lets the loop tell whether prev is the last one.
				s = readLine(bReader, contentsSB, compat);
				// When prev is the last chunk and parses as a date, it is the closing date line,
				// so it is left out of the result.
				if (s == null) {
					try {
						parseDate(prev);
						continue;
					} catch (Exception e) {}
				}
				value.add(prev.trim());
			}
		} finally {
			monitor.done();
			if (bReader != null)
				try { 
					bReader.close();
				} catch (IOException e) {}
		}
		return value;
	}
	
	private boolean containsStatements(File file) {
		// Returns true when unsure so that logInternal keeps the file.
		if (file == null) return true;
		BufferedReader bReader = null;
		String version;
		String entryData;
		String endDate;
		String extra;
		
		try {
			try {
				bReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF8"));
			} catch (IOException e) {
				bReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			}
			version = bReader.readLine();
			if (version != null && version.startsWith(VERSION_TAG)) {
				version = bReader.readLine();
			}
			entryData = bReader.readLine();
			endDate = bReader.readLine();
			extra = bReader.readLine();
			// Returns false only when the header is followed by exactly a title line and two date
			// lines with nothing after them; a missing line, an unparseable date or any exception
			// counts as having statements.
			return version == null || parseDate(entryData) == null ||
				parseDate(endDate) == null || extra != null;
		} catch (Exception e) {
			return true;
		} finally {
			if (bReader != null)
				try { 
					bReader.close();
				} catch (IOException e) {}
		}
	}
	
	private File logInternal(Object message, int status, Date date, Object source) {
		File entry = null;
		try {
			// The same formatted time is used as the message date and, for status 1 and 2, as the
			// date line that is written.
			String d = formatDate(date);
			if (status == 1)
				entry = createLogFile(status, source, message, d);
			else
				entry = writeLog(status, source, new StringBuffer().append(message).append(STATEMENT_DELIM).toString(), d);
			if (status == 2) {
				// writeLog finds no registered file for this source.
				if (entry == null) return null;	// Not connected
				if (deleteEmpty && !containsStatements(entry))
					entry.delete();
				// Unregistering makes later writeLog calls for this source return null until
				// status 1 creates a new file.
				logs.remove(source);
			}
		} catch (IOException e) {
			ErrorHandler.logError("Couldn't write to SQL log file", e);
		}
		return entry;
	}

	private File createLogFile(int status, Object source, Object message, String opened) throws IOException {
		// The current time in milliseconds is used as the file name, so files sort by creation
		// time.
		String filename = Long.toString(System.currentTimeMillis());
		File file = LOG_PATH.append(filename).toFile();
		if (!file.getParentFile().exists())
			file.getParentFile().mkdir();
		if (!file.exists())
			file.createNewFile();
		// The file is registered before writing because writeLog finds its target through logs.
		logs.put(source, file);
		// The header is "version" followed by the bundle version; the readers check only the tag
		// prefix.
		writeLog(status, source, new StringBuffer(VERSION_TAG).append(VERSION).toString(), opened);
		writeLog(status, source, message, opened);
		// the start date doubles as a provisional end date
		writeLog(status, source, opened, opened);
		
		return file;
	}
	
	private File writeLog(int status, Object source, Object message, String opened) throws IOException {
		File file = null;
		// No connection has an open log file.
		if (logs.size() == 0) return null;
		if (source instanceof IAdaptable)
			file = (File)logs.get(((IAdaptable)source).getAdapter(IDatabase.class));
		if (file == null) return null;
		// Opened in append mode and closed after each line, so every call adds exactly one line.
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file.toString(), true), "UTF8"));
		if (status == 2) {
			// on disconnect the date is written instead of the message
			writer.println(opened);
		} else
			writer.println(message);
		writer.close();
		return file;
	}

	public boolean isDeleteEmptyOnClose() {
		return deleteEmpty;
	}

	public void setDeleteEmptyOnClose(boolean value) {
		this.deleteEmpty = value;
	}

	public static synchronized String formatDate(Date date) {
		Assert.isNotNull(date);
		StringBuffer sb = new StringBuffer();
		CALENDAR.setTime(date);
		
		// The result looks like 2024.00.15.13.05.09.7; MONTH is Calendar's zero-based value, which
		// parseDate sets back unchanged.
		addWithPrefix(sb, CALENDAR.get(Calendar.YEAR), "0", 4);
		sb.append('.');
		addWithPrefix(sb, CALENDAR.get(Calendar.MONTH), "0", 2);
		sb.append('.');
		addWithPrefix(sb, CALENDAR.get(Calendar.DAY_OF_MONTH), "0", 2);
		sb.append('.');
		addWithPrefix(sb, CALENDAR.get(Calendar.HOUR_OF_DAY), "0", 2);
		sb.append('.');
		addWithPrefix(sb, CALENDAR.get(Calendar.MINUTE), "0", 2);
		sb.append('.');
		addWithPrefix(sb, CALENDAR.get(Calendar.SECOND), "0", 2);
		sb.append('.');
		addWithPrefix(sb, CALENDAR.get(Calendar.MILLISECOND), "0", 0);
		return sb.toString();
	}
	
	private static void addWithPrefix(StringBuffer sb, int value, String prefix, int fill) {
		String num = String.valueOf(value);
		// Pads the value to fill digits: with sb "2024." (length 5), value 3 and fill 2, count is
		// 5 - 1 + 2 = 6, so one "0" is added, giving "2024.03"; a fill of 0 adds no padding.
		int count = (sb.length() - num.length()) + fill;
		while (sb.length() < count)
			sb.append(prefix);
		sb.append(value);
	}
	
	
	public static synchronized Date parseDate(String s) throws NumberFormatException {
		Assert.isNotNull(s);
		// append '.' to make sure everything up to last is read
		s = new StringBuffer(s).append('.').toString();
		int start = 0;
		int end = s.indexOf('.');
		int i = 0;
		
		while (end != -1) {
			String value = s.substring(start, end);
			// A part that is not a number throws NumberFormatException.
			int num = Integer.parseInt(value);
			CALENDAR.set(FIELDS[i], num);
			start = end + 1;
			end = s.indexOf('.', start);
			i++;
		}
		return CALENDAR.getTime();
	}
	
	// old format: one statement per line; otherwise a statement ends with the delimiter
	private static String readLine(BufferedReader bReader, StringBuffer line,
  	  boolean compat) throws IOException {
		String s = null;
		if (compat)
			return bReader.readLine();
 		// Lines are joined with '\n' until one ends with ";"; at end of file any text read so far
 		// is returned without the delimiter.
 		while ((s = bReader.readLine()) != null) {
 			if (line.length() > 0)
 				line.append('\n');
 			line.append(s);
 			if (s.endsWith(STATEMENT_DELIM)) break;
 		}
 		if (s == null && line.length() == 0)
 			return null;
	 	return line.toString();
	}

}
