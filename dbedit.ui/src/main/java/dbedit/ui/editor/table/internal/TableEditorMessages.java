/*
 * Looks up UI text in the TableEditorMessages resource bundle, which is loaded once when the class
 * initializes. A missing key returns the key wrapped in exclamation marks instead of throwing.
 * getFormattedString fills the pattern's placeholders using MessageFormat.
 */
package dbedit.ui.editor.table.internal;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class TableEditorMessages {

    private static final String BUNDLE_NAME = "dbedit.ui.editor.table.internal.TableEditorMessages";//$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private TableEditorMessages() {
    }

    public static String getString(String key) {

        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // For the key "a" this gives "!a!", so a missing text shows visibly in the UI.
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
        return MessageFormat.format(format, args);
    }
}
