package dbedit.internal.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 *	Easy configurable logging facility for java programs.
 * <br><br>
 *	Without a properties file the levels WARN, ERROR, FATAL and DEBUG
 *	are enabled for the top-level package of the caller.
 *	To set different log levels
 *	create a file "logging.properties" in the working directory
 *	or next to the Logger class on the class path.
 *	The log level can be changed there.
 * To change the location and name of the file set the system
 * property LOGGING_PROPERTIES to some other value.
 * The default format string for the message is:
 * "$level$[$thread$]$systime$ $class$.$method$:$message$"
 *
 * <br><br>
 * Example logging.properties :
 *<pre>
 *#log format
 *logging.format=$level$.$name$[$thread$]$uptime$:$class$.$method$ \
 *  line:$line$:$message$
 *#log message target
 *logging.writer=System.out
 *#log level for package and class
 *dbedit.core=INFO
 *dbedit.core.Logger=ALL
 *dbedit.core.Logger.log=all
 *</pre>
 *<dl>
 * <dt>class
 * <dd>class of the calling class
 * <dt>method
 * <dd>name of method
 * <dt>line
 * <dd>line number in java file
 * <dt>level
 * <dd>log level
 * <dt>name
 * <dd>logger name
 * <dt>message
 * <dd>the printed message
 * <dt>thread
 * <dd>the name of the current thread
 * <dt>systime
 * <dd>current system time
 * <dt>uptime
 * <dd>program running time
 * <dt>measurement
 * <dd>time since the last call of the current thread
 * </dl>
 */
public class Logger {
	//log format
	private static final String DEFAULT_FORMAT = "$level$[$thread$]$systime$" +
		" $class$.$method$:$message$";
	private static final String LOGGING_PROPERTIES = "LOGGING_PROPERTIES";
	/**
	 * Collects everything a PrintWriter writes into buf, so a stack trace can be read back as one
	 * string. determineSrcClassNMethod clears buf under a lock before each use.
	 */
	private static class Writer extends StringWriter {
		StringBuffer buf = new StringBuffer();

		public void write(String str, int off, int len) {

			buf.append(str.substring(off, off + len));
		}

		public void write(int c) {

			buf.append((char) c);
		}

		public void write(String str) {

			buf.append(str);
		}

		public void write(char[] cbuf, int off, int len) {
			// Follows the usual Writer bounds rule, where off+len below zero catches int overflow.
			// A zero length appends nothing.
			if ((off < 0) || (off > cbuf.length) || (len < 0) ||
				((off + len) > cbuf.length) || ((off + len) < 0)) {
				throw new IndexOutOfBoundsException();
			} else if (len == 0) {
				return;
			}
			buf.append(cbuf, off, len);

		}
	}

	private static final String PROPERTIES_FILE_NAME = System.getProperty(
			LOGGING_PROPERTIES, "logging.properties");
	private static final File PROPERTIES_FILE =
		new File(PROPERTIES_FILE_NAME);

	//	 log levels
	public static final int NONE = 0;
	/**
	 * Each level is a single bit, so a configured level is a mask. ALL (31) sets all five bits.
	 */
	public static final int DEBUG = 1;
	public static final int INFO = 2;
	public static final int WARN = 4;
	public static final int ERROR = 8;
	public static final int FATAL = 16;
	public static final int ALL = 31;

	private PrintWriter out;
	private PrintWriter fileWriter;
	private Properties properties = new Properties();

	private Hashtable threadTimes = new Hashtable();
	private static Logger instance = null;
	private static Calendar CALENDAR =
		Calendar.getInstance();
	private String name;

	private final Writer TRACE_SWRITER = new Writer();
	private final  PrintWriter TRACE_WRITER = new PrintWriter(TRACE_SWRITER);
	private static long loadTime = System.currentTimeMillis();
	/**
	 * Time of the last init() pass. It stays 0 until the first pass, and init() treats 0 as the
	 * first load.
	 */
	private long reInitTime;
	private int methodDepth;
	private boolean isEnabled;
	/**
	 * Parsed format, with field names held as the exact constant instances that logInternal
	 * compares by identity.
	 */
	private Object[] format;

