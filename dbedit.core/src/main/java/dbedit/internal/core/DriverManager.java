package dbedit.internal.core;

import dbedit.core.DataException;
import dbedit.core.IConfiguration;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;
import java.util.HashMap;
import java.util.Map;

public class DriverManager {
	/**
	 * Our implementation of a class loader
	 */
	private static class ClassLoader extends URLClassLoader {
		final DriverManager manager;

		public ClassLoader(DriverManager driverManager, URL[] urlArray,
				java.lang.ClassLoader parent) {
			super(urlArray, parent);
			this.manager = driverManager;
		}
	
		/**
		 * Adds a new classpath from the user
		 */
		public void addClasspath(String[] classpath) {
			// add new classpaths to our ClassLoader
			nextViaArray: for (int i = 0; i < classpath.length; i++) {
				try {
					// create a URL from the string
					URL url = new File(classpath[i]).toURL();
					// test if it is already in the ClassLoader
					URL[] urls = getURLs();
					// Entries already on the loader are skipped by sameFile, so calling this again
					// with the same classpath adds nothing.
					for (int x = 0; x < urls.length; x++) {
						if (url.sameFile(urls[x])) {
							continue nextViaArray;
						}
					}
					// Add the new entry to the ClassLoader
					addURL(url);
				}
				catch (MalformedURLException ex) {
					// A malformed entry is logged without telling the user, and the loop goes on
					// with the next one.
					ErrorHandler.handle(ex);
				}
			}
		}
	}

	// instance stuff
	private Map drivers;
	private ClassLoader loader;

	/**
	 * Returns a new ClassLoader for the given path.
	 * 
	 * @param classpath a classpath
	 * @return ClassLoader a ClassLoader for the path
	 */
	public ClassLoader getDriverClassLoader(String[] classpath) {
		// This builds a new loader on every call and leaves the cached one untouched.
		return initClassLoader(classpath);
	}

	/**
	 * Returns the ClassLoader for the configuration.
	 * 
	 * @param configuration a configuration
	 * @return ClassLoader a ClassLoader
	 */
	protected ClassLoader getDriverClassLoader(IConfiguration configuration) throws DataException {
		// The loader is built once and reused until shutdown. It is created before the
		// empty-classpath check in needsUpdate runs.
		if (loader == null) {
			loader = initClassLoader(configuration.getClasspath());
		}
		// add new classpaths to our ClassLoader
		if (needsUpdate(loader, configuration)) {
			// update only adds entries and never removes them. Once entries are dropped from the
			// configuration, the lengths keep differing and this runs on every call without adding
			// anything.
			update(configuration);
		}
		return loader;
	}

	private boolean needsUpdate(URLClassLoader urlLoader, IConfiguration config) throws DataException {
		URL[] urls = urlLoader.getURLs();
		String[] classpath = config.getClasspath();
		// An empty configured classpath fails every request, even one for a driver already
		// created, because getDriver asks for the loader first.
		if (classpath.length == 0) {
			throw new DataException(CoreMessages.getString("DriverManager.warn_empty_classpath")); //$NON-NLS-1$
		}
		// Entries are compared by position, so the same paths in another order also count as a
		// change.
		if (urls.length != classpath.length) {
			return true;
		}
		for (int i = 0; i < classpath.length; i ++) {
			try {
				if (!urls[i].equals(new File(classpath[i]).toURL())) {
					return true;
				}
			}
			catch (MalformedURLException ex) {
			}
		}
		return false;
	}

	public void update(IConfiguration configuration) {
		loader.addClasspath(configuration.getClasspath());
	}

	public Driver getDriver(IConfiguration configuration) throws DataException {
		if (drivers == null) {
			drivers = new HashMap();
		}

		Driver driver = (Driver) drivers.get(configuration.getName());
		ClassLoader cLoader = getDriverClassLoader(configuration);
		// Find the driver, load it and instantiate it
		String driverClassName = configuration.getDriverClassName();
		String url = configuration.getUrl();
		if (driver == null) {
			try {
				Class driverClass = null;
				try {
					driverClass = (cLoader != null) ? cLoader.loadClass(driverClassName) : java.lang.ClassLoader.getSystemClassLoader().loadClass(driverClassName);
				}
				catch (ClassNotFoundException ignore) {
					// fall back to the system class loader
					driverClass = java.lang.ClassLoader.getSystemClassLoader().loadClass(driverClassName);
				}
				// if we found the driver, create an instance
				if (driverClass != null) {
					driver = (Driver) driverClass.newInstance();
					// register the driver
					drivers.put(configuration.getName(), driver);
				}
			}
			catch (ClassNotFoundException ex) {
				// Reached when both the configured loader and the system class loader fail to find
				// the class.
				throw new DataException("No such Driver " + driverClassName, ex); //$NON-NLS-1$
			}
			catch (Throwable ex) {
				// Any other failure ends up here, including a class that is not a Driver or has no
				// public no-argument constructor.
				throw new DataException("Couldn't create Driver instance of:" + driverClassName, ex); //$NON-NLS-1$
			}
		}

		Throwable ex = null;
		try {
			// The driver is returned only if it accepts the configured URL. An exception from
			// acceptsURL becomes the cause of the failure.
			if (driver.acceptsURL(url)) {
				return driver;
			}
		}
		catch (Exception e) {
			ex = e;
		}
		throw new DataException("The driver didn't accept URL:" + url, ex); //$NON-NLS-1$
	}

	public void startup() {
	}

	public void shutdown() {
		if (drivers != null) {
			drivers.clear();
		}
		drivers = null;
		// After shutdown, the next request builds a fresh loader from the configuration.
		loader = null;
	}

	/**
	 * The new loader's parent is this class's own loader. URLClassLoader asks the parent first, so
	 * classes visible there win over the configured jars.
	 */
	private ClassLoader initClassLoader(String[] classpath) {
		int n = 0;
		URL[] urlArray = new URL[classpath.length];
		for (int i = 0; i < classpath.length; i ++) {
			try {
				urlArray[i] = new File(classpath[i]).toURL();
				n++;
			}
			catch (MalformedURLException ex) {
				ErrorHandler.handle(ex);
			}
		}
		// initialize a URLArray without holes
		URL[] correctUrlArray = new URL[n];
		System.arraycopy(urlArray, 0, correctUrlArray, 0, n);
		// create a classloader
		return new ClassLoader(this, correctUrlArray, getClass().getClassLoader());
	}

}
