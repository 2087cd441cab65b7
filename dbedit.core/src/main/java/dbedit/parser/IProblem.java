package dbedit.parser;

/**
 * A syntax problem or a task (a task tag in a comment) found while parsing.
 */
public interface IProblem {

	/**
	 * Returns 1 for a problem, 2 for a task.
	 */
	public int getType();

	public String getMessage();

	/**
	 * Returns the offending token, or null for a task.
	 */
	public String getToken();

	/**
	 * Returns the tokens expected instead, or null for a task.
	 */
	public String[] getExpectings();

	/**
	 * Returns the parser scope at the problem, see <code>IScopes</code>.
	 */
	public int getScope();

	/**
	 * Returns the source offset of the first character.
	 */
	public int getStart();

	/**
	 * Returns the source offset of the last character.
	 */
	public int getEnd();

	public int getLine();
}