	/** stream attributes
	 *
	 */
	//	 separation character for logging items
	public static final char SEPARATOR = '$';
	//	 class attribute
	public static final String CLASS = "class";
	//	 method attribute
	public static final String METHOD = "method";
	//	 line attribute
	public static final String LINE = "line";
	//	 level attribute
	public static final String LEVEL = "level";
	//	 measurement attribute
	public static final String MEASUREMENT = "measurement";
	//	 message attribute
	public static final String MESSAGE = "message";
	//	 systime attribute
	public static final String SYSTIME = "systime";
	//	 uptime attribute
	public static final String UPTIME = "uptime";
	//	 thread attribute
	public static final String THREAD = "thread";
	//	 name attribute
	public static final String NAME = "name";

	// cached Logger class, used to enable logging of the logging tool itself
	static Class loggerClass;

	/**
	 * create a logger with a given name and increment the log entries'
	 * message call chain location by a configurable depth offset.
	 *
	 * @param name logger name
	 * @param methodDepth
	 */
	public Logger(String name,
		int methodDepth) {
		this.name = name;
		this.methodDepth = methodDepth;
		init();
	}

	/**
	 * create a logger with a given name.
	 *
	 * @param name logger name
	 */
	public Logger(String name) {
		this(name, 0);
	}

	/**
	 * create a logger with a default name of "NoName" and
	 * increment the log entries'
	 * message call chain location by a configurable depth offset.
	 * @param methodDepth
	 */
	public Logger(int methodDepth) {
		this("NoName", methodDepth);
	}
	
