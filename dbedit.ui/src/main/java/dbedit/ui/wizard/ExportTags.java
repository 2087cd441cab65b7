/*
 * Marker strings naming export sections, plus the plugin version taken from the core bundle's
 * Bundle-Version header.
 */
package dbedit.ui.wizard;

import dbedit.core.DbEditCore;

public class ExportTags {
	public static final String VERSION_TAG = "#version";
	public static final String OPTIONS_TAG = "#options";
	public static final String CREATE_TAG = "#create";
	public static final String PRIMARY_KEY_TAG = "#primary_key";
	public static final String INDEXES_TAG = "#indexes";
	public static final String CONSTRAINTS_TAG = "#constraints";
	public static final String INSERTS_TAG = "#inserts";

	/**
	 * Resolved once at class initialisation, so the core plugin must already be active when this
	 * class is first used.
	 */
	public static final String VERSION = DbEditCore.getDefault().getBundle().getHeaders().get("Bundle-Version");

	private ExportTags() {
	}
}
