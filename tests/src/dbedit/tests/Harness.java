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
import java.nio.file.StandardOpenOption;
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
 * <code>dbedit.tests.*Checks</code> of this bundle on the UI thread, appends one line per check
 * ("PASS name" or "FAIL name" and the indented stack trace) to the file named by the system
 * property <code>dbedit.tests.report</code>, then "END", and closes the workbench.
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
		Path file = Paths.get(report);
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
						String check = type.getSimpleName() + "." + method.getName();
						display.syncExec(() -> write(file, result(check, run(type, method))));
					}
				}
			} catch (Throwable e) {
				write(file, result(name, e));
			}
		}
		write(file, "END\n");
		display.asyncExec(() -> PlatformUI.getWorkbench().close());
	}

	private static Throwable run(Class<?> type, Method method) {
		try {
			method.invoke(type.getConstructor().newInstance());
			return null;
		} catch (InvocationTargetException e) {
			return e.getCause();
		} catch (Throwable e) {
			return e;
		}
	}

	private static String result(String name, Throwable failure) {
		if (failure == null) {
			return "PASS " + name + "\n";
		}
		StringWriter trace = new StringWriter();
		failure.printStackTrace(new PrintWriter(trace));
		return "FAIL " + name + "\n" + trace.toString().replaceAll("(?m)^", "\t").stripTrailing() + "\n";
	}

	private static void write(Path file, String text) {
		try {
			Files.writeString(file, text, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
