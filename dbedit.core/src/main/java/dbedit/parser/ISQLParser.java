package dbedit.parser;

import dbedit.parser.ast.IAst;

/**
 * A SQL parser building a syntax tree.
 */
public interface ISQLParser {

	/**
	 * Parses a document of statements.
	 */
	public IAst getDocument(String text);

	/**
	 * Parses one statement.
	 */
	public IAst parseSingleStatement(String text);

	/**
	 * Parses the text up to the position of the completion request; then the expectings,
	 * scope and current position describe that position.
	 */
	public IAst handleCompletion(String text);

	/**
	 * Parses an argument specification of a grammar extension.
	 */
	public IAst parseExtArgument(String text);

	public IAst parseFromClause(String text, boolean breakOnError);

	public IAst parseOptionalSelectList(String text, boolean breakOnError);

	/**
	 * Returns the tokens expected at the position where parsing stopped.
	 */
	public String[] getExpectings();

	/**
	 * Returns the scope at the position where parsing stopped, see <code>IScopes</code>.
	 */
	public int getScope();

	public int getCurrentPosition();

	public String getCurrentToken();
}
