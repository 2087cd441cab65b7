/*
 * Table-driven shift-reduce parser for SQL text: it turns a string into a tree of Ast nodes and
 * records Problem objects for syntax errors and task tags. Six 16-bit tables are loaded once from
 * class resources and drive parse(), which takes tokens from a Scanner, shifts them onto a token
 * stack with their source positions, and on each reduction calls consumeRule, whose handlers pop
 * tokens and nodes and push a new node. The public entry methods differ in the first token they
 * feed (virtToken), in breakOnError and in scanner flags. getDocument, getDocumentLbrSeparated and
 * parseExtArgument also start and finish the ProblemRequestor. On a syntax error, handleError
 * trims the list of expected tokens by replaying each candidate on a copy of the state stack taken
 * at the latest shift.
 */
package dbedit.internal.parser;

import dbedit.internal.core.CoreMessages;
import dbedit.internal.core.ErrorHandler;
import dbedit.internal.parser.ast.AlterTableStatement;
import dbedit.internal.parser.ast.Argument;
import dbedit.internal.parser.ast.Ast;
import dbedit.internal.parser.ast.CharLiteral;
import dbedit.internal.parser.ast.ColumnDefinition;
import dbedit.internal.parser.ast.ColumnReference;
import dbedit.internal.parser.ast.Constraint;
import dbedit.internal.parser.ast.DataType;
import dbedit.internal.parser.ast.DeleteStatement;
import dbedit.internal.parser.ast.DropStatement;
import dbedit.internal.parser.ast.Expression;
import dbedit.internal.parser.ast.ExpressionList;
import dbedit.internal.parser.ast.FromClause;
import dbedit.internal.parser.ast.Function;
import dbedit.internal.parser.ast.GroupByClause;
import dbedit.internal.parser.ast.HavingClause;
import dbedit.internal.parser.ast.InsertStatement;
import dbedit.internal.parser.ast.Join;
import dbedit.internal.parser.ast.MagicLiteral;
import dbedit.internal.parser.ast.NumLiteral;
import dbedit.internal.parser.ast.OperatorExpression;
import dbedit.internal.parser.ast.OrderByClause;
import dbedit.internal.parser.ast.QualifiedName;
import dbedit.internal.parser.ast.QueryExpList;
import dbedit.internal.parser.ast.Reference;
import dbedit.internal.parser.ast.ReferenceSpec;
import dbedit.internal.parser.ast.SelectClause;
import dbedit.internal.parser.ast.SelectStatement;
import dbedit.internal.parser.ast.TableDefinition;
import dbedit.internal.parser.ast.TableExpression;
import dbedit.internal.parser.ast.TableReference;
import dbedit.internal.parser.ast.UpdateStatement;
import dbedit.internal.parser.ast.WhereClause;
import dbedit.parser.GrammarExtension;
import dbedit.parser.ISQLParser;
import dbedit.parser.IScopes;
import dbedit.parser.TokenSources;
import dbedit.parser.Tokens;
import dbedit.parser.ast.IAst;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

class Parser implements ISQLParser, IScopes, Tokens {

	/**
	 * Amount by which pushAst, push and pushTok enlarge a full stack; source_stack grows by twice
	 * this because it holds two positions per token.
	 */
	final static int STACK_INCREMENT = 128;

	/**
	 * When true, parse and several consume methods print tokens, expectings, problems and parse
	 * time to standard output and error; main turns it on.
	 */
	public static boolean DEBUG = false;

	/**
	 * Maps a terminal number read from asr to an index into TokenSources.name; initTables makes it
	 * the same array as symbol_index.
	 */
	public static char[] terminal_index;

	static char[] symbol_index;

	/**
	 * Left-hand-side symbol of each rule, indexed by rule number; the reduce loop in parse passes
	 * it to nt_action for the goto. initTables makes action refer to this same array.
	 */
	static char[] lhs;

	/**
	 * Action table read by tAction and nt_action; it is the same char array as lhs, so rule
	 * symbols and actions share one table.
	 */
	static char[] action;

	/**
	 * Indexed by original_state, gives the offset in asr where a state's list of expected
	 * terminals begins.
	 */
	static char[] asb;

	/**
	 * Zero-terminated runs of terminal numbers; computeExpectings and toString read from
	 * asi(state) up to the next zero.
	 */
	static char[] asr;

	/**
	 * Stored as signed values by subtracting 32768 from each loaded char; check(i) reads it at i -
	 * 737, so index 737 maps to slot 0.
	 */
	static short[] check_table;

	/**
	 * Right-hand-side length of each rule; parse and handleError lower the state stack by
	 * rhs[rule] - 1 on a reduction.
	 */
	static char[] rhs;

	/**
	 * Token source for the parser; parseValueExpression swaps in the caller's scanner and keeps it
	 * afterwards.
	 */
	protected Scanner scanner;

	/**
	 * Extension data type and function names; null when built with a null requestor, in which case
	 * computeExpectings expands no extension names and the extension argument patterns are not
	 * looked up.
	 */
	protected ParserOptions options;

	/**
	 * Parser stack containing states
	 */
	int stack[] = new int[80];

	/**
	 * Stack of shifted tokens
	 */
	int tok_stack[] = new int[80];

	/**
	 * Start and end positions for each token on the token stack
	 */
	int source_stack[] = new int[160];

	/**
	 * Stack with length for each list. Used for popping parsed rules.
	 */
	int parse_length_stack[] = new int[80];

	/**
	 * Stack with parsed terms (AST nodes).
	 */
	Ast parse_stack[] = new Ast[80];

	/**
	 * Names of the tokens that could follow at the latest error, filled by computeExpectings and
	 * trimmed by handleError; cleared at the start of each parse and on accept.
	 */
	ArrayList expectings = new ArrayList();

	/**
	 * Problems and tasks found during the current parse, cleared by parse and returned by
	 * getProblems.
	 */
	ArrayList problems = new ArrayList();

	/**
	 * Bit flag set by consumeRule as rules are reduced, holding the last scope entered; it is
	 * stored in each Problem and named by getScopeString, and parse does not reset it.
	 */
	int scope;

	int state_stack_top; // state_stack_top points to the top element of
	// the stack

	int parse_stack_top;

	/**
	 * Top index of parse_length_stack; each entry counts how many consecutive parse_stack nodes
	 * form one group.
	 */
	int parse_length_stack_top;

	/**
	 * Top index of tok_stack; the matching positions sit at source_stack[2 * top] and [2 * top +
	 * 1].
	 */
	int tok_stack_top;

	/*
	 * top of the state stack at the latest shift
	 */
	int stack_max;

	/**
	 * State pushed at the latest shift; handleError replays candidate tokens from it.
	 */
	int lastAct;

	/**
	 * Copy of the state stack below lastAct, taken after each shift, so error analysis can replay
	 * tokens without touching the live stack.
	 */
	int[] snapshot;

	/**
	 * Set after a shift so the next loop turn in parse records lastAct, stack_max and snapshot.
	 */
	boolean shifted;

	/**
	 * First token fed to the tables by parse and again after error recovery; each entry method
	 * sets its own value, so one set of tables serves several kinds of input.
	 */
	int virtToken;

	/**
	 * When false, parse restarts after an error instead of returning; parseOptionalSelectList,
	 * parseFromClause and parseValueExpression set it for one parse and restore it.
	 */
	private boolean breakOnError;

	/**
	 * Keeps handleError from reporting twice for one error; parse clears it at the start and after
	 * each shift-reduce action.
	 */
	private boolean errorHandled;

	/**
	 * Lookahead token of parse; consume_data_type_ext and consume_general_set_fct can replace it
	 * after matching extension arguments.
	 */
	protected int curtok;

	protected int prevTok;

	/**
	 * Argument pattern of the extension function most recently reduced by consume_set_fct_ext,
	 * checked later by consume_general_set_fct.
	 */
	private Argument currentExtArg;

	/**
	 * Receives problems and tasks as they are created; getDocument, getDocumentLbrSeparated and
	 * parseExtArgument set it to null after finish, so after the first of those calls no later
	 * parse reports to it.
	 */
	private ProblemRequestor problemHandler;

	/**
	 * Class whose loader finds the table resources; readTable fills it on first use.
	 */
	static Class parserClass;

	static {
		// The tables are loaded once when the class is initialised; an IOException becomes
		// ExceptionInInitializerError, so the class cannot be used if a resource is missing or has
		// an odd length.
		try {
		  initTables();
		}catch(IOException ex) {
		  throw new ExceptionInInitializerError(ex.getMessage());
		}
	}

	/**
	 * Pushes a node as a new group of length one and sets its source range, so a later concat can
	 * merge it into a list or consumeList can pop it. Both stacks grow by STACK_INCREMENT when
	 * full.
	 */
	final void pushAst(final Ast ast, final int sourceStart, final int sourceEnd) {
		if(++parse_stack_top >= parse_stack.length) {
			Ast newStack[] = new Ast[parse_stack.length + STACK_INCREMENT];
			System.arraycopy(parse_stack, 0, newStack, 0, parse_stack.length);
			parse_stack = newStack;
		}
		parse_stack[parse_stack_top] = ast;
		ast.sourceStart = sourceStart;
		ast.sourceEnd = sourceEnd;
		if(++parse_length_stack_top >= parse_length_stack.length) {
			int old_stack[] = parse_length_stack;
			parse_length_stack = new int[old_stack.length + STACK_INCREMENT];
			System.arraycopy(old_stack, 0, parse_length_stack, 0, old_stack.length);
		}
		parse_length_stack[parse_length_stack_top] = 1;
	}

	/**
	 * Builds a requestor with a null first argument and options from the GrammarExtension
	 * extensions, with breakOnError false; internalMatchArgument and main use this constructor.
	 */
	protected Parser() {
		this(new ProblemRequestor(null,new ParserOptions(GrammarExtension.getInstance().getExtensions(1),
		            	GrammarExtension.getInstance().getExtensions(2))), false);
	}

	/**
	 * With a null requestor, options stays null and the scanner is built without data type names,
	 * function names or task tags.
	 */
	public Parser(final ProblemRequestor requestor, final boolean breakOnError) {
		this.problemHandler = requestor;
		this.breakOnError = breakOnError;
		this.options = requestor != null ? requestor.parserOptions : null;
		this.scanner = requestor != null ? new Scanner(requestor.parserOptions.fDatatypeNames, requestor.parserOptions.fFunctionNames,
				requestor.parserOptions.fTaskTags, false) : new Scanner();
	}

	void push(final int act) {
		if (++state_stack_top >= stack.length) {
			int newstack[] = new int[stack.length + STACK_INCREMENT];
			System.arraycopy(stack, 0, newstack, 0, stack.length);
			stack = newstack;
		}
		stack[state_stack_top] = act;
	}

	/**
	 * Pushes a shifted token with its start and end; source_stack keeps two slots per token, so
	 * its index is twice the token index.
	 */
	void pushTok(final int tok, final int start, final int end) {
		if (++tok_stack_top >= tok_stack.length) {
			int newstack[] = new int[tok_stack.length + STACK_INCREMENT];
			System.arraycopy(tok_stack, 0, newstack, 0, tok_stack.length);
			tok_stack = newstack;
		}
		int source_stack_top = 2 * tok_stack_top;
		if (source_stack_top >= source_stack.length) {
			int newstack[] = new int[source_stack.length + 2 * STACK_INCREMENT];
			System.arraycopy(source_stack, 0, newstack, 0, source_stack.length);
			source_stack = newstack;
		}
		tok_stack[tok_stack_top] = tok;
		source_stack[source_stack_top] = start;
		source_stack[source_stack_top + 1] = end;
	}

