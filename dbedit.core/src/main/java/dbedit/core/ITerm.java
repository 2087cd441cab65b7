package dbedit.core;

/**
 * Provides access to the value of a term.
 */
public interface ITerm {

	/**
	 * Shared term whose value is always null; it holds no state, so one instance serves every
	 * caller.
	 */
	public final static ITerm NULL = new ITerm() {
			public Object getValue() { return null; }
		};
	
	
// METHODS

	/**
	 * Gets the value of the term which might be for example an element of a table.
	 * @return Object the value of the term
	 */
	public Object getValue();
}
