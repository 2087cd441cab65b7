package dbedit.internal.parser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import dbedit.parser.Tokens;

/** Scanner faults: a lone '$' after a separator, lines of and in block comments. */
class ScannerTest {

	private static List<Integer> scan(Scanner scanner, String text) {
		scanner.init(text);
		List<Integer> tokens = new ArrayList<>();
		for (int tok = scanner.getNext(); tok != Tokens.tk_EOF && tokens.size() < 10; tok = scanner.getNext()) {
			tokens.add(tok);
		}
		return tokens;
	}

	@Test
	void dollarAfterBracketIsScannedOnce() {
		Scanner scanner = new Scanner();
		// select ( $x ): the '(' is returned once, not again and again
		assertEquals(List.of(Tokens.tk_select, Tokens.tk_LPAREN, Tokens.tk_identifier, Tokens.tk_RPAREN), scan(scanner, "select ($x)"));
		assertEquals(List.of(Tokens.tk_identifier), scan(scanner, "$x"));
	}

	@Test
	void blockCommentKeepsTheLineCountAndItsTaskTheTagLine() {
		Scanner scanner = new Scanner(null, null, new char[][] {"TODO".toCharArray()}, false);
		scan(scanner, "select a\n/* one\n TODO two */ from\nt");
		assertEquals(3, scanner.currentLine());
		// tag 0 on line 2 (0-based), from the T of TODO to the character before "*/"
		assertArrayEquals(new int[] {0, 2, 17, 25}, scanner.tasks);
	}
}