	/**
	 * A negative check entry holds the negated original state number, which asi uses to find that
	 * state's expected terminals.
	 */
	public static final int original_state(final int state) {
		return -check(state);
	}

	public static final int asi(final int state) {
		return asb[original_state(state)];
	}

	public static final short check(final int i) {
		return check_table[i - 737];
	}

	/**
	 * Goto after a reduction: the action entry at state plus nonterminal gives the next action;
	 * parse keeps reducing while the result is at most 736.
	 */
	public static final int nt_action(final int state, final int sym) {
		return action[state + sym];
	}

	// Executes the parser action for the state on top of the stack, plus the
	// parameter sym.
	// The parser action is extracted from action[] table. Actions in the
	// extended part of the table need a lookahead token from the scanner.
	public static final int tAction(int act, int sym, Scanner scanner) {
		// The check table confirms that the entry at act + sym belongs to sym; if it does not, the
		// default entry at act is used.
		int i = act + sym;
		if(check(i) != sym) {
			i = act;
		}
		act = action[i];
		// Values above 7111 need more lookahead: 6375 is subtracted to get a new base, the scanner
		// is peeked for the next symbol and the lookup repeats until a plain action comes out.
		for(; act > 7111; act = (check(i) != sym) ? action[act] : action[i]) {
			act -= 6375;
			sym = scanner.peekNext();
			i = act + sym;
		}
		return act;
	} // tAction(int,int)

	/**
	 * Parses a whole document starting from token 181 and wraps the parse in start and finish
	 * calls on the requestor, which is then dropped.
	 */
	public IAst getDocument(final String s) {
		virtToken = 181;
		if(problemHandler != null) {
			problemHandler.start();
		}
		Ast ast = parse(s);
		if(problemHandler != null) {
			problemHandler.finish();
			problemHandler = null;
		}
		return ast;
	}

	/**
	 * Returns a document with the parsed statements.
	 * 
	 * @param s
	 *            the source document with statements separated by line-break tokens
	 * @return an Ast containing the statements
	 */
	public Ast getDocumentLbrSeparated(final String s) {
		// Parses one statement at a time until the lookahead after a statement is token 35 or
		// anything other than token 9001; breakOnError is set to true and not restored, so each
		// statement parse returns at its first error.
		ArrayList list = new ArrayList();
		this.breakOnError = true;
		if(problemHandler != null) {
			problemHandler.start();
		}
		int tok = 0;
		while(tok != 35 && tok != 556) {
			list.add(parseSingleStatement(s));
			// Line breaks are tokenized just for this one peek, so the statement parses do not see
			// them.
			scanner.tokenizeLbr = true;
			tok = scanner.peek(-1);
			scanner.tokenizeLbr = false;
			if(tok == 35) {
				break;
			} else if(tok != 9001) {
				tok = 556;
			}
			scanner.reset(-1);
		}
		if(problemHandler != null) {
			problemHandler.finish();
			problemHandler = null;
		}
		// Statements are returned in parse order; a parse that leaves no node adds a null entry.
		return new ExpressionList((Ast[]) list.toArray(new Ast[list.size()]));
	}

	/**
	 * Parses for completion from token 178 with evalMultipleTokens off, restoring the flag after
	 * parse returns; the requestor is not started or finished here.
	 */
	public IAst handleCompletion(final String s) {
		this.virtToken = 178;
		boolean b = scanner.evalMultipleTokens;
		scanner.evalMultipleTokens = false;
		Ast ast = parse(s);
		scanner.evalMultipleTokens = b;
		return ast;
	}

	/**
	 * Starts from token 180; the requestor is not started or finished.
	 */
	public IAst parseSingleStatement(final String text) {
		virtToken = 180;
		return parse(text);
	}

	/**
	 * Starts from token 179 with the caller's breakOnError, restoring the previous value
	 * afterwards.
	 */
	public IAst parseOptionalSelectList(final String s, final boolean breakOnError) {
		virtToken = 179;
		boolean b = this.breakOnError;
		this.breakOnError = breakOnError;
		Ast ast = parse(s);
		this.breakOnError = b;
		return ast;
	}

	/**
	 * Same as parseOptionalSelectList but starting from token 38.
	 */
	public IAst parseFromClause(final String s, final boolean breakOnError) {
		virtToken = 38;
		boolean b = this.breakOnError;
		this.breakOnError = breakOnError;
		Ast ast = parse(s);
		this.breakOnError = b;
		return ast;
	}

	/**
	 * Parses from token 165 with the caller's scanner, reading from its current position because
	 * parse() does not reset it; the caller's scanner remains this.scanner afterwards.
	 */
	protected Ast parseValueExpression(final Scanner src, final boolean breakOnError) {
		virtToken = 165;
		boolean b = this.breakOnError;
		this.breakOnError = breakOnError;
		this.scanner = src;
		Ast ast = parse();
		this.breakOnError = b;
		return ast;
	}

	public IAst parseExtArgument(final String id) {
		virtToken = 166;
		// Extension tokenizing is turned off and stays off for later parses with this instance.
		scanner.tokenizeExtensions = false;
		if(problemHandler != null) {
			problemHandler.start();
		}
		Ast ast = parse(id);
		if(problemHandler != null) {
			problemHandler.finish();
			problemHandler = null;
		}
		return ast;
	}

	protected Ast parse(final String src) {
		scanner.setString(src.toCharArray());
		scanner.reset();
		return parse();
	}

	/**
	 * Runs the shift-reduce loop: each turn pushes the current state, looks up the action for
	 * curtok and then shifts, reduces, reports an error or accepts. On accept, or on an error when
	 * breakOnError is set or curtok is 35, it returns the nodes left on parse_stack wrapped in one
	 * ExpressionList, or null if there are none.
	 */
	protected Ast parse() {
		long t = DEBUG ? System.currentTimeMillis() : 0;

		// All stacks start empty; the arrays keep their grown size and old contents from earlier
		// parses.
		tok_stack_top = parse_length_stack_top = parse_stack_top = state_stack_top = -1;

		expectings.clear();
		problems.clear();

		curtok = virtToken;

		// Parsing begins in state 3652, and error recovery below restarts there too.
		lastAct = 3652;
		int act = 3652;
		stack_max = state_stack_top;
		shifted = false;
		errorHandled = false;

		while(true) {
			push(act);
			// if tokens were shifted since the latest stack state
			// retain stack for error analysis
			if(shifted) {
				lastAct = act;
				stack_max = state_stack_top;
				shifted = false;
				// snapshot holds stack entries 0 to state_stack_top - 1, the states below the one
				// just pushed; handleError copies them back and then pushes lastAct on top.
				snapshot = new int[state_stack_top];
				System.arraycopy(stack, 0, snapshot, 0, state_stack_top);
			}

			act = tAction(act, curtok, scanner);
			// Actions up to 736 are rule numbers: the state just pushed is popped and the do loop
			// below reduces.
			if(act <= 736) {
				state_stack_top--; // pop goto state
			} // if
			else {
				// From 737 to 6373 is a plain shift, 6374 accepts, 6375 is an error, and above
				// 6375 a shift is followed by reducing rule act - 6375.
				if(act <= 6375) {
					if(act < 6374) {
						// encountered a shift-action
						consumeToken(curtok); // pushes token
						curtok = getNextToken(); // computes next token
						shifted = true;
						continue;
					}
					if(act == 6375) { // error action
						handleError(curtok);
						// Without breakOnError and before token 35, the error is recovered by
						// restarting the tables at virtToken; nodes already on parse_stack stay
						// there and are returned together with later ones.
						if(!breakOnError && curtok != 35) {
							// reset the scanner to the end of the last
							// correctly processed statement
							if(state_stack_top > 2) {
								scanner.reset(0);
							}
							curtok = virtToken;
							state_stack_top = -1;
							act = 3652;
							continue;
						}
						if(DEBUG) {
							System.out.println("Error detected on token [" + Scanner.getName(curtok) + "]");
							System.out.println("Scope:" + getScopeString(scope));
						}
						// Fills expectings from the state where the error was found if handleError
						// left the list empty.
						if(expectings.isEmpty()) {
							computeExpectings(stack[state_stack_top], curtok);
						}
						if(DEBUG) {
							System.out.println(Thread.currentThread() + " Expecting:");
							System.out.println(expectings);
						}
					} else { // accept action
						// Accept leaves no expectations, so getExpectings returns an empty array
						// after a good parse.
						expectings.clear();
					}

					if(DEBUG) {
						System.out.println("Parse time:" + (System.currentTimeMillis() - t) + "ms.");
						if(problems.size() > 0) {
							System.err.println("Problems:");
							for(int i = 0; i < problems.size(); i++) {
								System.err.println(problems.get(i));
							}
						}
					}

					// Tasks gathered by the scanner become problems both on accept and on a final
					// error.
					handleTasks(scanner.tasks);

					if(parse_stack_top < 0) {
						return null;
					}
					// Every node left on parse_stack goes into the result, not just the last
					// statement; the list spans from the first node's start to the last node's
					// end.
					Ast ast[] = new Ast[parse_stack_top + 1];
					System.arraycopy(parse_stack, 0, ast, 0, ast.length);
					ExpressionList list = new ExpressionList(ast);
					list.sourceStart = ast[0].sourceStart;
					list.sourceEnd = ast[ast.length - 1].sourceEnd;
					return list;
				}
				// encountered a shift+reduce action
				errorHandled = false;
				// The token is shifted first, then the do loop reduces rule act - 6375. Example:
				// act 6400 shifts and then reduces rule 25.
				consumeToken(curtok);
				curtok = getNextToken();
				shifted = true;
				act -= 6375;
			} // else rule action

			// performs the reductions and the goto
			do {
				// The rule's action runs before its states are popped, so the handlers find the
				// rule's tokens and nodes at the tops of their stacks.
				consumeRule(act);
				// Lowers the top by one less than the rule length: for a plain reduce the extra
				// state was popped above, and for a shift-reduce the shifted token's state was
				// never pushed.
				state_stack_top -= rhs[act] - 1;
				// Reductions chain while the goto yields a rule number; otherwise the outer loop
				// pushes the new state.
				act = nt_action(stack[state_stack_top], lhs[act]);
			} // while
			while(act <= 736);
		} // while
	}

	/**
	 * Each task takes four ints: the tag number, its line, start and end; the line is passed on
	 * plus one, as createProblem does with currentLine.
	 */
	protected void handleTasks(int tasks[]) {
		if(tasks == null) {
			return;
		}
		for(int i = 0; i < tasks.length; i += 4) {
			Problem task = createTask(tasks[i], tasks[i + 1] + 1, tasks[i + 2], tasks[i + 3]);
			problems.add(task);
			if(problemHandler != null) {
				problemHandler.acceptProblem(task);
			}
		}
	}

