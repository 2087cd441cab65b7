package dbedit.tests;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Runs, once the workbench is up, every public no-arg <code>check...()</code> method of the classes
 * <code>dbedit.tests.*Checks</code> of this bundle on the UI thread, writes one line per check
 * ("PASS name" or "FAIL name" and the indented stack trace) to the file named by the system
 * property <code>dbedit.tests.report</code>, and closes the workbench.
 */
public class Harness implements IStartup {

	/** The workspace log (.metadata/.log) as it was when the workbench had started, before the checks. */
	static String startupLog = "";

	public void earlyStartup() {
		String report = System.getProperty("dbedit.tests.report");
		if (report == null) {
			return;
		}
		try {
			Path log = Platform.getLogFileLocation().toFile().toPath();
			startupLog = Files.exists(log) ? Files.readString(log) : "";
		} catch (Exception e) {
			startupLog = e.toString();
		}
		Display display = PlatformUI.getWorkbench().getDisplay();
		StringBuilder out = new StringBuilder();
		Bundle bundle = FrameworkUtil.getBundle(Harness.class);
		List<String> names = new ArrayList<String>();
		for (URL url : Collections.list(bundle.findEntries("dbedit/tests", "*Checks.class", false))) {
			String path = url.getPath();
			names.add("dbedit.tests." + path.substring(path.lastIndexOf('/') + 1, path.length() - 6));
		}
		Collections.sort(names);
		for (String name : names) {
			try {
				Class<?> type = bundle.loadClass(name);
				Method[] methods = type.getMethods();
				Arrays.sort(methods, Comparator.comparing(Method::getName));
				for (Method method : methods) {
					if (method.getName().startsWith("check") && method.getParameterCount() == 0
							&& !Modifier.isStatic(method.getModifiers())) {
						display.syncExec(() -> run(type, method, out));
					}
				}
			} catch (Throwable e) {
				result(name, e, out);
			}
		}
		try {
			Path file = Paths.get(report);
			Path part = Paths.get(report + ".part");
			Files.writeString(part, out);
			Files.move(part, file, StandardCopyOption.ATOMIC_MOVE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		display.asyncExec(() -> PlatformUI.getWorkbench().close());
	}

	private static void run(Class<?> type, Method method, StringBuilder out) {
		Throwable failure = null;
		try {
			method.invoke(type.getConstructor().newInstance());
		} catch (InvocationTargetException e) {
			failure = e.getCause();
		} catch (Throwable e) {
			failure = e;
		}
		result(type.getSimpleName() + "." + method.getName(), failure, out);
	}

	private static void result(String name, Throwable failure, StringBuilder out) {
		if (failure == null) {
			out.append("PASS ").append(name).append('\n');
			return;
		}
		StringWriter trace = new StringWriter();
		failure.printStackTrace(new PrintWriter(trace));
		out.append("FAIL ").append(name).append('\n');
		out.append(trace.toString().replaceAll("(?m)^", "\t").stripTrailing()).append('\n');
	}
}
