package dbedit.ui.views;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A helper class to get NLSed messages.
 */
public class ViewsMessages {

	private static final String BUNDLE_NAME = "dbedit.ui.views.ViewsMessages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE= ResourceBundle.getBundle(BUNDLE_NAME);

	private ViewsMessages() {
	}

	/**
	 * A missing key does not throw; it comes back wrapped in '!', so key "x" yields "!x!".
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	/**
	 * Gets a string from the resource bundle and formats it with the arguments.
	 */
	public static String getFormattedString(String key, Object[] args) {
		String format= null;
		try {
			format= RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// args are not used when the key is missing.
			return '!' + key + '!';
		}
		return MessageFormat.format(format, args);
	}
}