	/**
	 * Builds one syntax problem per error from the expected tokens of the state at the latest
	 * shift, keeping just those the tables would accept there.
	 */
	protected void handleError(final int curtok) {
		if(errorHandled) {
			return;
		}
		errorHandled = true;
		// Expectations come from lastAct, the state at the latest shift, rather than from the
		// state where the error was found, since reductions may have run since that shift.
		int expact = lastAct;
		// removes the expected tokens that cannot be shifted from the
		// stack state of the latest shift
		int tokens[] = computeExpectings(expact, curtok);
		int tstack[] = new int[40];
		int ttop;
		int j = 0;
		// j walks the candidate tokens and k their slot in expectings; k is decremented on each
		// removal so the next candidate lines up again.
		for(int k = 0; j < tokens.length; k++, j++) {
			int tok = tokens[j];
			int tact = expact;
			// Before any shift there is no snapshot, so the list is left as computed.
			if(stack_max < 0) {
				break;
			}
			// Each candidate replays from a fresh copy of the snapshot, so replays do not affect
			// one another or the live stack.
			System.arraycopy(snapshot, 0, tstack, 0, stack_max);
			ttop = stack_max - 1;
			pushState: while(true) {
				ttop++;
				tstack[ttop] = tact;
				tact = tAction(tact, tok, scanner);
				// A rule action pops the state just stored and runs the reductions, as parse does.
				if(tact <= 736) {
					ttop--;
				} else if(tact > 6375 || tact <= 6374) {
					// A shift, shift-reduce or accept keeps the token in expectings.
					break; // the token can be shifted
				} else {
					// An error action drops the token.
					expectings.remove(k--);
					break;
				}
				// process reductions in current state
				while(true) {
					ttop -= rhs[tact] - 1;
					// A reduction that would pop below the copied stack drops the token as well.
					if(ttop < 0) {
						expectings.remove(k--);
						break pushState;
					}
					tact = nt_action(tstack[ttop], lhs[tact]);
					// A goto to the error action drops the token; any other state is pushed and
					// the token is tried again from it.
					if(tact > 736) {
						if(tact == 6375) {
							expectings.remove(k--);
							break pushState;
						}
						continue pushState;
					}
				}
			} // while
		} // for

		// The problem is placed at the scanner's current token, on currentLine plus one.
		Problem problem
				= createProblem(curtok, getExpectings(), scanner.currentLine + 1, scanner.currentSourceStart, scanner.currentSourceEnd);
		problems.add(problem);
		if(problemHandler != null) {
			problemHandler.acceptProblem(problem);
		}
	}

	/**
	 * Prefers the scanner's own error message; otherwise the message is chosen by whether tok is
	 * 35, and other tokens record their source text, or for token 556 the scanner's error message
	 * again.
	 */
	protected Problem createProblem(final int tok, final String[] expectings, final int atLine, final int start, final int end) {
		int s = start, e = end;
		// For token 35 the range moves back one position unless it starts at 0. Example: start 20
		// and end 20 become 19 and 19.
		if(tok == 35 && start > 0) {
			s--;
			e--;
		}
		String msg = scanner.getErrorMessage();
		String tokenDesc = null;
		if(msg == null) {
			msg = tok == 35 ? CoreMessages.getString("Parser.0") : CoreMessages.getString("Parser.1"); //$NON-NLS-1$ //$NON-NLS-2$
			if(tok != 35) {
				tokenDesc = tok == 556 ? scanner.getErrorMessage() : scanner.getCurrentTokenSource();
			}
		}
		return new Problem(msg, tokenDesc, scope, expectings, s, e, atLine);
	}

	protected Problem createTask(int taskNum, int atLine, int start, int end) {
		// The tag is the first taskTags[taskNum].length characters from start and the text after
		// it runs to end. Example: a tag of length 4 at start 10 ends at 13, so the value starts
		// at 14.
		int endTag = start + scanner.taskTags[taskNum].length - 1;
		String tag = scanner.getTokenSource(start, endTag);
		String val = scanner.getTokenSource(endTag + 1, end);
		// Tabs become spaces and the value is trimmed, so the message is the tag, one space and
		// the text.
		val = val.replace('\t', ' ');
		return new Problem(tag + ' ' + val.trim(), start, end, atLine);
	}

	/**
	 * Replaces expectings with the names of the terminals asr lists for the given state and
	 * returns their terminal numbers in the same order; terminal 200, or else terminal 20, is
	 * replaced by the data type or function names from options.
	 */
	private int[] computeExpectings(int action, int token) {
		expectings.clear();
		if(DEBUG) {
			System.out.print("computing expectings for:" + Scanner.getName(token) + ": ");
		}
		int start, end;
		// Finds the end of the zero-terminated run that starts at asi(action).
		for(start = asi(action), end = start; asr[end] != 0; end++) {
			;
		}
		int length = end - start;
		int indexes[] = new int[length];
		if(length != 0) {
			for(int i = 0; i < length; i++) {
				indexes[i] = asr[start + i];
				expectings.add(TokenSources.name[terminal_index[indexes[i]]]);
			}
		}
		boolean b = false;
		try {
			// At most one terminal is expanded, and data type names take precedence over function
			// names.
			b = options != null && this.computeExtensionExpectings(200, indexes, options.fDatatypeNames, expectings);
			if(b) return indexes;
			b = options != null && this.computeExtensionExpectings(20, indexes, options.fFunctionNames, expectings);
			if(b) return indexes;
		} finally {
			// Removes the first null name, if a terminal had none; the finally block runs on the
			// early returns too.
			expectings.remove(null);
		}
		if(DEBUG) {
			System.out.println(expectings);
		}
		return indexes;
	}

	/**
	 * Replaces the entry at the position of token in indexes with all names, in order, and reports
	 * whether the token was present; with an empty names array the entry is simply removed.
	 */
	private boolean computeExtensionExpectings(int token, int indexes[], char names[][], ArrayList expectings) {
		for(int i = 0; i < indexes.length; i++) {
			if(indexes[i] == token) {
				expectings.remove(i);
				for(int j = 0; j < names.length; j++) {
					expectings.add(i, new String(names[j]));
				}
				return true;
			}
		}
		return false;
	}

	public String[] getExpectings() {
		return (String[]) expectings.toArray(new String[expectings.size()]);
	}

	public Problem[] getProblems() {
		return (Problem[]) problems.toArray(new Problem[problems.size()]);
	}

	public final int getScope() {
		return this.scope;
	}

	public String getCurrentToken() {
		return this.scanner.getCurrentTokenSource();
	}

	public int getCurrentPosition() {
		return this.scanner.currentSourceStart;
	}

	/**
	 * Fetches the next token from the scanner, skipping comments.
	 * 
	 * @return the next non-comment token from the scanner
	 */
	protected int getNextToken() {
		int tok = scanner.getNext();
		// Token 9000 is handed to consume_comment and skipped, so the tables never receive it.
		while(tok == 9000) {
			this.consume_comment();
			tok = scanner.getNext();
		}
		return tok;
	}

	/**
	 * Tokens 1, 10, 11, 12 and 38 become leaf nodes on parse_stack with the scanner's current
	 * range, token 4 is dropped, and all others go on tok_stack for rule handlers to inspect and
	 * pop.
	 */
	public void consumeToken(final int index) {
		prevTok = index;
		if(DEBUG) {
			ErrorHandler.debug("*Consuming token:" + Scanner.getName(index));
		}
		switch(index) {
			case 1:
				final String text = scanner.getCurrentTokenSource();
				pushAst(new Reference(text), scanner.currentSourceStart, scanner.currentSourceEnd);
				break;
			case 4:
				break;
			case 10:
				final String num = scanner.getCurrentTokenSource();
				// Double.parseDouble throws NumberFormatException if the token text is not a
				// number.
				pushAst(new NumLiteral(Double.parseDouble(num)), scanner.currentSourceStart, scanner.currentSourceEnd);
				break;
			case 11:
				final String str = scanner.getCurrentTokenSource();
				pushAst(new CharLiteral(str), scanner.currentSourceStart, scanner.currentSourceEnd);
				break;
			case 12:
				pushAst(new MagicLiteral(1), scanner.currentSourceStart, scanner.currentSourceEnd);
				break;
			case 38:
				pushAst(new Reference("*"), scanner.currentSourceStart, scanner.currentSourceEnd);
				break;
			default:
				pushTok(index, scanner.currentSourceStart, scanner.currentSourceEnd); // pushes the token start and end position
		} // switch 
	} // consumeToken

