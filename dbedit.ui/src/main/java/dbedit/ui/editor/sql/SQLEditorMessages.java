/*
 * Loads the SQL editor's localized strings from one resource bundle when the class is first used.
 * Lookups return the text, or the key wrapped in exclamation marks when it is missing, such as
 * "!format.label!". getFormattedString fills MessageFormat placeholders from args.
 */
package dbedit.ui.editor.sql;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class SQLEditorMessages {

	private static final String BUNDLE_NAME= "dbedit.ui.editor.sql.SQLEditorMessages"; //$NON-NLS-1$

	/**
	 * A missing bundle fails class initialization, so every later use of this class fails.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE= ResourceBundle.getBundle(BUNDLE_NAME);

	private SQLEditorMessages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
	
	public static String getFormattedString(String key, Object[] args){
		String format = null;
		try {
			format = RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
		// Placeholders such as {0} are replaced from args in order.
		return MessageFormat.format(format, args);
	}

	/**
	 * Returns the resource bundle of the SQL editor messages.
	 */
	static final ResourceBundle getResourceBundle() {
		return RESOURCE_BUNDLE;
	}
}
