package dbedit.tests;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/** Checks of the start: the workbench runs with both plug-ins (their perspective: ViewChecks). */
public class StartChecks {

	/** The plug-ins resolve and their activators run. */
	public void checkPluginsStart() throws Exception {
		for (String name : new String[] {"dbedit.core", "dbedit.ui"}) {
			Bundle bundle = Platform.getBundle(name);
			bundle.start(Bundle.START_TRANSIENT);
			if (bundle.getState() != Bundle.ACTIVE) {
				throw new AssertionError(name + " is not active: " + bundle.getState());
			}
		}
	}

	/** No error entry, and no entry of the plug-ins, in the log when the workbench has started. */
	public void checkNoErrorLoggedAtStart() {
		Matcher entry = Pattern.compile("(?m)^!ENTRY (dbedit\\S* \\d|\\S+ 4) .*$").matcher(Harness.startupLog);
		if (entry.find()) {
			throw new AssertionError("logged at start: " + Harness.startupLog.substring(entry.start()));
		}
	}
}
