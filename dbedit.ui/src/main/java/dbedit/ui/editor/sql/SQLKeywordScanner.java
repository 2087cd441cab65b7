/*
 * Syntax-colours SQL text using character-level rules, each yielding a token whose colour and
 * style are read from the preference store. The constructor creates five tokens, registers them
 * under their preference keys and installs rules in this order: whitespace, numbers, ${...}
 * substitutions, quoted identifiers, keywords and operators. Keywords and operators come from the
 * token-name table, which the static initializer splits once. The keyword rule is refilled with
 * enabled grammar extensions at construction and again whenever the syntaxExtension property
 * changes.
 */
package dbedit.ui.editor.sql;

import dbedit.parser.GrammarExtension;
import dbedit.parser.TokenSources;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWhitespaceDetector;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.RGB;

public class SQLKeywordScanner extends AbstractSQLScanner {

	private static String[] KEYWORDS;
	private static String[] OPERATORS;
	
	public static final int TYPE_COMMENT = 1;
	public static final int TYPE_STRING  = 2;

	private KeyWordRule fKeyWordRule;
	
	/**
	 * Matches one operator character, or two when an operator's second character follows. The
	 * first entry in OPERATORS whose first character matches decides the result.
	 */
	private class OperatorRule implements IRule {
		
		private IToken token;
		
		public OperatorRule(IToken token) {
			super();
			this.token = token;
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.jface.text.rules.IRule#evaluate(org.eclipse.jface.text.rules.ICharacterScanner)
		 */
		public IToken evaluate(ICharacterScanner scanner) {
			int c = scanner.read();
			
			for (int i = 0; i < OPERATORS.length; i++) {
				String op = OPERATORS[i];
				if (c == op.charAt(0)) {
					if (op.length() > 1) {
						int c1 = scanner.read();
						// On a mismatched second character only that character is put back, so the
						// first character alone still counts as an operator. For example, if "<="
						// is the first match and the input is "<5", only "<" is consumed. Only the
						// first two characters of an operator are ever compared.
						if (c1 != op.charAt(1)) {
							scanner.unread();
						} 
					}
					return token;
				}
			}
			
			scanner.unread();
			return Token.UNDEFINED;
		}
	}
	
	private class NumberRule implements IRule {
		
		private IToken token;
		