	/**
	 * Dispatches a reduced rule number either to a node builder or to an assignment of scope to a
	 * bit flag that getScopeString names; rules not listed do nothing, leaving their tokens and
	 * nodes for an enclosing rule.
	 */
	public void consumeRule(int rule) {
		switch(rule) {
			case 13:
			case 14:
				consume_toplevel_statement();
				break;
			case 17:
			case 18:
				consume_statement_list();
				break;
			case 96:
				scope = 1;
				break;
			case 144:
				scope = 32;
				break;
			case 160:
			case 161:
				consume_direct_select_stmt_n_rows();
				break;
			case 178:
			case 179:
				consume_delete_stmt_searched();
				break;
			case 180:
				consume_insert_stmt();
				break;
			case 181:
				scope = 2;
				break;
			case 191:
				scope = 32;
				break;
			case 198:
			case 199:
				consume_update_stmt_searched();
				break;
			case 200:
				scope = 2;
				break;
			case 201:
				scope = 32;
				break;
			case 209:
				consume_set_clause_list();
				break;
			case 225:
				scope = 1;
				break;
			case 226:
				scope = 2;
				break;
			case 232:
			case 233:
				scope = 1;
				break;
			case 234:
				scope = 128;
				break;
			case 240:
				consume_table_def();
				break;
			case 241:
				scope = 1;
				break;
			case 253:
				consume_table_element_list();
				break;
			case 254:
			case 255:
			case 256:
			case 257:
				consume_table_constraint_def();
				break;
			case 260:
				scope = 1;
				break;
			case 262:
				scope = 0;
				break;
			case 263:
			case 271:
			case 282:
				scope = 64;
				break;
			case 285:
			case 286:
			case 287:
			case 288:
				consume_refs_spec();
				break;
			case 289:
				scope = 2;
				break;
			case 294:
				scope = 32;
				break;
			case 301:
				scope = 1;
				break;
			case 302:
				scope = 2;
				break;
			case 303:
				scope = 32;
				break;
			case 305:
				consume_index_column_list();
				break;
			case 308:
				this.consume_alter_table_stmt();
				break;
			case 309:
				scope = 2;
				break;
			case 315:
			case 316:
				this.consume_add_column_def();
				break;
			case 317:
				scope = 32;
				break;
			case 319:
				scope = 1;
				break;
			case 323:
				scope = 32;
				break;
			case 335:
				scope = 256;
				break;
			case 337:
				this.consume_drop_stmt();
				break;
			case 338:
				scope = 1;
				break;
			case 339:
				this.consume_drop_stmt();
				break;
			case 340:
				scope = 16;
				break;
			case 341:
				this.consume_drop_stmt();
				break;
			case 342:
				scope = 2;
				break;
			case 343:
				this.consume_drop_stmt();
				break;
			case 344:
				scope = 8;
				break;
			case 346:
				scope = 256;
				break;
			case 350:
				scope = 32;
				break;
			case 354:
				this.consume_drop_stmt();
				break;
			case 355:
				scope = 512;
				break;
			case 357:
				scope = 1;
				break;
			case 360:
				consume_order_by_clause();
				break;
			case 361:
				scope = 32;
				break;
			case 363:
				consume_sort_spec_list();
				break;
			case 366:
			case 367:
			case 368:
			case 369:
				consume_sort_spec();
				break;
			case 377:
				consume_column_name_list();
				break;
			case 381:
				scope = 32;
				break;
			case 386:
				consume_general_set_fct();
				break;
			case 389:
				this.consume_set_fct_ext();
				break;
			case 393:
			case 394:
				consume_column_def();
				break;
			case 395:
				scope = 0;
				break;
			case 404:
				this.consume_column_constraint_def_cont();
				break;
			case 405:
			case 406:
			case 407:
			case 408:
				this.consume_column_constraint_def();
				break;
			case 434:
				scope = 1;
				break;
			case 435:
				scope = 2048;
				break;
			case 456:
			case 457:
				consume_derived_column();
				break;
			case 458:
				scope = 1;
				break;
			case 463:
				consume_select_sublist();
				break;
			case 464:
				scope = 128;
				break;
			case 467:
				consume_query_spec();
				break;
			case 468:
				scope = 128;
				break;
			case 478:
				consume_row_value_const_list();
				break;
			case 482:
				consume_subquery();
				break;
			case 484:
				consume_query_term();
				break;
			case 487:
				consume_query_expression_list();
				break;
			case 488:
				consume_table_exp();
				break;
			case 497:
			case 498:
				consume_grouping_column_ref();
				break;
			case 500:
				consume_grouping_column_ref_list();
				break;
			case 501:
				consume_group_by_clause();
				break;
			case 502:
				scope = 32;
				break;
			case 503:
				consume_having_clause();
				break;
			case 504:
				scope = 32;
				break;
			case 505:
				consume_from_clause();
				break;
			case 506:
				scope = 2;
				break;
			case 507:
				consume_subquery();
				break;
			case 509:
				consume_table_ref_list();
				break;
			case 510:
				scope = 2;
				break;
			case 512:
			case 513:
				consume_table_ref();
				break;
			case 514:
				consume_table_ref_simple(false);
				break;
			case 515:
				consume_table_ref_simple(true);
				break;
			case 516:
				consume_table_ref_simple(false);
				break;
			case 517:
				consume_table_ref_simple(true);
				break;
			case 518:
				scope = 1;
				break;
			case 526:
				consume_table_value_const_list();
				break;
			case 529:
				consume_binary_expression(3);
				break;
			case 530:
			case 531:
				scope = 32;
				break;
			case 533:
				consume_binary_expression(4);
				break;
			case 535:
				consume_unary_expression(2);
				break;
			case 537:
				consume_binary_expression(1);
				break;
			case 543:
				consume_unary_expression(2);
				break;
			case 545:
				consume_binary_expression(6);
				break;
			case 546:
				consume_binary_expression(5);
				break;
			case 547:
				consume_binary_expression(7);
				break;
			case 548:
				consume_binary_expression(8);
				break;
			case 549:
				consume_binary_expression(9);
				break;
			case 550:
				consume_binary_expression(10);
				break;
			case 554:
			case 555:
				consume_binary_expression(12);
				break;
			case 556:
				consume_unary_expression(2);
				break;
			case 558:
			case 559:
				this.consume_in_predicate_value();
				break;
			case 562:
				this.consume_in_value_list();
				break;
			case 563:
				consume_binary_expression(11);
				break;
			case 570:
				consume_unary_expression(2);
				break;
			case 571:
				consume_binary_expression(1);
				break;
			case 572:
				consume_binary_expression(6);
				break;
			case 573:
				consume_binary_expression(5);
				break;
			case 574:
				consume_binary_expression(7);
				break;
			case 575:
				consume_binary_expression(8);
				break;
			case 576:
				consume_binary_expression(9);
				break;
			case 577:
				consume_binary_expression(10);
				break;
			case 628:
				consume_qualified_name(1);
				break;
			case 629:
				consume_qualified_name(2);
				break;
			case 630:
				consume_qualified_name(3);
				break;
			case 632:
				consume_where_clause();
				break;
			case 633:
			case 640:
				scope = 32;
				break;
			case 650:
				consume_cross_join();
				break;
			case 651:
				scope = 2;
				break;
			case 652:
				consume_qualified_join();
				break;
			case 659:
				this.consume_data_type_ext(659);
				break;
			case 665:
			case 666:
				scope = 1;
				break;
			case 675:
			case 676:
				scope = 2;
				break;
			case 708:
				scope = 1;
				break;
			case 714:
				this.consume_ext_expression();
				break;
			case 724:
				this.consume_def_expression_cont();
				break;
			case 725:
				this.consume_def_opt_expression();
				break;
			case 726:
			case 727:
				this.consume_def_arg_expression_cont();
				break;
			case 728:
				this.consume_def_arg_expression();
				break;
			case 730:
				this.consume_def_literal_list();
				break;
			case 734:
				this.consume_type_def_list(false);
				break;
			case 735:
				this.consume_type_def_list(true);
				break;
			case 736:
				this.consume_type_def();
				break;
			default:
				break;
		} // switch
	} // consumeRule

	/**
	 * Pops the top group as an array in stack order. Example: a top group of length 3 with
	 * parse_stack_top 7 copies nodes 5, 6 and 7 and leaves the top at 4.
	 */
	protected Ast[] consumeList() {
		Ast list[] = new Ast[parse_length_stack[parse_length_stack_top]];
		System.arraycopy(parse_stack, parse_stack_top - list.length + 1, list, 0, list.length);
		parse_stack_top -= list.length;
		parse_length_stack_top--;
		return list;
	}

	/**
	 * Merges the top group into the one below it, so a list rule appends its new element. Example:
	 * group lengths 2 and 1 become one group of 3.
	 */
	private void concat() {
		parse_length_stack[parse_length_stack_top - 1] += parse_length_stack[parse_length_stack_top--];
	}

	// Hooks for subclasses; no default action.
	protected void consume_toplevel_statement() {};

	protected void consume_statement_list() {};

	/**
	 * These list rules merge groups; the enclosing rule then takes the whole list with
	 * consumeList.
	 */
	protected void consume_select_sublist() {
		concat();
	}

	protected void consume_table_ref_list() {
		concat();
	}

	protected void consume_column_name_list() {
		concat();
	}

	protected void consume_index_column_list() {
		concat();
	}

	protected void consume_grouping_column_ref_list() {
		concat();
	}

	protected void consume_sort_spec_list() {
		concat();
	}

	protected void consume_table_element_list() {
		concat();
	}

	protected void consume_table_ref() {
		concat();
	}

	protected void consume_column_constraint_def_cont() {
		concat();
	}

	protected void consume_set_clause_list() {
		concat();
	}

	protected void consume_table_value_const_list() {
		concat();
	}

	protected void consume_row_value_const_list() {
		concat();
	}

	protected void consume_in_value_list() {
		concat();
	}

	/**
	 * For a query in parentheses, the top two tokens are popped: the start of the top one becomes
	 * compoundEnd and the one below compoundStart; later handlers take compoundEnd as the end of a
	 * subquery. Other nodes keep their tokens.
	 */
	protected void consume_subquery() {
		Ast queryExp = parse_stack[parse_stack_top];
		if(queryExp instanceof SelectClause) {
			((SelectClause) queryExp).compoundEnd = source_stack[2 * tok_stack_top--];
			// the opening paren
			((SelectClause) queryExp).compoundStart = source_stack[2 * tok_stack_top--];
			((SelectClause) queryExp).subQuery = true;
		}
	}

	/**
	 * Builds one Reference from the column reference and, when token 42 is on top, that token's
	 * text and the following term, joined by spaces. Example: column a, token text T and term b
	 * give "a T b".
	 */
	protected void consume_grouping_column_ref() {
		String compound = "";
		int sourceEnd = 2 * tok_stack_top + 1;
		if(tok_stack[tok_stack_top] == 42) {
			compound += ' ';
			compound += this.scanner.getTokenSource(source_stack[sourceEnd - 1], source_stack[sourceEnd]);
			compound += ' ';
			compound += parse_stack[parse_stack_top--];
			parse_length_stack_top--; // term
			tok_stack_top--;
		}
		compound = parse_stack[parse_stack_top--] + compound;
		parse_length_stack_top--; // term
		pushAst(new Reference(compound), source_stack[sourceEnd - 1], sourceEnd);
	}

	/**
	 * Looks through at most four nodes from the top down for a FromClause; the nodes above it
	 * become the clauses of a TableExpression.
	 */
	protected void consume_table_exp() {
		int i = 0;
		while(i < 4 && parse_stack_top > 0) {
			if(parse_stack[parse_stack_top--] instanceof FromClause) {
				final FromClause fromClause = (FromClause) parse_stack[parse_stack_top + 1];
				Expression[] prjClauses = (Expression[]) null;
				Ast endClause = fromClause;
				if(i > 0) {
					prjClauses = new Expression[i];
					// Example: From, Where and GroupBy at 5, 6 and 7 leave the top at 4 with i =
					// 2, so nodes 6 and 7 are copied and the range runs from the From start to the
					// GroupBy end. The copy into Expression[] throws ArrayStoreException if a node
					// is not an Expression.
					System.arraycopy(parse_stack, parse_stack_top + 2, prjClauses, 0, prjClauses.length);
					endClause = prjClauses[prjClauses.length - 1];
				}
				// Drops i + 1 groups, one for the FromClause and one for each clause, which fits
				// when each was pushed as a single node.
				parse_length_stack_top -= i + 1;
				pushAst(new TableExpression(fromClause, prjClauses), fromClause.sourceStart, endClause.sourceEnd);
				break;
			}
			i++;
		}
	}

	/**
	 * Pops the joined table; the range starts at the token below the top token, and both tokens
	 * are popped.
	 */
	protected void consume_cross_join() {
		final Ast table = parse_stack[parse_stack_top--];
		parse_length_stack_top--;
		pushAst(new Join(table), source_stack[2 * --tok_stack_top], table.sourceEnd);
		tok_stack_top--;
	}

	/**
	 * Builds a Join from the table, an optional column list or join condition, and flag bits read
	 * from the tokens before the table.
	 */
	protected void consume_qualified_join() {
		Ast columns[] = (Ast[]) null;
		Ast expr = null;
		int sourceStart = 0;
		int sourceEnd = 0;
		// Token 214 two below the top marks a column list, popped with three tokens; token 63
		// there marks a condition node, popped with one token.
		if(tok_stack[tok_stack_top - 2] == 214) {
			columns = consumeList();
			sourceEnd = columns[columns.length - 1].sourceEnd;
			tok_stack_top -= 3;
		} else if(tok_stack[tok_stack_top - 2] == 63) {
			expr = parse_stack[parse_stack_top--];
			sourceEnd = expr.sourceEnd;
			parse_length_stack_top--;
			tok_stack_top--;
		}
		final Ast table = parse_stack[parse_stack_top--];
		if(sourceEnd == 0) {
			sourceEnd = table.sourceEnd;
		}
		parse_length_stack_top--; // table_ref
		tok_stack_top -= 2;
		int type = 0;
		// Flags: 75 gives 8, 171 gives 2, otherwise 377 gives 4 and then 169, 170 or 155 give
		// 0x10, 0x20 or 0x40; a following 192 adds 0x80. Example: 377, then 169, then 192 yield
		// 0x94.
		int token = tok_stack[tok_stack_top--];
		if(token == 75) {
			type |= 8;
			token = tok_stack[tok_stack_top--];
		} else if(token == 171) {
			type |= 2;
			token = tok_stack[tok_stack_top--];
		} else {
			if(token == 377) {
				type |= 4;
				token = tok_stack[tok_stack_top--];
			}
			if(token == 169) {
				type |= 0x10;
				token = tok_stack[tok_stack_top--];
			} else if(token == 170) {
				type |= 0x20;
				token = tok_stack[tok_stack_top--];
			} else if(token == 155) {
				type |= 0x40;
				token = tok_stack[tok_stack_top--];
			}
		}
		if(token == 192) {
			type |= 0x80;
		}
		// The end is taken from the token now on top, replacing the ends found above.
		sourceEnd = source_stack[2 * tok_stack_top + 1];
		pushAst(new Join(type, table, columns, expr), sourceStart, sourceEnd);
	}

