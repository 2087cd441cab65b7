package dbedit.ui.views.internal;

import java.util.StringTokenizer;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Holds several filter configurations and writes/reads them to/from a preference store
 * @see dbedit.ui.views.internal.FilterDialog
 */

public class FilterConfiguration {
	/**
	 * Order matters: getFilter indexes into this array, and saved patterns are read back by
	 * position. Each type is a distinct bit, so it can be recovered from the stored flags.
	 */
	Filter[] fFilters = new Filter[] {
		new Filter(32), new Filter(64),
			new Filter(128), new Filter(512),
			new Filter(8192), new Filter(2048),
			new Filter(1024) };

	boolean fHideDisconnected;
	/**
	 * The separator used to store comma seperated filter patterns in a
	 * preferences store. Must not appear within the patterns itself
	 */
	private static final String SEPARATOR = ";";

	private static final String KEY_INLCUDE = "filter.include";
	private static final String KEY_EXCLUDE = "filter.exclude";
	private static final String KEY_DISCONNECTED = "filter.disconnected";

   /**
    * Table codes are 256 plus the table type. Any other code returns null, and the element stays
    * visible.
    */
   Filter getFilter(int type) {
	  switch( type ) {
		 case 32: return fFilters[0]; 
		 case 64: return fFilters[1];
		 case 128: return fFilters[2]; 
		 case 256:
		 case 257:
		 case 262:
		 case 263: return fFilters[3]; 
		 case 258:
		 case 260: return fFilters[6];
		 case 259: return fFilters[5];
		 case 261: return fFilters[4];
	  }
	  return null;
   }
	/**
	 * Stores the filter configurations to a preference store. Each value starts
	 * with the flags of the enabled filter types, followed by the filter patterns,
	 * all separated by the separator.
	 */
	public void saveState(IPreferenceStore store) {
		int includeFlags = 0;
		int excludeFlags = 0;
		StringBuffer include = new StringBuffer();
		StringBuffer exclude = new StringBuffer();

		for (int i = 0; i < fFilters.length; i++) {
			Filter filter = fFilters[i];

			if (filter.includeOn)
				includeFlags |= filter.type;

			// Each pattern gets a trailing space so an empty one still forms a token. The
			// tokenizer drops empty tokens, which would shift the following patterns. E.g. flags
			// 544 with patterns "a*" and "" give "544;a* ; ;...".
			if (i > 0)
				include.append(SEPARATOR.charAt(0));
			include.append(filter.includePattern);
			include.append(' ');

			if (filter.excludeOn)
				excludeFlags |= filter.type;
			if (i > 0)
				exclude.append(SEPARATOR.charAt(0));
			exclude.append(filter.excludePattern);
			exclude.append(' ');
		}
		// Write include list
		store.setValue(KEY_INLCUDE, new StringBuffer(String.valueOf(includeFlags))
				.append(SEPARATOR).append(include).toString());
		// Write exclude list
		store.setValue(KEY_EXCLUDE, new StringBuffer(String.valueOf(excludeFlags))
				.append(SEPARATOR).append(exclude).toString());
		// Write if disconnected elements should be filtered
		store.setValue(KEY_DISCONNECTED, fHideDisconnected);
	}

	/**
	 * Reads the filter configuration from a preference store and enables/disables
	 * filters according to the entries in the preference store
	 */
	public void readState(IPreferenceStore store) {
		fHideDisconnected = store.getBoolean(KEY_DISCONNECTED);

		// Read list of include filter patterns
		StringTokenizer include = new StringTokenizer(store.getString(KEY_INLCUDE),
			SEPARATOR);
		// Read list of exclude filter patterns
		StringTokenizer exclude = new StringTokenizer(store.getString(KEY_EXCLUDE),
			SEPARATOR);
		// Retrieve filter types that are enabled
		int includeOn = 0, excludeOn = 0;

		// If the include flags fail to parse, the exclude flags are not read either. Unread flags
		// stay 0, which disables those filters.
		try {
			includeOn = include.hasMoreTokens() ? Integer.parseInt(include
				.nextToken()) : 0;
			excludeOn = exclude.hasMoreTokens() ? Integer.parseInt(exclude
				.nextToken()) : 0;
		} catch (NumberFormatException e) {
			// Ignore
		}
		for (int i = 0; i < fFilters.length; i++) {
			Filter filter = fFilters[i];
			filter.includeOn = (filter.type & includeOn) > 0;
			filter.excludeOn = (filter.type & excludeOn) > 0;

			// A missing token leaves the current pattern unchanged. trim drops the padding space
			// added by saveState.
			if (include.hasMoreTokens())
				filter.includePattern = include.nextToken().trim();
			if (exclude.hasMoreTokens())
				filter.excludePattern = exclude.nextToken().trim();
		}
	}

   /**
    * Copies field by field into the given instance's existing filters and returns it. Viewers
    * holding that instance therefore see the new values.
    */
   protected FilterConfiguration copy(FilterConfiguration configuration) {
	  for( int i = 0; i < fFilters.length && i < configuration.fFilters.length; ++i) {
		 configuration.fFilters[i].type = fFilters[i].type;
		 configuration.fFilters[i].excludeOn = fFilters[i].excludeOn;
		 configuration.fFilters[i].includeOn = fFilters[i].includeOn;
		 configuration.fFilters[i].excludePattern = fFilters[i].excludePattern;
		 configuration.fFilters[i].includePattern = fFilters[i].includePattern;
	  }

	  configuration.fHideDisconnected = fHideDisconnected;

	  return configuration;
   }
}
