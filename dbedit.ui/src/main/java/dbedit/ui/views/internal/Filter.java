package dbedit.ui.views.internal;

/**
 * A filter determines if an element should be visible or not
 */

class Filter {
	/**
	 * Element type bit; the bits of several filters are OR-ed into one stored flag mask.
	 */
	int			type;
	boolean	includeOn,
				excludeOn;

	String		includePattern,
				excludePattern;

	Filter(int type) {
		this.type = type;
		includePattern = "";
		excludePattern = "";
	} 
}