	/**
	 * Wraps a table or subquery in a TableReference with an optional alias and column list;
	 * consumeRule picks isAlias per rule.
	 */
	protected void consume_table_ref_simple(boolean isAlias) {
		Ast columnList[] = (Ast[]) null;
		// Token 9 on top marks a column list; it and one more token are popped with the list.
		if(tok_stack[tok_stack_top] == 9) {
			columnList = consumeList();
			tok_stack_top -= 2;
		}
		Ast alias = null;
		if(isAlias) {
			alias = parse_stack[parse_stack_top--];
			parse_length_stack_top--;
		}
		// Token 79 is the token consume_derived_column records as its as flag; it carries no node
		// here.
		if(tok_stack[tok_stack_top] == 79) {
			tok_stack_top--;
		}
		parse_length_stack_top--; // term
		final Ast table = parse_stack[parse_stack_top--];
		// The end is the alias end, else a subquery's compoundEnd, else the table end.
		int sourceEnd = isAlias ? alias.sourceEnd : table instanceof SelectClause && ((SelectClause) table).subQuery ? ((SelectClause) table).compoundEnd : table.sourceEnd;
		pushAst(new TableReference(table, alias, columnList), table.sourceStart, sourceEnd);
	}

	/**
	 * Pairs a value with its column name, with the as flag from token 79; the top node must be a
	 * Reference or the cast throws ClassCastException.
	 */
	protected void consume_derived_column() {
		boolean as = tok_stack[tok_stack_top] == 79;
		if(as) {
			tok_stack_top--;
		}
		final Reference columnName = (Reference) parse_stack[parse_stack_top--];
		final Ast valueExp = parse_stack[parse_stack_top--];
		parse_length_stack_top -= 2; // term and ref
		pushAst(new ColumnReference(valueExp, as, columnName), valueExp.sourceStart, columnName.sourceEnd);
	}

	/**
	 * The clause starts at the top token, which is popped, and ends with the condition.
	 */
	protected void consume_where_clause() {
		final Ast searchCondition = parse_stack[parse_stack_top--];
		parse_length_stack_top--;
		pushAst(new WhereClause(searchCondition), source_stack[2 * tok_stack_top--], searchCondition.sourceEnd);
	}

	/**
	 * Pops the column list, then one token, and starts the clause at the next token, which is
	 * popped too.
	 */
	protected void consume_group_by_clause() {
		final Ast columnRefList[] = consumeList();
		tok_stack_top--;
		pushAst(new GroupByClause(columnRefList), source_stack[2 * tok_stack_top--], columnRefList[columnRefList.length - 1].sourceEnd);
	}

	/**
	 * Same shape as consume_where_clause.
	 */
	protected void consume_having_clause() {
		final Ast condition = parse_stack[parse_stack_top--];
		parse_length_stack_top--;
		pushAst(new HavingClause(condition), source_stack[2 * tok_stack_top--], condition.sourceEnd);
	}

	protected void consume_order_by_clause() {
		final Ast specList[] = consumeList();
		// The clause starts at the token below the top; both tokens are popped.
		pushAst(new OrderByClause(specList), source_stack[2 * --tok_stack_top], specList[specList.length - 1].sourceEnd);
		tok_stack_top--;
	}

	/**
	 * Builds one Reference from the sort key, an optional token 42 part with its term and a
	 * trailing token 153 or 154. Example: name c, token 42 text T, term x and token 153 text D
	 * give "c T x D", ending where the token 153 ends.
	 */
	protected void consume_sort_spec() {
		String compound = "";
		int sourceEnd = 0;
		final int token = tok_stack[tok_stack_top];
		final int prevtoken = tok_stack[tok_stack_top - 1];
		if(token == 153 || token == 154) {
			sourceEnd = source_stack[2 * tok_stack_top + 1];
			compound += this.scanner.getTokenSource(source_stack[2 * tok_stack_top--], sourceEnd);
		}
		if(prevtoken == 42) {
			final Ast term = parse_stack[parse_stack_top--];
			parse_length_stack_top--; //term
			compound = term + " " + compound; //$NON-NLS-1$
			compound = this.scanner.getTokenSource(source_stack[2 * tok_stack_top], source_stack[2 * tok_stack_top + 1]) + ' ' + compound;
			tok_stack_top--;
			if(sourceEnd == 0) {
				sourceEnd = term.sourceEnd;
			}
		}
		final Ast name = parse_stack[parse_stack_top--];
		parse_length_stack_top--;
		compound = name + " " + compound; //$NON-NLS-1$
		pushAst(new Reference(compound), name.sourceStart, sourceEnd != 0 ? sourceEnd : name.sourceEnd);
	}

	/**
	 * Pops one operand and the token before it; the node starts at that token.
	 */
	protected void consume_unary_expression(int op) {
		Ast operand = this.consume_operand();
		pushAst(new OperatorExpression(op, operand), source_stack[2 * tok_stack_top--], operand.sourceEnd);
	}

	/**
	 * The right operand is popped before the left because it is nearer the top; consumeRule
	 * supplies op.
	 */
	protected void consume_binary_expression(int op) {
		Ast rightOperand = this.consume_operand();
		Ast leftOperand = this.consume_operand();
		int sourceEnd = rightOperand.sourceEnd;
		if(rightOperand instanceof SelectClause && ((SelectClause) rightOperand).subQuery) {
			sourceEnd = ((SelectClause) rightOperand).compoundEnd;
		}
		// Token 9 on top sets the end and is popped; a token 2 below it is popped too, then one
		// more token is dropped.
		if(tok_stack[tok_stack_top] == 9) {
			sourceEnd = source_stack[2 * tok_stack_top-- + 1];
		}
		if(tok_stack[tok_stack_top] == 2) {
			tok_stack_top--;
		}
		tok_stack_top--;
		pushAst(new OperatorExpression(leftOperand, op, rightOperand), leftOperand.sourceStart, sourceEnd);
	}

	/**
	 * Tokens 12, 310 and 311 on the token stack give MagicLiteral 1, 2 and 3 and are popped there;
	 * anything else comes from parse_stack.
	 */
	protected Ast consume_operand() {
		Ast lit = null;
		switch(tok_stack[tok_stack_top]) {
			case 12:
				lit = new MagicLiteral(1);
				break;
			case 310:
				lit = new MagicLiteral(2);
				break;
			case 311:
				lit = new MagicLiteral(3);
				break;
			default:
				parse_length_stack_top--;
				return parse_stack[parse_stack_top--];
		}
		lit.sourceStart = source_stack[2 * tok_stack_top];
		lit.sourceEnd = source_stack[2 * tok_stack_top + 1];
		tok_stack_top--;
		return lit;
	}

	/**
	 * An OrderByClause on top is popped first and sets the end of the statement.
	 */
	protected void consume_direct_select_stmt_n_rows() {
		OrderByClause order = null;
		if(parse_stack[parse_stack_top] instanceof OrderByClause) {
			order = (OrderByClause) parse_stack[parse_stack_top--];
			parse_length_stack_top--;
		}
		final Ast queries = parse_stack[parse_stack_top--];
		parse_length_stack_top--;
		if(order != null) {
			pushAst(new SelectStatement(queries, order), queries.sourceStart, order.sourceEnd);
		} else {
			pushAst(new SelectStatement(queries), queries.sourceStart, queries.sourceEnd);
		}
	}

	/**
	 * Handled exactly like a query expression list.
	 */
	protected void consume_query_term() {
		consume_query_expression_list();
	}

	/**
	 * Joins two queries into a QueryExpList; a Reference group between them is taken as a column
	 * list with three tokens. Flags: 289 gives 0x10, then 106 gives 8, then 75, 139 or 130 give 1,
	 * 2 or 4. Example: 106 then 139 give 10.
	 */
	protected void consume_query_expression_list() {
		Ast rightQuery = parse_stack[parse_stack_top--];
		parse_length_stack_top--;
		Ast columns[] = parse_stack[parse_stack_top] instanceof Reference ? consumeList() : null;
		Ast leftQuery = parse_stack[parse_stack_top--];
		parse_length_stack_top--;
		if(columns != null) tok_stack_top -= 3;
		int type = 0;
		int t = tok_stack[tok_stack_top--];
		if(t == 289) {
			type |= 0x10;
			t = tok_stack[tok_stack_top--];
		}
		if(t == 106) {
			type |= 8;
			t = tok_stack[tok_stack_top--];
		}
		if(t == 75) {
			type |= 1;
		} else if(t == 139) {
			type |= 2;
		} else if(t == 130) {
			type |= 4;
		}
		pushAst(new QueryExpList(leftQuery, rightQuery, type, columns), leftQuery.sourceStart, rightQuery.sourceEnd);
	}

	/**
	 * Pops the table expression and select list; token 106 gives set quantifier 2 and 252 gives 1,
	 * and the clause starts at the next token, which is popped.
	 */
	protected void consume_query_spec() {
		final Ast tableExp = parse_stack[parse_stack_top--];
		parse_length_stack_top--;
		final Ast selectList[] = consumeList();
		if(DEBUG) {
			ErrorHandler.debug(">>>Consuming query_spec: select " + Arrays.asList(selectList) + " " + tableExp);
		}
		int setQuantifier = 0;
		switch(tok_stack[tok_stack_top]) {
			case 106:
				setQuantifier = 2;
				break;
			case 252:
				setQuantifier = 1;
				break;
			default:
				break;
		}
		if(setQuantifier != 0) {
			tok_stack_top--;
		}
		pushAst(new SelectClause(setQuantifier, selectList, tableExp), source_stack[2 * tok_stack_top--], tableExp.sourceEnd);
	}

	/**
	 * The clause starts at the top token; it ends at the last table's end or, for a subquery, its
	 * compoundEnd.
	 */
	protected void consume_from_clause() {
		final Ast tables[] = consumeList();
		if(DEBUG) {
			ErrorHandler.debug(">>>Consuming from_clause with tables:" + Arrays.asList(tables));
		}
		final SelectClause endClause = tables[tables.length - 1] instanceof SelectClause ? (SelectClause) tables[tables.length - 1] : null;
		int sourceEnd = endClause != null && endClause.subQuery ? endClause.compoundEnd : tables[tables.length - 1].sourceEnd;
		pushAst(new FromClause(tables), source_stack[2 * tok_stack_top--], sourceEnd);
	}

	//DDL	

	// table def

	protected void consume_table_def() {
		// Returns without change when just one node is on parse_stack.
		if(parse_stack_top == 0) return;
		int sourceEnd = 0;
		int type = 0;
		Ast elements[] = (Ast[]) null;
		// With token 380 two below the top, the token under the top gives 4 for 54 and 8 for 382,
		// its end ends the definition, and the top two tokens are popped.
		if(tok_stack[tok_stack_top - 2] == 380) {
			final int commitAction = tok_stack[--tok_stack_top];
			type = commitAction == 54 ? 4 : commitAction == 382 ? 8 : 0;
			sourceEnd = source_stack[2 * tok_stack_top + 1];
			tok_stack_top--;
		}
		// Token 9 marks the element list; its end is used when no end was set.
		if(tok_stack[tok_stack_top] == 9) {
			elements = consumeList();
			if(sourceEnd == 0) sourceEnd = source_stack[2 * tok_stack_top + 1];
			tok_stack_top -= 2;
		}
		final Ast table = parse_stack[parse_stack_top--];
		parse_length_stack_top--;
		tok_stack_top--;
		// Token 378 adds 1 when the token below it is 291, else 2.
		if(tok_stack[tok_stack_top] == 378) {
			type |= tok_stack[--tok_stack_top] == 291 ? 1 : 2;
			tok_stack_top--;
		}
		pushAst(new TableDefinition(type, table, elements), source_stack[2 * tok_stack_top--], sourceEnd);
	}

