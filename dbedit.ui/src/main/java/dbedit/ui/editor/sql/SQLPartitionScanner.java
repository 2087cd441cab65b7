package dbedit.ui.editor.sql;

import dbedit.ui.TextTools;

import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;

/**
 * Splits SQL text into the partitions of <code>TextTools</code>: "--" line comments, block
 * comments and string literals. Everything else stays in the default partition.
 */
public class SQLPartitionScanner extends RuleBasedPartitionScanner {

	public SQLPartitionScanner() {
		super();

		Token singleComment = new Token(TextTools.SQL_SINGLE_COMMENT_CONTENT_TYPE);
		Token multiComment = new Token(TextTools.SQL_MULTI_COMMENT_CONTENT_TYPE);
		Token string = new Token(TextTools.SQL_STRING_CONTENT_TYPE);
		// A token without a content type keeps its text in the default partition.
		Token identifier = new Token(null);

		setPredicateRules(new IPredicateRule[] {
			// Quoted names are read first, so a quote or dash inside them starts nothing.
			new SingleLineRule("\"", "\"", identifier, '\\'), //$NON-NLS-1$ //$NON-NLS-2$
			new SingleLineRule("`", "`", identifier, '\\'), //$NON-NLS-1$ //$NON-NLS-2$
			new EndOfLineRule("--", singleComment), //$NON-NLS-1$
			// Unclosed comments and strings run to the end of the text. A doubled quote ends one
			// string partition and starts the next, so both halves stay strings.
			new MultiLineRule("/*", "*/", multiComment, (char) 0, true), //$NON-NLS-1$ //$NON-NLS-2$
			new MultiLineRule("'", "'", string, (char) 0, true) //$NON-NLS-1$ //$NON-NLS-2$
		});
	}
}
