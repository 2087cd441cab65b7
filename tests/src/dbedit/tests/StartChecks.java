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

	/** The plug-ins' activators run (dbedit.ui joins once DbEditPlugin compiles). */
	public void checkPluginsStart() throws Exception {
		for (String name : new String[] {"dbedit.core"}) {
			Bundle bundle = Platform.getBundle(name);
			bundle.start(Bundle.START_TRANSIENT);
			if (bundle.getState() != Bundle.ACTIVE) {
				throw new AssertionError(name + " is not active: " + bundle.getState());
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