	/**
	 * Builds a ColumnDefinition from name and type plus an optional default clause, constraint
	 * node and trailing name, popped from the top down; the end is that of the first optional part
	 * found, else the type's end.
	 */
	protected void consume_column_def() {
		int token = tok_stack[tok_stack_top];
		int sourceEnd = 0;
		Ast collationName = null;
		// Token 42 on top means a trailing name node is on top of parse_stack.
		if(token == 42) {
			collationName = parse_stack[parse_stack_top--];
			parse_length_stack_top--; // term
			token = tok_stack[--tok_stack_top];
			sourceEnd = collationName.sourceEnd;
		}
		Ast constraints = null;
		if(parse_stack[parse_stack_top] instanceof Constraint) {
			constraints = parse_stack[parse_stack_top--];
			parse_length_stack_top--; // term
			if(sourceEnd == 0) sourceEnd = constraints.sourceEnd;
		}
		Ast defaultClause = null;
		// Token 34 means a default value node lies below any constraint.
		if(token == 34) {
			defaultClause = parse_stack[parse_stack_top--];
			parse_length_stack_top--; // default clause parse stack
			if(sourceEnd == 0) sourceEnd = defaultClause.sourceEnd;
		}
		final Ast dataTypeOrDomainName = parse_stack[parse_stack_top--];
		parse_length_stack_top--; // term
		final Ast column = parse_stack[parse_stack_top--];
		parse_length_stack_top--; // term
		if(sourceEnd == 0) sourceEnd = dataTypeOrDomainName.sourceEnd;
		ColumnDefinition def = new ColumnDefinition(dataTypeOrDomainName, column, constraints, defaultClause, collationName);
		pushAst(def, column.sourceStart, sourceEnd);
	}

	/**
	 * Checks the tokens after an extension data type against the argument pattern of
	 * options.fDatatypes at the scanner's extension offset; on a mismatch it reports an error for
	 * token 200, or 35 when curtok is 35, and pushes nothing.
	 */
	protected void consume_data_type_ext(int action) {
		int type = scanner.getExtensionOffset();
		int length = 0;
		int scale = 0;
		int sourceEnd = 0;
		Argument argument = options != null ? options.fDatatypes[type].getParsedArguments() : null;
		if(!this.matchArgument(argument, curtok, null)) {
			this.handleError(curtok != 35 ? 200 : 35);
			return;
		}
		// curtok is read again because matching moved the scanner.
		curtok = scanner.peek(0);
		pushAst(
				new DataType(type, length, scale),
				source_stack[2 * tok_stack_top--],
				sourceEnd);
	}

	protected void consume_ext_expression() {
		System.out.println("Parser.consume_optional_exp()");
	}

	/**
	 * Turns a reference into a typed Argument through Argument.readType; if the type class is not
	 * found, a problem with message Parser.2 and the name is recorded and no node is pushed. Two
	 * tokens are popped either way.
	 */
	protected void consume_type_def() {
		scope = 2048;
		Ast ref = parse_stack[parse_stack_top--];
		parse_length_stack_top--; // refIdent
		tok_stack_top -= 2;
		try {
			pushAst(new Argument(Argument.readType(ref.toString())), ref.sourceStart, ref.sourceEnd);
		} catch(ClassNotFoundException ex) {
			Problem problem = new Problem(CoreMessages.getString("Parser.2") + ref, ref.sourceStart, ref.sourceEnd, scanner.currentLine); //$NON-NLS-1$
			problems.add(problem);
			if(problemHandler != null) {
				problemHandler.acceptProblem(problem);
			}
		}
	}

	/**
	 * With optional set, the top Argument is marked optional; otherwise it is added by addPart to
	 * an Argument just below it, or wrapped in a new Argument.
	 */
	protected void consume_type_def_list(boolean optional) {
		Ast ast = parse_stack[parse_stack_top];
		System.out.println(ast);
		if(ast instanceof Argument) {
			if(optional) {
				((Argument) ast).optional = true;
			} else if(parse_stack_top > 0 && parse_stack[parse_stack_top - 1] instanceof Argument) {
				((Argument) parse_stack[parse_stack_top - 1]).addPart(ast);
				parse_stack_top--;
				parse_length_stack_top--;
			} else {
				Argument argument = new Argument(ast.toString());
				argument.optional = optional;
				pushAst(argument, ast.sourceStart, ast.sourceEnd);
			}
		} else if(ast == null) {
			pushAst(new Argument(), ast.sourceStart, ast.sourceEnd);
		}
	}

	protected void consume_def_literal_list() {
		concat();
	}

	/**
	 * The top node must be an Argument; its group merges into the one below unless its last part
	 * is ")" or no group lies below.
	 */
	protected void consume_def_arg_expression_cont() {
		Argument argument = (Argument) parse_stack[parse_stack_top];
		if(!")".equals(argument.parts[argument.parts.length - 1]) && parse_length_stack_top > 0) {
			concat();
		}
	}

	/**
	 * Merges the top group down if it is an Argument and a group lies below.
	 */
	protected void consume_def_expression_cont() {
		Ast ast = parse_stack[parse_stack_top];
		if(!(ast instanceof Argument)) return;
		Argument argument = (Argument) ast;
		if(parse_length_stack_top > 0) {
			concat();
		}
	}

	/**
	 * Wraps the top group in an Argument between "(" and ")" parts; the range spans the two tokens
	 * around it, which are popped.
	 */
	protected void consume_def_arg_expression() {
		Ast asts[] = consumeList();
		Argument argument = new Argument();
		argument.addPart("(");
		argument.addParts(asts);
		argument.addPart(")");
		int sourceEnd = source_stack[2 * tok_stack_top-- + 1];
		pushAst(argument, source_stack[2 * tok_stack_top--], sourceEnd);
	}

	/**
	 * Pops two tokens and, if a group exists, wraps it in an optional Argument spanning its first
	 * to last node.
	 */
	protected void consume_def_opt_expression() {
		tok_stack_top -= 2;
		if(parse_length_stack_top < 0) return;
		Ast asts[] = consumeList();
		Argument argument = new Argument(asts);
		argument.optional = true;
		pushAst(argument, asts[0].sourceStart, asts[asts.length - 1].sourceEnd);
	}

	/**
	 * Debug entry: parses args[0] as a value expression with DEBUG on and prints the result; it
	 * needs one argument.
	 */
	public static void main(String args[]) {
		String f[] = {
			"<int>", "<int><int><int>", "[(<int>[,<int>])]" };
		DEBUG = true;
		Scanner scanner = new Scanner();
		scanner.setString(args[0].toCharArray());
		scanner.reset();
		Parser parser = new Parser();
		System.out.println(parser.parseValueExpression(scanner, true));
	}

	protected boolean matchArgument(Argument argument, int currentTok, Object endToken) {
		return this.internalMatchArgument(argument, currentTok, endToken, true, false);
	}

	/**
	 * Matches argument parts in order against the scanner's tokens: string parts need tokens whose
	 * text builds them up, Argument parts recurse with the next part as their end token, and a
	 * typed argument without parts is checked by a sub-parser. It succeeds when all parts were
	 * used.
	 */
	private boolean internalMatchArgument(Argument argument, int currentTok, Object endToken, boolean toplevel, boolean optional) {
		// A null pattern accepts anything.
		if(argument == null) {
			return true;
		}
		Object parts[] = argument.parts;
		int index = 0;
		int tok = currentTok;
		match: while(tok != 35) {
			if(parts == null) {
				if(argument.type == null) {
					return parts != null && index == parts.length;
				}
				// A typed argument without parts is parsed as a value expression by a fresh Parser
				// reading this scanner; no problems, or a first problem at the end token, counts
				// as a match, else the optional flag decides.
				Parser subParser = new Parser();
				this.scanner.reset(0);
				subParser.parseValueExpression(scanner, true);
				Problem problems[] = subParser.getProblems();
				if(problems.length == 0) {
					return true;
				}
				this.scanner.reset(0);
				if(endToken != null) {
					if(problems[0].token != null && problems[0].token.equals(endToken.toString().trim())) {
						return true;
					}
					return false;
				}
				return optional;
			}
			// All parts used: the scanner is reset and the match succeeds.
			if(parts != null && index >= parts.length) {
				this.scanner.reset(0);
				return true;
			}
			String stringPart = parts[index] instanceof String ? (String) parts[index] : null;
			Argument argumentPart = parts[index] instanceof Argument ? (Argument) parts[index] : null;
			if(argumentPart != null) {
				if(!this.internalMatchArgument(argumentPart, tok, index + 1 < parts.length ? parts[index + 1] : null, false, argument.optional)) {
					return false;
				}
			} else {
				String tokenSource = this.scanner.getCurrentTokenSource();
				switch(tok) {
					case 10:
						// Token 10 is accepted for an int argument; for other types an optional
						// argument stops matching here, and otherwise control falls through to the
						// text match.
						if(!int.class.equals(argument.type)) {
							if(argument.optional) break match;
						} else {
							break;
						}
					default:
						if(stringPart != null) {
							stringPart = stringPart.trim();
							while(stringPart.length() > 0) {
								// Token texts are stripped from the front of the part in turn.
								// Example: part "NOT NULL" with tokens NOT then NULL leaves an
								// empty string and matches; a token that does not start the rest
								// returns the optional flag.
								if(stringPart.startsWith(tokenSource)) {
									stringPart = stringPart.substring(tokenSource.length()).trim();
									if(stringPart.length() == 0) {
										break;
									}
									tok = this.scanner.getNext();
									tokenSource = this.scanner.getCurrentTokenSource();
									continue;
								}
								return argument.optional;
							}
						}
				}
			}
			tok = this.scanner.getNext();
			index++;
		}
		// Leaving on token 35 or a break succeeds if every part was used.
		if(parts != null && index == parts.length) {
			return true;
		}
		return false;
	}

	/**
	 * Stores the argument pattern of the extension function at the scanner's extension offset for
	 * consume_general_set_fct.
	 */
	protected void consume_set_fct_ext() {
		System.err.println("set fct ext");
		currentExtArg = options != null ? options.fFunctions[scanner.getExtensionOffset()].getParsedArguments() : null;
	}

	/**
	 * Builds a table Constraint: attributes and type are read from the top tokens first, then the
	 * nodes the type needs, then an optional name after token 108; the end is the end of the top
	 * token on entry.
	 */
	protected void consume_table_constraint_def() {
		int sourceEnd = source_stack[2 * tok_stack_top + 1];
		final int attributes = consume_constraint_attributes();
		int type = this.consume_constraint_type();
		Ast name = null;
		Ast constraint = null;
		Ast checkCondition = null;
		Ast values[] = (Ast[]) null;
		Ast columns[] = (Ast[]) null;
		Ast reference = null;
		// 0x10000000 marks a constraint followed by a column list
		if((type & 0x10000000) > 0) {
			// The marker is cleared and the value list popped.
			type &= 0xfffffff;
			values = consumeList();
		}
		switch(type) {
			case 0:
				// Type 0 with token 9 on top is a check condition with three tokens; otherwise the
				// top node is the constraint.
				if(tok_stack[tok_stack_top] == 9) {
					checkCondition = parse_stack[parse_stack_top--];
					parse_length_stack_top--; // searchCondition
					tok_stack_top -= 3;
				} else {
					constraint = parse_stack[parse_stack_top--];
					parse_length_stack_top--;
				}
				break;
			// Type 2048, the 0x800 from consume_constraint_type, takes a reference spec and the
			// column list below it.
			case 2048:
				reference = parse_stack[parse_stack_top--];
				parse_length_stack_top--; // Ref Spec
				columns = consumeList();
				break;
			default:
				break;
		}
		if(tok_stack[tok_stack_top] == 108) {
			name = parse_stack[parse_stack_top--];
			parse_length_stack_top--;
			tok_stack_top--;
		}
		type |= attributes;
		// Popping just lowers the top index, so slot tok_stack_top + 1 still holds the lowest
		// token this rule consumed, which gives the start.
		pushAst(new Constraint(type, name, constraint, checkCondition, values, columns, reference), source_stack[2 * (tok_stack_top + 1)], sourceEnd);
	}

