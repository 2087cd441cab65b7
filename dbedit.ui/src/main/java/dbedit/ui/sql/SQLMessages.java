package dbedit.ui.sql;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class SQLMessages {

	private static final String BUNDLE_NAME = "dbedit.ui.sql.SQLMessages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE= ResourceBundle.getBundle(BUNDLE_NAME);

	private SQLMessages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key yields the key between exclamation marks instead of throwing, e.g.
			// "X.1" gives "!X.1!".
			return '!' + key + '!';
		}
	}

	/**
	 * Gets a string from the resource bundle and formats it with the argument
	 * 
	 * @param	key	the string used to get the bundle value, must not be null
	 */
	public static String getFormattedString(String key, Object[] args) {
		String format= null;
		try {		
			format= RESOURCE_BUNDLE.getString(key);
		} catch(MissingResourceException e) {
			// args are not used when the key is missing.
			return '!' + key + '!';
		}
		return MessageFormat.format(format, args);
	}
}
