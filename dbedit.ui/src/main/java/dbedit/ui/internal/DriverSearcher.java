/*
 * Finds JDBC driver classes on a user-supplied classpath. searchForDrivers walks each entry with a
 * class loader built over the whole classpath: directories go through the recursive
 * searchDirectoryForDrivers, and archives are read entry by entry with a zip stream. Each .class
 * file is turned into a class name, loaded, and kept if it implements java.sql.Driver without
 * being that interface. Failures on single classpath entries are gathered into one status and
 * shown together at the end, and the names are returned in the order found.
 */
package dbedit.ui.internal;

import dbedit.core.DbEditCore;
import dbedit.ui.DbEditPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;

public class DriverSearcher {

	public static final int TOTAL_WORK = 250;
	/**
	 * Set to java.sql.Driver by the first class that loads, then shared by both search paths.
	 */
	static Class driverClass;

	private static List searchDirectoryForDrivers(File basePath, File path, IProgressMonitor monitor, ClassLoader loader) {
		List driversList = new ArrayList();
		File[] files = path.listFiles();
		if (files == null) return driversList;
		// Each directory level takes one unit of its parent's progress and splits it over its own
		// files.
		monitor = new SubProgressMonitor(monitor, 1);
		monitor.beginTask(null, files.length);
		monitor.subTask(path.toString());
		for (int i=0, n=files.length; i<n; i++) {
			File file = files[i];
			if (file.isDirectory()) {
				driversList.addAll(searchDirectoryForDrivers(basePath, file, monitor, loader));
			} else {
				if (file.getName().endsWith(".class")) {	//$NON-NLS-1$
					// Strips the base path and its separator, so base /a and file /a/com/x/D.class
					// give com/x/D.class here and com.x.D on the next line.
					String name = file.getAbsolutePath().substring(basePath.getAbsolutePath().length() + 1);
					name = name.replace(File.separatorChar, '.').substring(0, name.length() - ".class".length());	//$NON-NLS-1$
					// Throwable is caught so that classes which fail to load or link are simply
					// skipped.
					try {
						Class clazz = loader.loadClass(name);
						if (driverClass == null) {
							try {
								driverClass = Class.forName("java.sql.Driver"); //$NON-NLS-1$
							} catch (ClassNotFoundException e) {
								throw new NoClassDefFoundError(e.getMessage());
							}
						}
						if (driverClass.isAssignableFrom(clazz) && !driverClass.equals(clazz)) {
							monitor.setTaskName(SharedMessages.getString("driver_found")+name); //$NON-NLS-1$
							driversList.add(name);
						}
					} catch(Throwable t) {
					}
				}
				// Cancellation returns the drivers found so far in this directory.
				if (monitor.isCanceled()) {
					return driversList;
				}
				monitor.worked(1);
			}
		}
		return driversList;
	}
	public static String[] searchForDrivers(String[] classPath, IProgressMonitor monitor) {
		File[] files = new File[classPath.length];
		for (int i=0; i<files.length; i++) {
			files[i] = new File(classPath[i]);
		}
		ClassLoader loader = DbEditCore.getDefault().getDriverManager().getDriverClassLoader(classPath);
		monitor.beginTask(SharedMessages.getString("view.read_drivers"), classPath.length); //$NON-NLS-1$
		List driversList = new ArrayList();
		MultiStatus status = null;
		for (int i=0; i<files.length; i++) {
			File file = files[i];
			monitor.subTask(file.toString());
			try {
				if (file.isDirectory()) {
					driversList.addAll(
						searchDirectoryForDrivers(file, file, monitor, loader)
					);
				} else {
					ZipInputStream in = new ZipInputStream(new FileInputStream(file));
					IProgressMonitor subMonitor = new SubProgressMonitor(monitor, 1);
					// The number of archive entries is unknown in advance, so progress slows as it
					// fills. It reports one unit per 4 entries until 125 units (500 entries), then
					// one per 8 until 187 units, then one per 16 until 218, and so on, so it
					// approaches but seldom reaches TOTAL_WORK.
					int halfWay = TOTAL_WORK / 2;
					int inc = 4;
					int start = inc;
					int work = 0;
					subMonitor.beginTask(null, TOTAL_WORK);

					try {
						while (in.available()!=0) {
							ZipEntry entry = in.getNextEntry();
							if (entry == null) break;
							String name = entry.getName();

							if (name.endsWith(".class")) {	//$NON-NLS-1$
								name = name.replace('/', '.').substring(0, name.length() - ".class".length());	//$NON-NLS-1$
								try {
									Class clazz = loader.loadClass(name);
									if (driverClass == null) {
										try {
											driverClass = Class.forName("java.sql.Driver"); //$NON-NLS-1$
										} catch (ClassNotFoundException e) {
											throw new NoClassDefFoundError(e.getMessage());
										}
									}
									if (driverClass.isAssignableFrom(clazz) && !driverClass.equals(clazz)) {
										subMonitor.setTaskName(SharedMessages.getString("driver_found")+name); //$NON-NLS-1$
										driversList.add(name);
									}
								} catch(Throwable t) {
								}
							}
							if (subMonitor.isCanceled()) {
								break;
							}
							if (--start <= 0) {
								subMonitor.worked(1);
								if (++work >= halfWay) {
									inc *= 2;
									halfWay += (TOTAL_WORK - halfWay) / 2;
								}
								start = inc;
							}
						}
					} finally {
						subMonitor.done();
					}

					in.close();
				}
			} catch (Exception e) {
				// Any exception for this entry, such as an unreadable archive, is recorded and the
				// loop continues with the next classpath entry.
				if (status == null) {
					status = new MultiStatus(
						"dbedit.ui", Status.ERROR,	//$NON-NLS-1$
						SharedMessages.getString("error_details_msg"),	//$NON-NLS-1$
						null
					);
				}				
				status.add(new Status(
					Status.ERROR, "dbedit.ui", 0,	//$NON-NLS-1$
					e.getMessage(), e
				));
			}
		}
		monitor.done();
		if (status != null && !status.isOK()) {
			DbEditPlugin.handleError(
				DbEditPlugin.getActiveWorkbenchShell(),
				SharedMessages.getString("errors_occurred"),	//$NON-NLS-1$
				status
			);
		}
		
		return (String[])driversList.toArray(new String[driversList.size()]);
	}
}