	//	COLUMN DEF CONSTRAINT

	protected void consume_column_constraint_def() {
		// The end is the top node's end on entry; type 0 without a check condition takes both the
		// constraint and its name from parse_stack.
		int sourceEnd = parse_stack[parse_stack_top].sourceEnd;
		final int attributes = consume_constraint_attributes();
		final int type = consume_constraint_type();
		Ast constraint = null;
		Ast checkCondition = null;
		Ast name = null;
		switch(type) {
			case 0:
				if(tok_stack[tok_stack_top] == 9) {
					checkCondition = parse_stack[parse_stack_top--];
					parse_length_stack_top--; // searchCondition
					tok_stack_top -= 3;
				} else {
					constraint = parse_stack[parse_stack_top--];
					parse_length_stack_top--;
					name = parse_stack[parse_stack_top--];
					parse_length_stack_top--; // constraint name
				}
				break;
			default:
				break;
		}
		pushAst(
				new Constraint(type | attributes, name, constraint, checkCondition, null, null, null),
				source_stack[2 * (tok_stack_top + 1)],
				sourceEnd);
	}

	/**
	 * Reads up to two update or delete rules, then an optional kind after token 176, a column
	 * list, the table and token 379, building the ReferenceSpec flags. Example: a rule giving 64 |
	 * 16 and token 155 over 176 give 88.
	 */
	protected void consume_refs_spec() {
		int sourceEnd = source_stack[2 * tok_stack_top + 1];
		int type = this.consume_update_or_delete_rule();
		if(type != 0) {
			// The second rule is read only when the first was found.
			type |= consume_update_or_delete_rule();
		}
		if(tok_stack[tok_stack_top - 1] == 176) {
			type |= tok_stack[tok_stack_top--] == 155 ? 8 : 4;
			tok_stack_top--;
		}
		Ast columns[] = (Ast[]) null;
		if(tok_stack[tok_stack_top] == 9) {
			columns = consumeList();
			tok_stack_top -= 2;
		}
		final Ast table = parse_stack[parse_stack_top--];
		parse_length_stack_top--; // name
		// Token 379 adds 1.
		if(tok_stack[tok_stack_top] == 379) {
			type |= 1;
			tok_stack_top--;
		}
		pushAst(new ReferenceSpec(type, table, columns), source_stack[2 * tok_stack_top--], sourceEnd);
	}

	//INSERT STMT 
	protected void consume_insert_stmt() {
		// Pops from the top down an optional query, a value list or single value, an optional
		// column list and the table name, then builds an InsertStatement starting at the lowest
		// token.
		Ast query = null;
		int sourceEnd = 0;
		if(parse_stack[parse_stack_top] instanceof SelectClause) {
			query = parse_stack[parse_stack_top--];
			parse_length_stack_top--; // query
			sourceEnd = ((SelectClause) query).subQuery ? ((SelectClause) query).compoundEnd : query.sourceEnd;
		}
		int tok = tok_stack[tok_stack_top];
		Ast values[] = tok == 9 ? consumeList() : null;
		Ast singleValue = null;
		// Token 215 without token 34 below it means a single value node on top.
		if(tok_stack[tok_stack_top] == 215 && tok_stack[tok_stack_top - 1] != 34) {
			singleValue = parse_stack[parse_stack_top--];
			parse_length_stack_top--;
			sourceEnd = singleValue.sourceEnd;
		}
		if(sourceEnd == 0) {
			sourceEnd = source_stack[2 * tok_stack_top + 1];
		}
		if(values != null) tok_stack_top -= 2;
		if(tok_stack[tok_stack_top] == 215) tok_stack_top--;
		tok = tok_stack[tok_stack_top];
		Ast columns[] = tok == 9 ? consumeList() : null;
		if(columns != null) tok_stack_top -= 2;
		// Token 197 means the list read as values was the column list.
		if(tok == 197) {
			columns = values;
			values = (Ast[]) null;
		}
		if(singleValue != null) {
			values = new Ast[] {
				singleValue };
		}
		// With no query, values or columns, one more token is popped.
		if(query == null && values == null && columns == null) tok_stack_top--;
		final Ast table = parse_stack[parse_stack_top--];
		parse_length_stack_top--; // name
		tok_stack_top--;
		pushAst(new InsertStatement(table, columns, values, query), source_stack[2 * tok_stack_top--], sourceEnd);
	}

	// DELETE STMT
	protected void consume_delete_stmt_searched() {
		// An OperatorExpression on top is the condition, with the table below and one extra token;
		// otherwise the top node is the table alone.
		Ast table = null;
		Ast clause = parse_stack[parse_stack_top--];
		parse_length_stack_top--; //term
		if(clause instanceof OperatorExpression) {
			table = parse_stack[parse_stack_top--];
			parse_length_stack_top--; //term
			tok_stack_top--;
		} else {
			table = clause;
			clause = null;
		}
		tok_stack_top--;
		final int sourceStart = source_stack[2 * tok_stack_top--];
		pushAst(new DeleteStatement(table, clause), sourceStart, clause != null ? clause.sourceEnd : table.sourceEnd);
	}

	// UPDATE STMT
	protected void consume_update_stmt_searched() {
		// Token 161 on top means the top node is a condition; otherwise it is the assigned value,
		// which for a SelectClause ends at compoundEnd.
		int tok = tok_stack[tok_stack_top];
		int sourceEnd = 0;
		Ast condition = null;
		Ast value = null;
		if(tok == 161) {
			condition = parse_stack[parse_stack_top--];
			tok_stack_top--;
			sourceEnd = condition.sourceEnd;
		} else {
			value = parse_stack[parse_stack_top--];
		}
		parse_length_stack_top--; // term
		if((value instanceof SelectClause) && condition == null) {
			sourceEnd = ((SelectClause) value).compoundEnd;
		} else if(value != null) {
			sourceEnd = value.sourceEnd;
		}
		final Ast column = parse_stack[parse_stack_top--];
		parse_length_stack_top--; // name
		final Ast table = parse_stack[parse_stack_top--];
		parse_length_stack_top--; // name
		tok_stack_top -= 2;
		pushAst(new UpdateStatement(table, column, value, condition), source_stack[2 * tok_stack_top--], sourceEnd);
	}

	//ALTER TABLE STMT
	protected void consume_alter_table_stmt() {
		// Pops the action, then the table name and one token; the statement starts at the next
		// token.
		final Ast tableAction = parse_stack[parse_stack_top--];
		final Ast tableName = parse_stack[parse_stack_top--];
		parse_length_stack_top -= 2;
		tok_stack_top--;
		pushAst(new AlterTableStatement(tableName, tableAction), source_stack[2 * tok_stack_top--], tableAction.sourceEnd);
	}

	protected void consume_add_column_def() {
		// Pops the top token, and one more when it was 221.
		if(tok_stack[tok_stack_top--] == 221) {
			tok_stack_top--;
		}
	}

	// DROP STMT

	protected void consume_drop_stmt() {
		// Flags: top token 134 gives 0x10 and 157 gives 0x20 and sets the end; the object token
		// then gives 5, 2, 3, 4 or 1 for 177, 195, 219, 222 or 305. Example: 305 below 134 gives
		// 0x11.
		int type = 0;
		int tok = tok_stack[tok_stack_top];
		if(tok == 134) {
			type |= 0x10;
		} else if(tok == 157) {
			type |= 0x20;
		}
		int sourceEnd = 0;
		if(type > 0) {
			sourceEnd = source_stack[2 * tok_stack_top + 1];
			tok = tok_stack[--tok_stack_top];
		}
		switch(tok) {
			case 177:
				type |= 5;
				break;
			case 195:
				type |= 2;
				break;
			case 219:
				type |= 3;
				break;
			case 222:
				type |= 4;
				break;
			case 305:
				type |= 1;
				break;
			default:
				break;
		}
		tok_stack_top--;
		final Ast object = parse_stack[parse_stack_top--];
		parse_length_stack_top--; // name
		if(sourceEnd == 0) {
			sourceEnd = object.sourceEnd;
		}
		pushAst(new DropStatement(type, object), source_stack[2 * tok_stack_top--], sourceEnd);
	}

	//	TERMs
	protected void consume_general_set_fct() {
		// Builds a Function named by its keyword token's text with an optional argument list; for
		// token 20 with an extension pattern set, the following tokens are checked and a mismatch
		// reports an error and pushes nothing.
		Ast arguments[] = (Ast[]) null;
		int sourceEnd = 0;
		int tok = tok_stack[tok_stack_top];
		if(tok == 9) {
			arguments = consumeList();
			sourceEnd = source_stack[2 * tok_stack_top + 1];
			tok_stack_top -= 2;
		}
		if(tok == 20 && currentExtArg != null) {
			if(!this.matchArgument(this.currentExtArg, scanner.peek(0), null)) {
				this.handleError(20);
				System.err.println("ext function error");
				return;
			}
			curtok = scanner.peek(0);
		}
		int sourceStart = source_stack[2 * tok_stack_top];
		final String name = this.scanner.getTokenSource(sourceStart, source_stack[2 * tok_stack_top + 1]);
		if(sourceEnd == 0) {
			sourceEnd = source_stack[2 * tok_stack_top + 1];
		}
		tok_stack_top--;
		pushAst(new Function(name, arguments), sourceStart, sourceEnd);
	}

	protected void consume_in_predicate_value() {

		// Ends at the top token; pops the list and that token, one more when a 215 lies below,
		// then starts at the next token and pops it.
		int sourceEnd = source_stack[2 * tok_stack_top + 1];
		final Ast list[] = consumeList();
		tok_stack_top--;
		if(tok_stack[tok_stack_top - 1] == 215) tok_stack_top--;
		pushAst(new ExpressionList(list), source_stack[2 * tok_stack_top--], sourceEnd);
	}

	/**
	 * Example: parts 3 with nodes c, s and t on top gives catalog c, schema s and table t,
	 * starting at c and popping two dot tokens.
	 */
	protected void consume_qualified_name(int parts) {
		final Ast table = parse_stack[parse_stack_top--];
		parse_length_stack_top--; // name
		int sourceStart = table.sourceStart;
		Ast schema = parts > 1 ? parse_stack[parse_stack_top--] : null;
		if(schema != null) {
			parse_length_stack_top--; // name
			tok_stack_top--; //dot
			sourceStart = schema.sourceStart;
		}
		Ast catalog = parts > 2 ? parse_stack[parse_stack_top--] : null;
		if(catalog != null) {
			parse_length_stack_top--; // name
			tok_stack_top--; // dot
			sourceStart = catalog.sourceStart;
		}
		pushAst(new QualifiedName(catalog, schema, table), sourceStart, table.sourceEnd);
	}

