/*
 * Looks up the UI's localized strings in one resource bundle, loaded when the class is first used,
 * and can fill them with MessageFormat arguments.
 */
package dbedit.ui.internal;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A helper class to get NLSed messages.
 */
public class SharedMessages {

  private static final String BUNDLE_NAME = "dbedit.ui.internal.SharedMessages";//$NON-NLS-1$

  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

  private SharedMessages() {
  }
  
  public static String getString(String key) {
    try {
      return RESOURCE_BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      // A missing key comes back wrapped in exclamation marks, so "foo" becomes "!foo!"; it shows
      // on screen instead of throwing.
      return '!' + key + '!';
    }
  }

  public static String getFormattedString(String key, Object[] args) {
    String format = null;
    try {
      format = RESOURCE_BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      return '!' + key + '!';
    }
    // Placeholders such as {0} are replaced from args by index.
    return MessageFormat.format(format, args);
  }

  /**
   * @return Returns the resourceBundle.
   */
  public static final ResourceBundle getResourceBundle() {
    return RESOURCE_BUNDLE;
  }

}