	/** Initialize
	 */
	private synchronized void init() {
		try {
			InputStream in = null;
			// A file on disk is reread only when it was modified since the last pass. The
			// class-path resource is read only on the first pass. With neither, later passes keep
			// the current settings.
			if (Logger.PROPERTIES_FILE.exists()) {
				long modTime = Logger.PROPERTIES_FILE.lastModified();

				if ((reInitTime != 0) && (modTime < reInitTime))
				{
					// logging init not necessary
					return;
				}
				in = new FileInputStream(PROPERTIES_FILE);
			}
			else
			if (reInitTime == 0) {
				in = this.getClass().getResourceAsStream(PROPERTIES_FILE_NAME);
			}
			Properties props = new Properties();
			if (in != null) {
				try {
					props.load(in);
				}
				finally {
					in.close();
				}
			}
			else
			if (reInitTime != 0) {
				// logging init not necessary
				return;
			}
			else {
				// On a first pass with no configuration, take the top-level package of the class
				// four frames up (plus methodDepth). Through a one-argument constructor that frame
				// is still a Logger constructor.
				String[] init = determineSrcClassNMethod(0);
				int index = init[0].indexOf('.');
				String defPackage = "";

				if (index != -1) {
					defPackage = init[0].substring(0, index);
				}
				// "warn|error|fatal|debug" parses to mask 29 (4|8|16|1), which is every level
				// except INFO.
				props.setProperty(defPackage, "warn|error|fatal|debug");
				props.setProperty("logging.propertyrefresh",
					Integer.toString(30 * 1000));
			}

			String pref = props.getProperty("logging.format", DEFAULT_FORMAT);
			// More than 32 tokens throws ArrayIndexOutOfBoundsException, which ends this pass in
			// the catch block and keeps the previous settings.
			String[] newFormat = new String[32]; //assume a maximum of 32 fields
			// Splits on '$' and drops it. Empty tokens vanish, so "$$" yields nothing. The default
			// format gives 11 tokens: level, "[", thread, "]", systime, " ", class, ".", method,
			// ":", message.
			StringTokenizer st = new StringTokenizer(pref, "$", false);
			int i = 0;

			while (st.hasMoreElements()) {
				String t = (String) st.nextElement();

				// Field names match case-insensitively and are swapped for the constant so that ==
				// works later. Any other token is printed literally.
				if (t.equalsIgnoreCase(CLASS)) {
					t = CLASS;
				}
				else if (t.equalsIgnoreCase(LEVEL)) {
					t = LEVEL;
				}
				else if (t.equalsIgnoreCase(MEASUREMENT)) {
					t = MEASUREMENT;
				}
				else if (t.equalsIgnoreCase(MESSAGE)) {
					t = MESSAGE;
				}
				else if (t.equalsIgnoreCase(METHOD)) {
					t = METHOD;
				}
				else if (t.equalsIgnoreCase(LINE)) {
					t = LINE;
				}
				else if (t.equalsIgnoreCase(THREAD)) {
					t = THREAD;
				}
				else if (t.equalsIgnoreCase(SYSTIME)) {
					t = SYSTIME;
				}
				else if (t.equalsIgnoreCase(UPTIME)) {
					t = UPTIME;
				}
				else if (t.equalsIgnoreCase(NAME)) {
					t = NAME;
				}
				newFormat[i++] = t;
			}
			format = new String[i];
			System.arraycopy(newFormat, 0, format, 0, i);

			isEnabled = false;
			Enumeration en = props.keys();

			// Every key outside "logging." is a level spec and is replaced by its Integer mask for
			// getProperty. isEnabled becomes true when any mask is nonzero.
			while (en.hasMoreElements()) {
				String key = (String) en.nextElement();
				if (!key.startsWith("logging.")) {
					int level = parseLevel(props.getProperty(key));

					props.put(key, new Integer(level));
					if (level > NONE) {
						isEnabled = true;
					}
				}
			}
			String writerPath = props.getProperty("logging.writer");
			// Any value other than "System.out" is taken as a file path, opened for append with
			// autoflush.
			if ((writerPath != null) &&
				!writerPath.equals("System.out")) {
				try {
					PrintWriter previous = fileWriter;
					fileWriter = new PrintWriter(
						new FileOutputStream(writerPath, true), true);
					setWriter(fileWriter);
					if (previous != null) {
						previous.close();
					}
				}
				catch (FileNotFoundException fnfe) {
					// Marks this pass as done so the nested init() in error() does not reload.
					reInitTime = System.currentTimeMillis();
					error("log target:" + fnfe);
				}
			}
			else {
				setWriter(new PrintWriter(System.out));
				if (fileWriter != null) {
					fileWriter.close();
					fileWriter = null;
				}
			}
			// Only reached on success. After an exception the previous properties stay in force.
			properties = props;
			return;
		}
		catch (Exception exc) {
			System.err.println("ERROR: logging init not completed:" +exc);
		}
		finally {

			// Set even on an early return or a failure, so the next pass compares the file's
			// modification time against this moment.
			reInitTime = System.currentTimeMillis();
		}
	}

	/**
	 * determine the classname, methodname,line  of the caller
	 * @param offset
	 * @return String[] element 0 == class; element1 == method; element2 ==
	 * linenumber
	 */
	private String[] determineSrcClassNMethod(int offset) {
		String[] ret = new String[3];
		String s = null;

		synchronized (TRACE_SWRITER) {
			TRACE_SWRITER.buf.setLength(0);
			Throwable t = new Throwable();

			t.printStackTrace(TRACE_WRITER);
			s = TRACE_SWRITER.buf.toString();
		}
		int index = 0;
		int i = 0;
		// Frames counted in the trace are: 1 this method, 2 its caller inside Logger, 3 the public
		// log method, 4 its caller. methodDepth skips extra wrappers, and offset -1 suits callers
		// one frame shallower.
		int n = methodDepth + 4 + offset;

		while ((index != -1) && (i < n)) {
			index = s.indexOf("\tat ", index + 1);
			i++;
		}
		if (index == -1) {
			return ret;
		}
		// A frame line looks like "pkg.Cls.method(File.java:42)". The line number runs from after
		// ':' to ')', and class and method split at the last '.' before '('. If the trace has too
		// few frames, all three entries stay null.
		int end = s.indexOf(System.getProperty("line.separator"), index);

		if (end == -1) {
			return ret;
		}
		s = s.substring(index + "\tat ".length(), end);
		end = s.indexOf('(');
		ret[2] = s.substring(s.indexOf(':') + 1, s.indexOf(')', end));

		s = s.substring(0, end);
		end = s.lastIndexOf('.');

		ret[0] = s.substring(0, end);
		ret[1] = s.substring(end + 1);
		return ret;
	}