	/**
	 * A pair of top tokens gives 64, 128 or 256, or a single 134 gives 512; when token 63 lies
	 * below the next token, 55 adds 16, else 32, and both are popped. Example: 383 over 254, then
	 * 55 over 63 give 80.
	 */
	protected int consume_update_or_delete_rule() {
		int type = 0;
		int token0 = tok_stack[tok_stack_top];
		int token1 = tok_stack[tok_stack_top - 1];
		if(token0 == 383 && token1 == 254) {
			type = 64;
			tok_stack_top -= 2;
		} else if(token0 == 34 && token1 == 156) {
			type = 128;
			tok_stack_top -= 2;
		} else if(token0 == 12 && token1 == 156) {
			type = 256;
			tok_stack_top -= 2;
		} else if(token0 == 134) {
			type = 512;
			tok_stack_top -= 1;
		}
		if(type != 0 && tok_stack[tok_stack_top - 1] == 63) {
			type |= tok_stack[tok_stack_top--] == 55 ? 16 : 32;
			tok_stack_top--;
		}
		return type;
	}

	/**
	 * Matches the top tokens against constraint forms and returns 0x100, 0x400, 0x200 or 0x800,
	 * plus 0x10000000 when a column or value list follows; matched tokens are popped.
	 */
	protected int consume_constraint_type() {
		int type = 0;
		final int token0 = tok_stack[tok_stack_top];
		final int token1 = tok_stack[tok_stack_top - 1];
		// token2 and token3 read as 0 on short stacks.
		final int token2 = tok_stack_top > 2 ? tok_stack[tok_stack_top - 2] : 0;
		final int token3 = tok_stack_top > 3 ? tok_stack[tok_stack_top - 3] : 0;
		// True when token 9 is on top with 2 below it, or with 196 and then 2 below.
		boolean cListOrValue = (token0 == 9 && (token1 == 2 || (token1 == 196 && token2 == 2)));
		if(token0 == 12 && token1 == 8) {
			type |= 0x100;
			tok_stack_top -= 2;
		} else if((cListOrValue && token2 == 292 && token3 == 125) || (token0 == 292 && token1 == 125)) {
			type |= 0x400;
			tok_stack_top -= 2;
			if(cListOrValue) {
				tok_stack_top -= 2;
				type |= 0x10000000;
			}
		} else if((cListOrValue && (token2 == 41 || token3 == 41)) || token0 == 41) {
			type |= 0x200;
			tok_stack_top--;
			if(cListOrValue) {
				if(token1 == 196) {
					// With 196 present, a Reference "value" is pushed at that token's range.
					pushAst(new Reference("value"), source_stack[2 * tok_stack_top], source_stack[2 * tok_stack_top + 1]);
					tok_stack_top--;
				}
				tok_stack_top -= 2;
				type |= 0x10000000;
			}
		} else if(cListOrValue && token2 == 292 && token3 == 216) {
			type |= 0x800;
			tok_stack_top -= 4;
		}
		return type;
	}

	/**
	 * A check-time pair may come before or after token 51, which adds 8 when token 8 lies below it
	 * and 4 otherwise.
	 */
	protected int consume_constraint_attributes() {
		int attributes = consume_constraint_check_time();
		if(tok_stack[tok_stack_top] == 51) {
			if(tok_stack[tok_stack_top - 1] == 8) {
				attributes |= 8;
				tok_stack_top -= 2;
			} else {
				attributes |= 4;
				tok_stack_top--;
			}
		}
		attributes = consume_constraint_check_time() | attributes;
		return attributes;
	}

	protected int consume_constraint_check_time() {
		final int token1 = tok_stack[tok_stack_top];
		final int token2 = tok_stack[tok_stack_top - 1];
		int checktime = 0;
		// Token 66 below the top marks a check-time pair: 399 on top gives 2, anything else 8.
		if(token2 == 66) {
			checktime = token1 == 399 ? 2 : 8;
			tok_stack_top -= 2;
		}
		return checktime;
	}

	/**
	 * Hook called by getNextToken for each skipped token 9000; it does nothing here.
	 */
	protected void consume_comment() {}

	// TABLES
	/*------------------------------------------------------------------------------------*/

	public static final void initTables() throws IOException {
		// Loads parser1.rsc to parser6.rsc in a fixed order: lhs, check table, asb, asr,
		// symbol_index and rhs.
		int i = 0;
		lhs = readTable("parser" + (++i) + ".rsc");
		char check_table_chars[] = readTable("parser" + (++i) + ".rsc");
		check_table = new short[check_table_chars.length];
		for(int c = check_table_chars.length; c-- > 0;) {
			// Example: a stored 32768 becomes 0 and 32767 becomes -1.
			check_table[c] = (short) (check_table_chars[c] - 32768);
		}
		asb = readTable("parser" + (++i) + ".rsc");
		asr = readTable("parser" + (++i) + ".rsc");
		symbol_index = readTable("parser" + (++i) + ".rsc");
		rhs = readTable("parser" + (++i) + ".rsc");
		terminal_index = symbol_index;
		action = lhs;
	}

	protected static char[] readTable(final String filename) throws IOException {
		// tables are stored as big-endian 16-bit values
		Class c = parserClass;
		// Caches the Class used to find resources on the first call.
		if(c == null) {
			try {
				c = Class.forName("dbedit.internal.parser.Parser");
			}catch(ClassNotFoundException e) {
				NoClassDefFoundError ncdfe = new NoClassDefFoundError(e.getMessage());
				throw ncdfe;
			}
			parserClass = c;
		}
		InputStream stream = c.getResourceAsStream(filename);
		if(stream == null) {
			throw new IOException("File not found: " + filename);
		}
		byte bytes[] = (byte[]) null;
		try {
			stream = new BufferedInputStream(stream);
			bytes = getInputStreamAsByteArray(stream, -1);
		}finally {
			try {
				stream.close();
			}catch(IOException e) {
				;
			}
		}
		int len = bytes.length;
		// Each value takes two bytes, so an odd length is rejected.
		if(len % 2 != 0) {
			throw new IOException("Illgal structure: " + filename);
		}
		final char buffer[] = new char[len / 2];
		int i = 0;
		int charIndex = 0;
		do {
			// Example: bytes 0x01 then 0x02 give the char 0x0102.
			buffer[charIndex++] = (char) (((bytes[i++] & 0xFF) << 8) + (bytes[i++] & 0xFF));
		}while(i != len);
		return buffer;
	}

	/**
	 * Returns the contents of the given input stream as a byte array.
	 * Does not close the stream.
	 * @param stream the given input stream
	 * @param length if known, the length of the contents expected, otherwise -1
	 */
	public static byte[] getInputStreamAsByteArray(InputStream stream, int length) throws IOException {
		// With length -1 it reads to end of stream in chunks of at least 8192 bytes, growing the
		// array, then trims it to the bytes read; with a known length it stops at that length or
		// at end of stream.
		byte contents[];
		if(length == -1) {
			contents = new byte[0];
			int contentsLength = 0;
			int amountRead = -1;
			do {
				int amountRequested = Math.max(stream.available(), 8192); // read at least 8K

				// resize contents if needed
				if(contentsLength + amountRequested > contents.length) {
					System.arraycopy(contents, 0, contents = new byte[contentsLength + amountRequested], 0, contentsLength);
				}

				// read as many bytes as possible
				amountRead = stream.read(contents, contentsLength, amountRequested);

				if(amountRead > 0) {
					// remember length of contents
					contentsLength += amountRead;
				}
			}while(amountRead != -1);

			// resize contents if necessary
			if(contentsLength < contents.length) {
				System.arraycopy(contents, 0, contents = new byte[contentsLength], 0, contentsLength);
			}
		}else {
			contents = new byte[length];
			int len = 0;
			int readSize = 0;
			// On an early end of stream the array keeps its full length with zeros at the end.
			while((readSize != -1) && (len != length)) {
				len += readSize;
				readSize = stream.read(contents, len, length - len);
			}
		}
		return contents;
	}


	/**
	 * Names the highest set bit of scope. Example: 32 shifts six times, giving n 5 and
	 * SCOPE_STRING[5]; 0, negative values or bits past the array give "undefined".
	 */
	protected String getScopeString(int scope) {
		int n = -1;
		while(scope > 0) {
			scope >>>= 1;
			n++;
		}
		return n >= 0 && n < SCOPE_STRING.length ? SCOPE_STRING[n] : "undefined";
	}

	/**
	 * Debug dump of the parse, token and length stacks with up to four slots past each top, arrows
	 * marking tops and the start of the top group, then the source texts, scanner, expected tokens
	 * of the current state and scope.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer("PARSE_STACK:");
		if(parse_stack_top == -1) {
			sb.append("--->");
			sb.append("<---");
		}
		boolean reset = parse_length_stack_top < 0;
		for(int i = 0, n = parse_stack_top + 5; i < parse_stack.length && i < n; i++) {
			if(i > 0) sb.append("|");
			// The opening arrow marks the first node of the top group, or the top node when no
			// group is open.
			if(reset && i == parse_stack_top || !reset && i == parse_stack_top - parse_length_stack[parse_length_stack_top] + 1) {
				sb.append("--->");
			}
			sb.append(parse_stack[i]);
			if(i == parse_stack_top) {
				sb.append("<---");
			}
		}
		sb.append("\nTOKEN_STACK:");
		if(tok_stack_top == -1) {
			sb.append("--->");
			sb.append("<---");
		}
		for(int i = 0, n = tok_stack_top + 5; i < tok_stack.length && i < n; i++) {
			if(i > 0) sb.append(", ");
			if(i == tok_stack_top) sb.append("--->");
			sb.append(Scanner.getName(tok_stack[i]));
			if(i == tok_stack_top) {
				sb.append("<---");
			}
		}
		sb.append("\nPARSE_LENGTH_STACK:");
		if(reset) {
			sb.append("--->");
			sb.append("<---");
		}
		for(int i = 0, n = parse_length_stack_top + 5; i < parse_length_stack.length && i < n; i++) {
			if(i > 0) sb.append(", ");
			if(i == parse_length_stack_top) sb.append("--->");
			sb.append(parse_length_stack[i]);
			if(i == parse_length_stack_top) {
				sb.append("<---");
			}
		}
		sb.append("\nSOURCE_STACK:");
		if(tok_stack_top == -1) {
			sb.append("--->");
			sb.append("<---");
		}
		for(int i = 0, n = 2 * tok_stack_top; i < source_stack.length && i <= n; i += 2) {
			if(i > 0) sb.append(", ");
			if(i == n) sb.append("--->");
			sb.append(this.scanner.getTokenSource(source_stack[i], source_stack[i + 1]));
			if(i == n) {
				sb.append("<---");
			}
		}
		sb.append("\nSCAN_POS:");
		sb.append(scanner);
		if(state_stack_top >= 0) {
			sb.append("\nEXPECTINGS:");
			int start, end;
			for(start = asi(stack[state_stack_top]), end = start; asr[end] != 0; end++)
				;
			int length = end - start;
			char indexes[];
			if(length != 0) {
				indexes = new char[length];
				System.arraycopy(asr, start, indexes, 0, length);
				for(int i = 0; i < length; i++) {
					if(i > 0) sb.append(", ");
					sb.append(TokenSources.name[terminal_index[indexes[i]]]);
				}
			}
		}
		sb.append("\nSCOPE:");
		sb.append(getScopeString(scope));
		return sb.toString();
	}
}
