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
	 * Indent after the from clause unless the current token is 47.
	 */
	protected void consume_from_clause()
	{
		super.consume_from_clause();
		if (curtok != 47)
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
		boolean withinQualifiedName = token == 224
				&& next == 1 || prevTok == 224
				&& token == 1;

		// prepare formatting
		switch (token)
		{
		// Token 2 raises the indent unless isParameter judges it to open a parameter list.
		case 2:
			if (!isParameter(token))
				indent++;
			break;

		case 4:
		case 47:
		case 224:
		case 9001:
			break;

		case 9:
			indent--;
			break;

		// Token 35 is dropped: it is not written and super.consumeToken is not called for it.
		case 35:
			return;

		case 152:
		case 161:
			// Breaks the line only if the output does not already end with the separator's last
			// character, so no blank lines are produced.
			if (token != 9001 && scanner.currentSourceStart > 0 && length > 0
					&& result.charAt(length - 1) != lineSeparator
							.charAt(lineSeparator.length() - 1))
				appendLinebreak();
			appendIndent();
			break;

		case 9000:
			if (prevTok == 9001)
				appendLinebreak();
			break;

		// A space goes in only after non-whitespace, outside a qualified name, and not directly
		// after token 2.
		default:
			// prepend space
			if (length > 0 && !Character.isWhitespace(result.charAt(length - 1))
					&& !withinQualifiedName && prevTok != 2)
			{
				result.append(" ");
				column++;
			}
			break;
		}

		// put the current token
		if (token != 9001)
		{
			// Source positions are inclusive, so start 10 and end 13 give a length of 4.
			int tokenLength = scanner.currentSourceEnd - scanner.currentSourceStart + 1;
			column += tokenLength;

			// wrap on long lines
			if (column > 80 && !withinQualifiedName && token != 9001
					&& token != 47)
				appendLinebreak();

			result.append(scanner.getCurrentTokenSource());
		}

		// update formatting
		switch (token)
		{
		case 4:
			if (token != 9001)
			{
				appendLinebreak();
				appendIndent();
			}
			break;

		case 39:
			// append space
			result.append(" ");
			column++;
			break;

		case 47:
			// Indent never drops below zero here, unlike the decrement for token 9.
			if (indent > 0)
				indent--;
			break;

		case 152:
			if (token != 9001)
			{
				appendLinebreak();
				indent++;
				appendIndent();
			}
			break;

		case 9000:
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
		if (token == 2
				&& (prev == 200 || prev == 20))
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
	 * @return the formatted SQL text.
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

		// Any Throwable is printed and swallowed, and whatever was formatted up to that point is
		// still returned.
		try
		{
			getDocument(string);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}

		// A trailing line separator in the input is kept in the output.
		if (string.endsWith(lineSeparator))
			result.append(lineSeparator);

		return result.toString();
	}
}