	/**
	 * Log message to stream
	 *
	 * @param level
	 *            log priority; one of DEBUG, INFO, WARN, ERROR or FATAL
	 * @param msg
	 *            the log message
	 */
	public void log(int level, Object msg) {

		logInternal(level, msg, null);
	}

	/**
	 * Log message to stream
	 *
	 * @param level
	 *            log priority; one of DEBUG, INFO, WARN, ERROR or FATAL
	 * @param msg
	 *            the log message
	 * @param t
	 *            exception data
	 */
	public void log(int level, Object msg, Throwable t) {

		logInternal(level, msg, t);
	}

	/**
	 * Log message to stream
	 *
	 * @param level
	 *            log priority; one of DEBUG, INFO, WARN, ERROR or FATAL
	 * @param msg
	 *            the log message
	 */
	private void logInternal(int level, Object msg, Throwable t) {
		String[] classNMethod = determineSrcClassNMethod(0);
		String srcClass = classNMethod[0];
		String srcMethod = classNMethod[1];
		String srcLine = classNMethod[2];

		// init() runs on every log call, so an edited properties file takes effect with the next
		// message.
		init();
		if (isEnabled(srcClass, srcMethod, level)) {
			StringBuffer formatted = new StringBuffer(80);
			int i;
			int n;
			Object f;

			for (i = 0, n = format.length; i < n; i++) {
				f = format[i];
				if (f == LEVEL) {
					formatted.append(level(level));
				}
				else if (f == CLASS) {
					formatted.append(srcClass);
				}
				else if (f == METHOD) {
					formatted.append(srcMethod);
				}
				else if (f == LINE) {
					formatted.append(srcLine);
				}
				else if (f == THREAD) {
					formatted.append(Thread.currentThread().getName());
				}
				else if (f == NAME) {
					formatted.append(this.name);
				}
				else if (f == MESSAGE) {
					// A Throwable message prints its stack trace followed by its toString. The
					// trace of t goes after a CRLF.
					if (msg instanceof Throwable) {
						formatted.append(getExceptionTrace((Throwable) msg));
					}
					formatted.append(msg);
					if (t != null) {
						formatted.append("\r\n").append(getExceptionTrace(t));
					}
				}
				else if (f == SYSTIME) {
					// CALENDAR is shared by all loggers, hence the lock. Adding the raw zone
					// offset makes time() print local time of day, without daylight saving.
					synchronized (CALENDAR) {
						CALENDAR.setTime(
							new Date());
						formatted.append(
							time(CALENDAR.getTime().getTime()
							+ CALENDAR.getTimeZone().getRawOffset()));
					}
				}
				else if (f == UPTIME) {
					formatted.append(time(System.currentTimeMillis() -
						loadTime));
				}
				else if (f == MEASUREMENT) {
					formatted.append(measurement());
				}
				else {
					formatted.append(f);
				}
			}
			// The flush is needed because the System.out writer is created without autoflush.
			out.println(formatted.toString());
			out.flush();
			return;
		}
	}

