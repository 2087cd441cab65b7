// STAND-IN: writes stand-in parser tables, not the generated LALR tables (the grammar is not in the repository).
// Run from the repository root: java dbedit.core/src/build/StandInParserTables.java
// Every token shifts back into the start state 3652 and the end of input (token 35) accepts, so
// Parser and Formatter run on any input, report no syntax error and reduce no rule.

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class StandInParserTables
{
	static final int START_STATE = 3652, ACCEPT_ACTION = 6374, EOF = 35, MAX_TOKEN = 556, RULES = 736;

	public static void main(String[] args) throws IOException
	{
		String dir = args.length > 0 ? args[0] : "dbedit.core/src/main/resources/dbedit/internal/parser";
		char[] action = new char[START_STATE + MAX_TOKEN + 1]; // lhs of the rules and action table
		char[] check = new char[action.length - (RULES + 1)]; // stored from index 737, offset by 32768
		for (int i = 0; i < check.length; i++)
			check[i] = 32768;
		for (int tok = 0; tok <= MAX_TOKEN; tok++)
		{
			action[START_STATE + tok] = (char) (tok == EOF ? ACCEPT_ACTION : START_STATE);
			check[START_STATE + tok - (RULES + 1)] = (char) (32768 + tok);
		}
		write(dir + "/parser1.rsc", action);
		write(dir + "/parser2.rsc", check);
		write(dir + "/parser3.rsc", new char[1]); // asb: state 0 has its expected tokens at asr[0]
		write(dir + "/parser4.rsc", new char[1]); // asr: an empty list, so no token is expected
		write(dir + "/parser5.rsc", new char[1]); // symbol names: never read with an empty asr
		write(dir + "/parser6.rsc", new char[RULES + 1]); // rhs: never read, no rule is reduced
	}

	static void write(String file, char[] table) throws IOException
	{
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file)))
		{
			for (char c : table)
				out.writeChar(c); // big-endian 16-bit
		}
	}
}
