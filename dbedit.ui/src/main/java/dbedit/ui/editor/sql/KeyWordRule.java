/*
 * Recognizes SQL keywords without regard to case, using a character trie. addKeyword lowercases
 * each word into nested TreeMaps keyed by one-character strings; " " marks a word end, and a leaf
 * may hold a whole Entry whose remaining suffix is not yet expanded. evaluate walks the trie while
 * input characters are keyword characters and returns the keyword token only when a separator
 * follows. Other words are consumed and given the default token. reset empties both the trie and
 * the character set.
 */
package dbedit.ui.editor.sql;

import java.util.Arrays;
import java.util.TreeMap;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

class KeyWordRule implements IRule {
	private IToken defaultToken;
	private IToken keywordToken;
	/**
	 * Characters seen in keywords, kept sorted and fully filled so binarySearch works; chartop is
	 * its last used index.
	 */
	private char[] allowedChars;
	private int chartop;

	private class Entry {
		String string;
		IToken token;

		public Entry(String s, IToken t) {
			string = s;
			token = t;
		}

		public String toString() {
			return new StringBuffer("[").append(string).append("]")
					.toString();
		}
	}

	private TreeMap keywords = new TreeMap();

	static final String DEF = " ";

	public KeyWordRule(IToken defaultToken, IToken keyword)
	{
		this.defaultToken = defaultToken;
		this.keywordToken = keyword;
		reset();
	}
	public void addKeyword(String word) {
		insert(keywords, word, 0, keywordToken);
		adjustCharacters(word);
	}

	public void reset() {

		allowedChars = new char[0];
		chartop = -1;
		keywords.clear();
	}

	private void insert(TreeMap m, String name, int index, IToken token) {
		if (name == null || name.length() == 0)
			return;

		Object val;
	
		name = name.toLowerCase();
	
		String key = (name.length() <= index ? DEF : String
				.valueOf(name.charAt(index)));
	
		// Split example: with "select" stored as an Entry under "s", adding "set" builds s -> e ->
		// {l: select, t: set}. Adding "in" beside "insert" puts "in" under " " and "insert" under
		// "s".
		if ((val = m.get(key)) instanceof TreeMap)
			insert((TreeMap) val, name, index + 1, token);
		else if (val instanceof Entry) {
			Entry prev = (Entry) val;
			// A duplicate is detected only here; it is printed to standard output and skipped.
			if (prev.string.equals(name)) {
				System.out.println(new StringBuffer(
						"Doubled added keyword, ignored: ").append(name)
						.toString());
				return;
			}
			TreeMap root = new TreeMap();
			TreeMap current = root;
			int n = Math.max(name.length(), prev.string.length());
	
			for (int i = index + 1; i < n; i++) {
				String sKey1 = (prev.string.length() <= i ? DEF : String
						.valueOf(prev.string.charAt(i)));
				String sKey2 = (name.length() <= i ? DEF : String
						.valueOf(name.charAt(i)));
	
				if (!sKey1.equals(sKey2)) {
					current.put(sKey1, prev);
					current.put(sKey2, new Entry(name, token));
					break;
				}
				current.put(sKey1, (current = new TreeMap()));
			}
			val = root;
		} else
			val = new Entry(name, token);
		m.put(key, val);
	}

	private boolean isKeywordLetter(char c) {
		if (Arrays.binarySearch(allowedChars, c) >= 0)
			return true;
		return false;
	}

	private void adjustCharacters(String word) {
		for (int i = 0; i < word.length(); i++) {
			char c = word.charAt(i);
			if (!isKeywordLetter(c)) {
				if (++chartop >= allowedChars.length) {
					char[] tmp = new char[allowedChars.length + 1];
					System.arraycopy(allowedChars, 0, tmp, 0,
							allowedChars.length);
					allowedChars = tmp;
				}
				allowedChars[chartop] = c;
				Arrays.sort(allowedChars);
			}
		}
	}

	private char read(ICharacterScanner scanner) {
		return Character.toLowerCase((char) scanner.read());
	}

	public IToken evaluate(ICharacterScanner scanner) {
		TreeMap current = keywords;
		Object val;

		int i = 0;
		int c = read(scanner);
		for (;; c = read(scanner)) {
			if (!isKeywordLetter((char) c))
			{
				// A non-keyword character ends the word. If a keyword ends here, its token is
				// returned and the character is pushed back. A partly read word, or a letter or
				// digit, is read to its end as the default token. Otherwise the single character
				// is unread and UNDEFINED lets other rules try.
				Object object = current.get(DEF);
				if(object instanceof Entry)
				{
					Entry entry = (Entry) object;
					scanner.unread();
					return entry.token;
				}
				else if(i != 0 || Character.isLetterOrDigit((char)c))
				{
					return readToWordEnd(c, scanner);
				}
				else
				{
					scanner.unread();
					return Token.UNDEFINED;
				}
			}

			val = current.get(String.valueOf((char) c));

			if (val instanceof TreeMap) {
				current = (TreeMap) val;
				i++;
				continue;
			}
			break;
		}

		if (val instanceof Entry) {
			Entry entry = (Entry) val;
			if (entry.string.length() == i)
				return entry.token;
			// The leaf Entry holds the whole word, so its unread suffix is compared straight
			// against the input. For example, "selected" matches all of "select" but fails the
			// separator check and gets the default token.
			String rest = entry.string.substring(i + 1);
			for (int j = 0; j < rest.length(); j++)
				if (rest.charAt(j) != (c = read(scanner)))
					return readToWordEnd(c, scanner);
			c = read(scanner);
			if (isTokenSeparatorChar((char) c)) {
				scanner.unread();
				return entry.token;
			}
		} else if (isTokenSeparatorChar((char) c)
				&& (val = current.get(DEF)) != null) {
			scanner.unread();
			return ((Entry) val).token;
		}

		return readToWordEnd(c, scanner);
	}

	private IToken readToWordEnd(int c, ICharacterScanner scanner) {
		// Consumes input through the next separator or EOF, then pushes that last character back.
		while (!isTokenSeparatorChar((char) c) && c != -1)
			c = scanner.read();

		scanner.unread();

		return defaultToken;
	}

	private boolean isTokenSeparatorChar(char c) {
		if ((c == (char) ICharacterScanner.EOF)
				|| (Character.isWhitespace(c))
				|| (isTokenSeparatorNotWhitespaceChar(c)))
			return true;

		return false;
	}
	private boolean isTokenSeparatorNotWhitespaceChar(final char c) {
		if ((c == '(') || (c == ')') || (c == ',') || (c == '.') || (c == '+')
				|| (c == '-') || (c == '*') || (c == '/') || (c == '<')
				|| (c == '>') || (c == '=') || (c == '"') || (c == '`')
				|| (c == '\'') || (c == ';'))
			return true;

		return false;
	}

}
