package dbedit.parser;

/**
 * Creates scanners and parsers.
 */
public interface ISQLParserFactory {

	public IScanner newScanner();

	/**
	 * Creates a parser that reports no problems.
	 */
	public ISQLParser newParser();

	/**
	 * @param requestor receives the problems
	 * @param breakOnError whether to stop at the first error
	 */
	public ISQLParser newParser(IProblemRequestor requestor, boolean breakOnError);
}
