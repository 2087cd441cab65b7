package dbedit.tests;

import org.eclipse.core.runtime.Platform;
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
}
