package dbedit.ui;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Constant definitions for plug-in preferences.
 */
public class DbEditPreferenceConstants
{
	/**
	 * Warn before inserting data into a table.
	 */
	public static final String PREF_WARN_BEFORE_INSERT = "warn_before_insert";

	/**
	 * Warn before updating data in a table.
	 */
	public static final String PREF_WARN_BEFORE_UPDATE = "warn_before_update";

	/**
	 * Warn before deleting data from a table.
	 */
	public static final String PREF_WARN_BEFORE_DELETE = "warn_before_delete";

	/**
	 * Display the Table Editor shortcut bar.
	 */
	public static final String PREF_SHORTCUT_ROW = "shortcut_row";

	/**
	 * Open new table, view and procedure shortcuts automatically.
	 */
	public static final String PREF_AUTO_SHORTCUT = "auto_shortcut";

	/**
	 * Display all catalogs in the Table's View.
	 */
	public static final String PREF_VIEW_SHOW_ALL_CATALOGS =
		"view_show_all_catalogs";

	/**
	 * Include constraints into generated DDL.
	 */
	public static final String PREF_COPY_DDL_WITH_CONSTRAINTS =
		"copy_ddl_with_constraints";

	/**
	 * Initializes default values of preferences.
	 * @param store The preference store, not <code>null</code>
	 */
	public static final void initializeDefaultPreferences(IPreferenceStore store)
	{
		// DbEditPlugin calls this before setting its own defaults. A key repeated there would take
		// the later value, so keys must not collide.
		store.setDefault(PREF_SHORTCUT_ROW, true);
		store.setDefault(PREF_AUTO_SHORTCUT, true);
		store.setDefault(PREF_WARN_BEFORE_INSERT, true);
		store.setDefault(PREF_WARN_BEFORE_UPDATE, true);
		store.setDefault(PREF_WARN_BEFORE_DELETE, true);

		// The Tables view starts off showing only some catalogs, and generated DDL includes
		// constraints unless the user turns that off.
		store.setDefault(PREF_VIEW_SHOW_ALL_CATALOGS, false);
		store.setDefault(PREF_COPY_DDL_WITH_CONSTRAINTS, true);
	}

	/**
	 * Holds only constants and a static method, so it is never instantiated.
	 */
	private DbEditPreferenceConstants()
	{
	}
}
