package dbedit.parser;

/**
 * Formats SQL text.
 */
public interface ISQLFormatter {

	/**
	 * @param text the SQL text
	 * @param indentationLevel the indentation
	 * @param positions positions to be kept
	 * @param lineSeparator the line separator to use
	 * @return the formatted text
	 */
	public String format(String text, int indentationLevel, int[] positions, String lineSeparator);
}