		public NumberRule(IToken token) {
			super();
			this.token = token;
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.jface.text.rules.IRule#evaluate(org.eclipse.jface.text.rules.ICharacterScanner)
		 */
		public IToken evaluate(ICharacterScanner scanner) {
			int c = scanner.read();
			int n = 0;
			int sepRead = 0;
			
			// A leading 0 followed by x or X switches to hex. Otherwise the peeked character is
			// put back and the 0 is counted as an ordinary digit below.
			if (c == '0') {
				int c1 = scanner.read();
				if ((c1 | 32) == 'x') { // hex number, e.g. 0xFF
					return evaluateHexNumber(scanner);
				} else {
					scanner.unread();
				}
			}
			
			// n counts digits and sepRead counts dots; a second dot fails the condition and ends
			// the loop. Trace for "12.5 ": n=3 and sepRead=1, the space is unread, and the token
			// covers four characters.
			while ((Character.isDigit((char) c) && ++n > 0) || (c == '.' && ++sepRead == 1)) {
				c = scanner.read();
			}
			
			scanner.unread();
			// Otherwise all consumed characters are rolled back: n digits plus the one accepted
			// dot. For "1.2.3" the second dot was unread above, and three more unreads return to
			// "1". A lone "." gives n=0, sepRead=1 and one unread.
			if (sepRead < 2 && n > 0) {
				return token;
			}
			for (int i = n + Math.min(sepRead, 1); i > 0; i--) {
				scanner.unread();
			}
			return Token.UNDEFINED;
		}
		
		/**
		 * Consumes hex digits after "0x" until the first other character, which is unread. Nothing
		 * is rolled back, so the token covers at least "0x".
		 */
		private IToken evaluateHexNumber(ICharacterScanner scanner) {
			for (;;) {
				int c = scanner.read();
				// 32 - lower case bit
				int C = (c | 32);
				if (!Character.isDigit((char) c) && 
					C != 'a' && C != 'b' && C != 'c' &&
					C != 'd' && C != 'e' && C != 'f') {
					scanner.unread();
					break;
				}
			}
			return token;
		}
	}
	
	
	/**
	 * Creates a SQL keyword scanner.
	 * 
	 * @param store the preference store
	 */
	public SQLKeywordScanner(IPreferenceStore store) {
		
		super(
			new String[] {"color_identifier", "color_keyword", "color_numeric", "color_operator", "color_substitution"},
			new String[] {"style_identifier", "style_keyword", "style_numeric", "style_operator", "style_substitution"}
		);

		Assert.isNotNull(store);
		
		RGB defaultRGB = new RGB(0,0,0);
		
		Token identifier = new Token(new TextAttribute(getColor(store, "color_identifier", defaultRGB), null, getStyle(store, "style_identifier")));
		Token keyword = new Token(new TextAttribute(getColor(store, "color_keyword", defaultRGB), null, getStyle(store, "style_keyword")));
		Token numeric = new Token(new TextAttribute(getColor(store, "color_numeric", defaultRGB), null, getStyle(store, "style_numeric")));
		Token operator = new Token(new TextAttribute(getColor(store, "color_operator", defaultRGB), null, getStyle(store, "style_operator")));
		Token substitution = new Token(new TextAttribute(getColor(store, "color_substitution", defaultRGB), null, getStyle(store, "style_substitution")));
		
		addToken("color_identifier", identifier);
		addToken("color_keyword", keyword);
		addToken("color_numeric", numeric);
		addToken("color_operator", operator);
		addToken("color_substitution", substitution);
		
		addToken("style_identifier", identifier);
		addToken("style_keyword", keyword);
		addToken("style_numeric", numeric);
		addToken("style_operator", operator);
		addToken("style_substitution", substitution);
		
		List rules = new ArrayList(); // List of IRules

		rules.add(new WhitespaceRule(new IWhitespaceDetector() {
			public boolean isWhitespace(char c) {
				if (c == ' ' || c == '\t' || c == '\n' || c == '\r')
					return true;
				return false;
			}
		}));

		rules.add(new NumberRule(numeric));
		
		// Escape character (char)0 means no escape. The last argument lets an unclosed ${ at end
		// of input still count as a substitution.
		rules.add(new SingleLineRule("${", "}", substitution, (char)0, true));

		rules.add(new SingleLineRule("\"", "\"", identifier, '\\'));
		rules.add(new SingleLineRule("`", "`", identifier, '\\'));

		// Must exist before initKeyWordRule runs, because that method fills it.
		fKeyWordRule = new KeyWordRule(identifier, keyword);
		initKeyWordRule();
		rules.add(fKeyWordRule);
		
		rules.add(new OperatorRule(operator));
		
		setRules((IRule[]) rules.toArray(new IRule[rules.size()]));
	}

	private void initKeyWordRule() {
		// Reset first so that extensions disabled since the last call are dropped as keywords.
		fKeyWordRule.reset();
		for (int i = 0; i < KEYWORDS.length; i++) {
			fKeyWordRule.addKeyword(KEYWORDS[i]);
		}
		
		addExtensions(GrammarExtension.getInstance().getExtensions(1));
		addExtensions(GrammarExtension.getInstance().getExtensions(2));
	}
	
	private void addExtensions(GrammarExtension[] ext) {
		for (int i = 0; i < ext.length; i++) {
			GrammarExtension extension = ext[i];
			if (extension.isEnabled()) {
				String name = extension.getName();
				fKeyWordRule.addKeyword(name);
			}
		}
	}
	
	public void adaptToPropertyChange(PropertyChangeEvent event) {
		super.adaptToPropertyChange(event);
		String property = event.getProperty();
		if ("syntaxExtension".equals(property)) {
			initKeyWordRule();
			return;
		}
	}

	static {
		// split the token names into sections by marker tokens; section 1 holds operators, section 3 keywords
		List keywords = new ArrayList();
		List operators = new ArrayList();
		int j = 0;
		for (int i = 0; i < TokenSources.name.length; i++) {
			String name = TokenSources.name[i];
			// j is raised before the switch, so a marker opens a new section and is placed in it.
			// Every occurrence of a marker counts, and names in sections 0, 2 and any section
			// after 3 are dropped.
			if ("*".equals(name)) j++;
			if ("".equals(name)) j++;
			if ("all".equals(name)) j++;
			if ("EXT_DATATYPE".equals(name)) j++;
			switch (j) {
			case 1:
				operators.add(name);
				break;
			case 3:
				keywords.add(name);
				break;
			}
		}
		KEYWORDS = (String[]) keywords.toArray(new String[keywords.size()]);
		OPERATORS = (String[]) operators.toArray(new String[operators.size()]);
	}
	
}
