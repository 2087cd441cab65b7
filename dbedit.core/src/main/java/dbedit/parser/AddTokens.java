package dbedit.parser;

/**
 * Token kinds the scanner returns in addition to the grammar's terminals in
 * <code>Tokens</code>. They never reach the parse tables.
 */
public interface AddTokens {

	/** a line or block comment */
	int tk_comment = 9000;
	/** a line break, returned only when line breaks are tokenized */
	int tk_line_break = 9001;
}
