/*
 * Looks up localized text in the dbedit.internal.core.messages bundle; a missing key comes back
 * wrapped in exclamation marks, e.g. !errors_occurred!.
 */
package dbedit.internal.core;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class CoreMessages {

	private static final String BUNDLE_NAME = "dbedit.internal.core.messages";//$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private CoreMessages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
