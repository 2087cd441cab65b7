package dbedit.tests;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

/** Checks of the start: the workbench runs with both plug-ins. */
public class StartChecks {

	public void checkPluginsResolved() {
		for (String name : new String[] {"dbedit.core", "dbedit.ui"}) {
			Bundle bundle = Platform.getBundle(name);
			if (bundle == null || bundle.getState() < Bundle.RESOLVED) {
				throw new AssertionError(name + " is not resolved: " + bundle);
			}
		}
	}

	public void checkPerspectiveAvailable() {
		if (PlatformUI.getWorkbench().getPerspectiveRegistry()
				.findPerspectiveWithId("dbedit.ui.DbEditPerspectiveFactory") == null) {
			throw new AssertionError("perspective dbedit.ui.DbEditPerspectiveFactory is not registered");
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
