package dbedit.parser;

/**
 * A SQL scanner; token kinds are the constants of <code>Tokens</code>.
 */
public interface IScanner {

	/**
	 * Starts scanning the given source.
	 */
	public void init(String source);

	/**
	 * Returns the next token and advances.
	 */
	public int getNext();

	/**
	 * Returns the next token without advancing.
	 */
	public int peekNext();

	/**
	 * Returns the token at the given offset from the current one without advancing.
	 */
	public int peek(int offset);

	/**
	 * Returns the source of the current token.
	 */
	public String getCurrentTokenSource();

	/**
	 * Returns the current position in the source.
	 */
	public int getScanPosition();
}