	/**
	 * Get the printed stack trace of a throwable.
	 *
	 * @param t
	 *            Throwable
	 * @return String
	 */
	private String getExceptionTrace(Throwable t) {
		StringWriter writer = new StringWriter();

		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * Log a message object with the ERROR level.
	 *
	 * @param msg
	 */
	public void error(Object msg) {

		logInternal(ERROR, msg, null);
	}

	/**
	 * Log a message object with the ERROR level including the stack trace of
	 * the Throwable t passed as parameter.
	 *
	 * @param msg
	 * @param t
	 */
	public void error(Object msg, Throwable t) {

		logInternal(ERROR, msg, t);
	}

	/**
	 * Log a message object with the FATAL level.
	 *
	 * @param msg
	 */
	public void fatal(Object msg) {

		logInternal(FATAL, msg, null);
	}

	/**
	 * Log a message object with the FATAL level including the stack trace of
	 * the Throwable t passed as parameter.
	 *
	 * @param msg
	 * @param t
	 */
	public void fatal(Object msg, Throwable t) {

		logInternal(FATAL, msg, t);
	}

	/**
	 * Log a message object with the DEBUG level.
	 *
	 * @param msg
	 */
	public void debug(Object msg) {

		logInternal(DEBUG, msg, null);
	}

	/**
	 * Log a message object with the DEBUG level including the stack trace of
	 * the Throwable t passed as parameter.
	 *
	 * @param msg
	 * @param t
	 */
	public void debug(Object msg, Throwable t) {

		logInternal(DEBUG, msg, t);
	}

	/**
	 * Log a message object with the INFO level.
	 *
	 * @param msg
	 */
	public void info(Object msg) {

		logInternal(INFO, msg, null);
	}

	/**
	 * Log a message object with the INFO level including the stack trace of the
	 * Throwable t passed as parameter.
	 *
	 * @param msg
	 * @param t
	 */
	public void info(Object msg, Throwable t) {

		logInternal(INFO, msg, t);
	}

	/**
	 * Log a message object with the WARN level.
	 *
	 * @param msg
	 */
	public void warn(Object msg) {

		logInternal(WARN, msg, null);
	}

	/**
	 * Log a message object with the WARN level including the stack trace of the
	 * Throwable t passed as parameter.
	 *
	 * @param msg
	 * @param t
	 */
	public void warn(Object msg, Throwable t) {

		logInternal(WARN, msg, t);
	}

	/**
	 * Set the logging stream; null discards all output
	 *
	 * @param newOut
	 *            PrintWriter
	 */
	public void setWriter(PrintWriter newOut) {

		// A null writer is replaced by one whose stream drops every byte.
		out = (newOut != null) ? newOut : new PrintWriter(new OutputStream() {
			public void write(int b) throws IOException {
			}
		});
	}

	/**
	 * Get the logging stream
	 *
	 * @return PrintWriter
	 */
	public PrintWriter getWriter() {

		return out;
	}

	/**
	 * Get the logging singleton
	 */
	public final static Logger getInstance() {

		if (instance == null) {
			instance = new Logger(0);
		}
		return instance;
	}

	/**
	 * Check if log level is enabled
	 *
	 * @param srcClass
	 *            source class which generates the logging message
	 * @param srcMethod
	 *            source method which generates the logging message
	 * @param level
	 *            the log priority; one of DEBUG, INFO, WARN, ERROR or FATAL
	 * @return true if logging level is enabled
	 */
	public boolean isEnabled(String srcClass, String srcMethod, int level) {
		// srcClass is null when the caller's frame could not be found, and nothing is logged then.
		if (srcClass == null) {
			return false;
		}

		String fullName = srcClass;
		int mthLevel;

		// A class.method entry overrides the package entries entirely, even when its mask excludes
		// this level.
		if ((srcMethod != null) &&
			((mthLevel = getProperty(fullName + '.' + srcMethod)) != -1)) {
			if ((level & mthLevel) > NONE) {
				return true;
			}
 			return false;
		}

		int i;
		int pckLevel;

		// Walks up the name: "a.b.C", then "a.b", then "a". The nearest configured entry decides.
		// For example, "a.b=warn|error" gives mask 12, and INFO (2) fails because 12 & 2 is 0.
		while (fullName.length() > 0) {
			if ((pckLevel = getProperty(fullName)) != -1) {
				if ((level & pckLevel) > NONE) {
					return true;
				}
				return false;
			}
			i = fullName.lastIndexOf('.');
			if (i == -1) {
				break;
			}
			fullName = fullName.substring(0, i);
		}

		Class cls = loggerClass;

		if (cls == null) {
			try {
				cls = Class.forName("dbedit.internal.core.Logger");
			}
			catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			loggerClass = cls;
		}
		// With no entry at all, only messages from Logger itself pass.
		if (srcClass.equals(cls.getName())) {
			//enable logging of logging tool itself
			return true;
		}
		return false;
	}

	/**
	 * Values are Integer masks after init(), and -1 means there is no entry.
	 */
	private int getProperty(Object key) {
		Integer value = (Integer) this.properties.get(key);

		return (value != null) ? value.intValue() : -1;
	}

	/**
	 * Only the single level constants and ALL have names. Combined masks print "UNDEF".
	 */
	private String level(int level) {

		switch (level) {
			case ALL:
				return "ALL";

			case DEBUG:
				return "DEBUG";

			case ERROR:
				return "ERROR";

			case FATAL:
				return "FATAL";

			case INFO:
				return "INFO";

			case WARN:
				return "WARN";

			case NONE:
				return "NONE";

			default:
				return "UNDEF";
		}
	}

	/**
	 * Time since this thread's previous measurement, or "00:00:00.000" on its first call.
	 */
	private String measurement() {
		Thread t = Thread.currentThread();
		Long lastHit;
		String diff;
		long now = System.currentTimeMillis();

		if ((lastHit = (Long) threadTimes.get(t)) != null) {
			diff = time(now - lastHit.longValue());
		}
		else {
			diff = time(0);
		}
		threadTimes.put(t, new Long(now));
		synchronized (threadTimes) {
			Enumeration keys = threadTimes.keys();
			while (keys.hasMoreElements()) {
				Thread k = (Thread) keys.nextElement();
				if (!k.isAlive()) {
					threadTimes.remove(k);
				}
			}
		}
		return diff;
	}

	/**
	 * Splits on '|' and ORs the masks. Matching ignores case but not spaces, so "warn | error"
	 * yields 0. Unknown or empty tokens add NONE. n is length+1, so the loop stops just after the
	 * last token.
	 */
	private int parseLevel(String level) {
		int i = 0;
		int k = level.indexOf('|');
		int n = level.length() + 1;
		int j = (k != -1) ? k : (n - 1);
		int log = NONE;

		while (i != n) {
			String token = level.substring(i, j);

			log |= ((token.equalsIgnoreCase("DEBUG")) ? DEBUG
				: ((!token.equalsIgnoreCase("INFO")) ?
				((!token.equalsIgnoreCase("ERROR")) ?
				((!token.equalsIgnoreCase("FATAL")) ?
				((!token.equalsIgnoreCase("WARN")) ?
				((!token.equalsIgnoreCase("ALL")) ? NONE : ALL) : WARN) :
				FATAL) : ERROR) : INFO));
			i = j + 1;
			k = level.indexOf('|', i);
			j = (k != -1) ? k : (n - 1);
		}
		return log;
	}

	/**
	 * Formats as HH:mm:ss.SSS with hours wrapped at 24. For example, 3723004 gives "01:02:03.004".
	 */
	private String time(long delta) {
		long millis = delta;
		long seconds = delta / 1000;
		long minutes = seconds / 60;
		long hours = minutes / 60;

		hours = hours % 24;
		minutes = minutes % 60;
		seconds = seconds % 60;
		millis = millis % 1000;
		return
		((hours <= 9) ? "0" : "") + hours + ":" +
		((minutes <= 9) ? "0" : "") + minutes + ":" +
		((seconds <= 9) ? "0" : "") + seconds + "." +
		((millis <= 99) ? "0" : "") + ((millis <= 9) ? "0" : "") + millis;
	}

	/**
	 * is enabled(Logger.DEBUG)
	 */
	public boolean isDebugEnabled() {
		// The isEnabled field reflects the last init() pass, and these checks do not trigger one.
		if (!isEnabled) {
			//early out for large volume call sites
			return false;
		}
		// Offset -1 because there is no log wrapper between this method and its caller.
		String[] classNMethod = determineSrcClassNMethod(-1);
		String srcClass = classNMethod[0];
		String srcMethod = classNMethod[1];

		return isEnabled(srcClass, srcMethod, DEBUG);
	}

	/**
	 * is enabled(Logger.INFO)
	 * @return boolean
	 */
	public boolean isInfoEnabled() {
		if (!isEnabled) {
			//early out for large volume call sites
			return false;
		}
		String[] classNMethod = determineSrcClassNMethod(-1);
		String srcClass = classNMethod[0];
		String srcMethod = classNMethod[1];

		return isEnabled(srcClass, srcMethod, INFO);
	}

}
