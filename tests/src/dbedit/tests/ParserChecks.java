/*
 * Runs the parser factory's scanner, parser and formatter, and DbEditCore.createTree, on short SQL
 * strings and compares exact results through same, which throws AssertionError showing both
 * values. Requestor counts start and finish calls and collects each reported problem, so a check
 * can prove one parse reported once. The grammar extension check resets the GrammarExtension
 * singleton by reflection to read what was saved, as after a restart, and removes what it added
 * before it ends.
 */
package dbedit.tests;

import dbedit.core.DbEditCore;
import dbedit.core.dom.Node;
import dbedit.parser.GrammarExtension;
import dbedit.parser.IProblem;
import dbedit.parser.IProblemRequestor;
import dbedit.parser.IScanner;
import dbedit.parser.Tokens;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The SQL language jobs, called through DbEditCore as the SQL editor calls them. */
public class ParserChecks {

	/** Collects what a parse reports, like the SQL editor's annotation model. */
	static class Requestor implements IProblemRequestor {
		final List<IProblem> problems = new ArrayList<>();
		/**
		 * Counts of start and finish calls, so a check can confirm a parse reported exactly once.
		 */
		int started, finished;

		public void start() {
			started++;
		}

		public void finish() {
			finished++;
		}

		public void acceptProblem(IProblem problem) {
			problems.add(problem);
		}

		public boolean isActive() {
			return true;
		}
	}

	/**
	 * Compares with equals on expected, so expected must not be null; boxed ints and lists compare
	 * by value.
	 */
	static void same(Object expected, Object actual) {
		if (!expected.equals(actual)) {
			throw new AssertionError("expected <" + expected + "> but was <" + actual + ">");
		}
	}

	public void checkScanStatement() {
		IScanner scanner = DbEditCore.getParserFactory().newScanner();
		scanner.init("select a, 'x', 12 from t where b = ${p}");
		List<String> tokens = new ArrayList<>();
		// Reads tokens until EOFT_SYMBOL; each is recorded as its kind number and source text.
		for (int tok = scanner.getNext(); tok != Tokens.EOFT_SYMBOL; tok = scanner.getNext()) {
			tokens.add(tok + " " + scanner.getCurrentTokenSource());
		}
		// The placeholder comes out as three tokens, ${, p and }, with p of the same kind as the
		// names a, t and b.
		same(List.of(Tokens.tk_select + " select", "1 a", "4 ,", Tokens.tk_char_string_lit + " 'x'", "4 ,",
			Tokens.tk_unsigned_num_lit + " 12", Tokens.tk_from + " from", "1 t", Tokens.tk_where + " where", "1 b",
			"165 =", "15 ${", "1 p", "406 }"), tokens);
	}

	public void checkParseReportsTasks() {
		Requestor requestor = new Requestor();
		DbEditCore.getParserFactory().newParser(requestor, false).getDocument("select a\n-- TODO check the join\nfrom t");
		same(1, requestor.started);
		same(1, requestor.finished);
		same(1, requestor.problems.size());
		IProblem task = requestor.problems.get(0);
		same(List.of(2, 2, "TODO check the join"), List.of(task.getType(), task.getLine(), task.getMessage()));
	}

	public void checkFormat() {
		// The formatter puts a line break after each comma and before from, with spaces around =;
		// the table and the where clause are indented by one tab.
		same("select a,\nb\nfrom\n\tt\n\twhere c = 1",
			DbEditCore.getParserFactory().newFormatter().format("select a,b from t where c=1", 0, null, "\n"));
		same("select e.a\nfrom\n\tt e\n\twhere e.b = d.c",
			DbEditCore.getParserFactory().newFormatter().format("select e.a from t e where e.b=d.c", 0, null, "\n"));
	}

	public void checkOutline() {
		Requestor requestor = new Requestor();
		Node root = DbEditCore.createTree("select a from t -- TODO outline", requestor, 0);
		same(0, root.getChildren().length); // the stand-in tables give no clause structure
		same("TODO outline", requestor.problems.get(0).getMessage());
	}

	/** Add, disable, keep across a restart and remove a user data type. */
	public void checkGrammarExtensions() throws Exception {
		String sql = "select cast(a as money) from t";
		GrammarExtension.getInstance().addExtension(GrammarExtension.createExtension("money", 1, "", true));
		// a data type is no identifier, so the parse does not hold it
		same("(cast, a, t)", DbEditCore.getParserFactory().newParser().getDocument(sql).toString());
		// Adding money again with enabled false leaves one money entry, now disabled, as the count
		// after the restart below shows, and the parse then holds money as a name.
		GrammarExtension.getInstance().addExtension(GrammarExtension.createExtension("money", 1, "", false));
		same("(cast, a, money, t)", DbEditCore.getParserFactory().newParser().getDocument(sql).toString());
		// Saved first, so the restart below reads the disabled type from the preferences.
		GrammarExtension.getInstance().save();

		GrammarExtension[] types = restart().getExtensions(1);
		same(List.of(1, "money", false), List.of(types.length, types[0].getName(), types[0].isEnabled()));
		GrammarExtension.getInstance().removeExtension(types[0]);
		GrammarExtension.getInstance().save();
		// After removal and save, a fresh registry finds no category 1 type.
		same(0, restart().getExtensions(1).length);
	}

	/** Drops the registry, so it is read again from the preferences as at a start. */
	private static GrammarExtension restart() throws Exception {
		// Clearing the private static field instance makes the next getInstance build a new
		// registry; this depends on that field name.
		Field instance = GrammarExtension.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		return GrammarExtension.getInstance();
	}
}
