package dbedit.internal.parser;

import dbedit.parser.ISQLFormatter;

/**
 * The <code>Formatter</code> is capable of parsing SQL and reformatting the
 * document.
 */
class Formatter extends Parser implements ISQLFormatter
{
	private int indent;
	private int column;
	private StringBuffer result;
	private String lineSeparator;
	/**
	 * Set once the first virtual token has been swallowed; every later virtual token is formatted
	 * like any other token.
	 */
	private boolean virtTokenConsumed;

	protected void handleError(int curtok)
	{
		// no auto-correction here (nature of a dumb formatter :)
	}

	/**
	 * The comment text is followed by a line separator, so whatever comes next starts on a new
	 * line.
	 */
	protected void consume_comment()
	{
		result.append(getCurrentToken());
		result.append(lineSeparator);
	}

	/**
	 * Indent after the from clause unless the current token is tk_SEMICOLON.
	 */
	protected void consume_from_clause()
	{
		super.consume_from_clause();
		if (curtok != tk_SEMICOLON)
			appendIndent();
	}

	protected void consume_toplevel_statement()
	{
		super.consume_toplevel_statement();
		// Each top-level statement ends with a line separator.
		result.append(lineSeparator);
	}

	protected void consume_query_expression_list()
	{
		super.consume_query_expression_list();
	}

	protected void consume_query_spec()
	{
		super.consume_query_spec();
	}

	public String toString()
	{
		return new StringBuffer(result.toString()).append("\n-------\n")
				.append(super.toString()).toString();
	}

	/**
	 * Drops one trailing space so lines do not end in a blank, and resets column so the 80-column
	 * wrap check restarts.
	 */
	private void appendLinebreak()
	{
		int length = result.length();
		if (length > 0 && result.charAt(length - 1) == ' ')
			result.setLength(length - 1); // remove preceding space

		result.append(lineSeparator);
		column = 0;
	}

	/**
	 * Each indent level is one tab but counts as 4 columns toward the 80-column wrap limit.
	 */
	private void appendIndent()
	{
		for (int i = 0; i < indent; i++)
		{
			result.append('\t');
			column += 4;
		}
	}

	public void consumeToken(int token)
	{
		// The first virtual token is neither written nor passed to super.consumeToken.
		if (!virtTokenConsumed && token == virtToken)
		{
			virtTokenConsumed = true;
			return;
		}

		int length = result.length();
		int next = scanner.peekNext();
		// keep qualified names together: t1.c1
		boolean withinQualifiedName = token == tk_DOT
				&& next == tk_identifier || prevTok == tk_DOT
				&& token == tk_identifier;

		// prepare formatting
		switch (token)
		{
		// tk_LPAREN raises the indent unless isParameter judges it to open a parameter list.
		case tk_LPAREN:
			if (!isParameter(token))
				indent++;
			break;

		case tk_COMMA:
		case tk_SEMICOLON:
		case tk_DOT:
		case tk_line_break:
			break;

		case tk_RPAREN:
			indent--;
			break;

		// tk_EOF is dropped: it is not written and super.consumeToken is not called for it.
		case tk_EOF:
			return;

		case tk_from:
		case tk_where:
			// Breaks the line only if the output does not already end with the separator's last
			// character, so no blank lines are produced.
			if (token != tk_line_break && scanner.currentSourceStart > 0 && length > 0
					&& result.charAt(length - 1) != lineSeparator
							.charAt(lineSeparator.length() - 1))
				appendLinebreak();
			appendIndent();
			break;

		case tk_comment:
			if (prevTok == tk_line_break)
				appendLinebreak();
			break;

		// A space goes in only after non-whitespace, outside a qualified name, and not directly
		// after tk_LPAREN.
		default:
			// prepend space
			if (length > 0 && !Character.isWhitespace(result.charAt(length - 1))
					&& !withinQualifiedName && prevTok != tk_LPAREN)
			{
				result.append(" ");
				column++;
			}
			break;
		}

		// put the current token
		if (token != tk_line_break)
		{
			// Source positions are inclusive, so start 10 and end 13 give a length of 4.
			int tokenLength = scanner.currentSourceEnd - scanner.currentSourceStart + 1;
			column += tokenLength;

			// wrap on long lines
			if (column > 80 && !withinQualifiedName && token != tk_line_break
					&& token != tk_SEMICOLON)
				appendLinebreak();

			result.append(scanner.getCurrentTokenSource());
		}

		// update formatting
		switch (token)
		{
		case tk_COMMA:
			if (token != tk_line_break)
			{
				appendLinebreak();
				appendIndent();
			}
			break;

		case tk_select:
			// append space
			result.append(" ");
			column++;
			break;

		case tk_SEMICOLON:
			// Indent never drops below zero here, unlike the decrement for tk_RPAREN.
			if (indent > 0)
				indent--;
			break;

		case tk_from:
			if (token != tk_line_break)
			{
				appendLinebreak();
				indent++;
				appendIndent();
			}
			break;

		case tk_comment:
			appendLinebreak();
			break;
		}

		// Must run last, after the output for this token is written.
		super.consumeToken(token); // setup for next consume
	}

	/**
	 * Returns whether the token opens a parameter list, judged by the
	 * preceding token.
	 * 
	 * @param token
	 * @return true if a parameter, false otherwise.
	 */
	private boolean isParameter(int token)
	{
		int prev = scanner.peek(-1);
		if (token == tk_LPAREN
				&& (prev == tk_EXT_DATATYPE || prev == tk_EXT_FUNCTION))
			return true;
		return false;
	}

	/**
	 * The entry method: store information and start formatting.
	 * 
	 * @param string the characters to format
	 * @param indentationLevel the indent (unused)
	 * @param positions the positions (unused)
	 * @param lineSeparator the line separator to use
	 * @return the formatted SQL text, or the given text if formatting failed.
	 */
	public String format(String string, int indentationLevel, int[] positions,
			String lineSeparator)
	{
		this.lineSeparator = lineSeparator;

		result = new StringBuffer();

		scanner = new Scanner();

		// scan the string
		char[] buf = string.toCharArray();
		scanner.setString(buf);

		// Any Throwable is printed and swallowed, and the text is then returned as it was given, not
		// the part formatted up to that point.
		try
		{
			getDocument(string);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			return string;
		}

		// A trailing line separator in the input is kept in the output.
		if (string.endsWith(lineSeparator))
			result.append(lineSeparator);

		return result.toString();
	}
}
