package dbedit.internal.core;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.Preferences;

/**
 * Holds informations about the configured settings of DbEdit
 */
public class JdbcOptions implements Preferences.IPropertyChangeListener {

	/** 
	 * Constant describing if changes to a table are written with a basic
	 * SQL UPDATE statement.
	 */
	private static final int OPTION_BASIC_METHOD	= 0x00000001;
	/** Constant describing if the primary keys shall be displayed */
	private static final int OPTION_SHOW_PRIMARY_KEYS	= 0x00000002;
	/** Constant describing if the foreign keys shall be displayed */
	private static final int OPTION_SHOW_FOREIGN_KEYS	= 0x00000004;
	/** Constant describing if the indexes shall be displayed */
	private static final int OPTION_SHOW_INDEXE	= 0x00000008;

	/**
	 * A bit set of the four OPTION flags. For example, basic update plus show indexes gives 0x01 |
	 * 0x08 = 9.
	 */
	private int options;

	public JdbcOptions(Preferences options) {
		Assert.isNotNull(options);
		// All options are read once here. Later changes arrive only through propertyChange.
		initialize(options);
	}

	private void initialize(Preferences preferences) {
		// These keys must match the ones tested in propertyChange.
		setOption(JdbcOptions.OPTION_BASIC_METHOD, getBoolean(preferences, "basic_update")); //$NON-NLS-1$
		setOption(JdbcOptions.OPTION_SHOW_PRIMARY_KEYS, getBoolean(preferences, "show_primary_keys")); //$NON-NLS-1$
		setOption(JdbcOptions.OPTION_SHOW_FOREIGN_KEYS, getBoolean(preferences, "show_foreign_keys")); //$NON-NLS-1$
		setOption(JdbcOptions.OPTION_SHOW_INDEXE, getBoolean(preferences, "show_indexes")); //$NON-NLS-1$
	}

	private boolean getBoolean(Preferences preferences, String key) {
		return preferences.isDefault(key) ? preferences.getDefaultBoolean(key) : preferences.getBoolean(key);
	}

	private void setOption(int option, boolean set) {
		// Only the given bit changes. For example, clearing 0x02 in 0x0B gives 0x09.
		options = set ? options | option : options & (~ option);
	}
	
	private boolean isOptionSet(int option) {
		// Testing for a positive result works because all flags are low bits, never the sign bit.
		if ((options & option) > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @see Preferences.IPropertyChangeListener#propertyChange(Preferences.PropertyChangeEvent)
	 */
	public void propertyChange(Preferences.PropertyChangeEvent event) {
		String property = event.getProperty();
		// Other properties are ignored. A new value that is not a Boolean throws
		// ClassCastException.
		if ("basic_update".equals(property)) { //$NON-NLS-1$
			setOption(JdbcOptions.OPTION_BASIC_METHOD, ((Boolean) event.getNewValue()).booleanValue());
		}
		else if ("show_primary_keys".equals(property)) { //$NON-NLS-1$
			setOption(JdbcOptions.OPTION_SHOW_PRIMARY_KEYS, ((Boolean) event.getNewValue()).booleanValue());
		}
		else if ("show_foreign_keys".equals(property)) { //$NON-NLS-1$
			setOption(JdbcOptions.OPTION_SHOW_FOREIGN_KEYS, ((Boolean) event.getNewValue()).booleanValue());
		}
		else if ("show_indexes".equals(property)) { //$NON-NLS-1$
			setOption(JdbcOptions.OPTION_SHOW_INDEXE, ((Boolean) event.getNewValue()).booleanValue());
		}
	}
	
	public boolean isBasicMethod() {
		return isOptionSet(OPTION_BASIC_METHOD);
	}

	public boolean isShowPrimaryKeys() {
		return isOptionSet(OPTION_SHOW_PRIMARY_KEYS);
	}
	
	public boolean isShowForeignKeys() {
		return isOptionSet(OPTION_SHOW_FOREIGN_KEYS);
	}

	public boolean isShowIndexe() {
		return isOptionSet(OPTION_SHOW_INDEXE);
	}
}
