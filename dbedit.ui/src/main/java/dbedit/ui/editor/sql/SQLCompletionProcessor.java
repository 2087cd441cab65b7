/*
 * Computes SQL content-assist proposals for an Eclipse text viewer. computeCompletionProposals
 * joins an optional document-scope prefix with the document text and finds the partial word and
 * the statement around the cursor. It then asks a parser which tokens it expects at the word
 * start. getAllProposals runs doGetAllProposals, inside the context's runnable context when one is
 * set. doGetAllProposals turns keyword tokens into keyword proposals and uses the parser's scope
 * to fetch database elements for the "identifier" token. Per-call state (fText, fDocumentOffset,
 * fScopeOffset, fQuote, fErrorMessage) is shared between these steps and is reset or recomputed on
 * every call; fErrorMessage is finally shown on the status line.
 */
package dbedit.ui.editor.sql;

import dbedit.core.DataException;
import dbedit.core.DbEditCore;
import dbedit.core.ICatalog;
import dbedit.core.IColumn;
import dbedit.core.IContainer;
import dbedit.core.IDatabase;
import dbedit.core.IDbElement;
import dbedit.core.IIndex;
import dbedit.core.IKeyRef;
import dbedit.core.ISchema;
import dbedit.core.ITable;
import dbedit.internal.core.CoreUtilities;
import dbedit.internal.core.ErrorHandler;
import dbedit.parser.IProblemRequestor;
import dbedit.parser.ISQLParser;
import dbedit.parser.ast.AstVisitor;
import dbedit.parser.ast.IAst;
import dbedit.parser.ast.IColumnDefinition;
import dbedit.parser.ast.IExpressionList;
import dbedit.parser.ast.IQualifiedName;
import dbedit.parser.ast.IReference;
import dbedit.parser.ast.ITableReference;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.DbElementLabelProvider;
import dbedit.ui.IActiveDatabaseProvider;
import dbedit.ui.Images;
import dbedit.ui.internal.Utilities;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.internal.EditorSite;

/**
 * Content-assist processor for SQL; keep one instance per viewer, because each call to
 * computeCompletionProposals overwrites the instance fields that the helper methods read.
 */
public class SQLCompletionProcessor implements IContentAssistProcessor {

	/**
	 * Tokens the parser expects for empty input, that is, the words that can start a statement.
	 * They serve as the fallback when the parser expects nothing, and templates are added only
	 * when the expectings equal this array. The field is static, so each new processor overwrites
	 * it.
	 */
	private static String[] fInitialCommands;

	protected static final int CONTEXT_TABLES = 1;
	protected static final int CONTEXT_VIEWS = 4;
	protected static final int CONTEXT_CONSTRAINTS = 5;

	/**
	 * Orders proposals alphabetically by display string, ignoring case; elements that are not
	 * ICompletionProposal cause a ClassCastException.
	 */
	private class CompletionComparator implements Comparator {

		public int compare(Object o1, Object o2) {
			return ((ICompletionProposal) o1).getDisplayString().compareToIgnoreCase(
					((ICompletionProposal) o2).getDisplayString());
		}
	}

	/**
	 * Walks an AST and records every qualified name in visit order. The list is never cleared, so
	 * callers create a fresh collector for each collect call.
	 */
	private static class QualifiedNameCollector extends AstVisitor {

		List names;
		final SQLCompletionProcessor processor;

		QualifiedNameCollector(SQLCompletionProcessor processor) {
			this.processor = processor;
			names = new ArrayList();
		}

		@Override
		public boolean visit(IQualifiedName name) {
			names.add(name);
			return super.visit(name);
		}

		/**
		 * A null AST yields an empty array instead of failing.
		 */
		public IQualifiedName[] collect(IAst ast) {
			if (ast != null)
				ast.accept(this);
			return (IQualifiedName[]) names.toArray(new IQualifiedName[names.size()]);
		}
	}

	/**
	 * Gathers table references from an AST: those whose table is a plain qualified name, plus any
	 * reference that carries a correlation (alias).
	 */
	private static class TableRefCollector extends AstVisitor {

		List references;
		private boolean onlyWithCorrelation;
		final SQLCompletionProcessor processor;

		TableRefCollector(SQLCompletionProcessor processor) {
			this.processor = processor;
			references = new ArrayList();
		}

		@Override
		public boolean visit(ITableReference reference) {
			// && binds tighter than ||, so this reads (qualified name and not onlyWithCorrelation)
			// or has an alias; with onlyWithCorrelation true, only aliased references are kept.
			if (reference.getTable() instanceof IQualifiedName && !onlyWithCorrelation
					|| reference.getCorrelation() != null) {
				references.add(reference);
			}
			return super.visit(reference);
		}

		/**
		 * The flag is stored before the walk because visit reads it; every caller in this class
		 * passes false.
		 */
		public ITableReference[] collect(IAst ast, boolean onlyWithCorrelation) {
			this.onlyWithCorrelation = onlyWithCorrelation;
			if (ast != null)
				ast.accept(this);
			return (ITableReference[]) references.toArray(new ITableReference[references.size()]);
		}
	}

	/**
	 * Collects the names of the columns declared in column definitions, skipping definitions that
	 * have no column.
	 */
	private static class DefinedColumnsCollector extends AstVisitor {

		List names;
		final SQLCompletionProcessor processor;

		DefinedColumnsCollector(SQLCompletionProcessor processor) {
			this.processor = processor;
			names = new ArrayList();
		}

		@Override
		public boolean visit(IColumnDefinition definition) {
			if (definition.getColumn() != null)
				names.add(definition.getColumn().toString());
			return super.visit(definition);
		}

		public String[] collect(IAst ast) {
			if (ast != null)
				ast.accept(this);
			return (String[]) names.toArray(new String[names.size()]);
		}
	}

	/**
	 * Shared label provider; used only for element images in getDbElementProposals.
	 */
	private final static ILabelProvider fLabelProvider = new DbElementLabelProvider();

	/**
	 * Scope prefix followed by the full document text; every offset field except fScopeOffset
	 * indexes into this string.
	 */
	private String fText;
	/**
	 * Cursor position inside fText, i.e. the document offset plus fScopeOffset.
	 */
	private int fDocumentOffset;
	/**
	 * Length of the scope prefix; subtract it from an fText offset to get a document offset.
	 */
	private int fScopeOffset;
	private ParseContext fContext;
	/**
	 * Message shown on the status line after proposals are built; null clears it.
	 */
	private String fErrorMessage;
	/**
	 * Quote character of the active database's identifiers, or '\0' when its names carry no
	 * quotes.
	 */
	private char fQuote;
	/**
	 * Stays 0 until setQuoteIdentifiers is called; 0 matches none of the three modes, so proposals
	 * then keep their quotes.
	 */
	private int fQuoteIdentifiers;
	/**
	 * Reread from the preference "assist_show_all_catalogs" on each completion request.
	 */
	private boolean fShowAllCatalogs;

	public static final int QUOTE_IDENTIFIERS_ADAPTIVE = 1;
	public static final int QUOTE_IDENTIFIERS_ALWAYS = 2;
	public static final int QUOTE_IDENTIFIERS_NEVER = 3;

	private static final SQLKeywordDescriptions DESCRIPTIONS = new SQLKeywordDescriptions();

	/**
	 * The context is required; building the initial command list here runs one parse of the empty
	 * string.
	 */
	public SQLCompletionProcessor(ParseContext context) {
		Assert.isNotNull(context);
		fContext = context;
		createInitialCommands();
	}

	/**
	 * Entry point from the content assistant; it fixes the word and statement bounds and then
	 * hands off to getAllProposals.
	 */
	public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int documentOffset) {
		fErrorMessage = null;
		// The scope prefix is prepended so that the parser sees its text before the document; all
		// later offsets are shifted by its length.
		if (fContext.getDocumentScope() != null) {
			fText = (new StringBuffer(String.valueOf(fContext.getDocumentScope()))).append(viewer.getDocument().get())
					.toString();
			fScopeOffset = fContext.getDocumentScope().length();
		} else {
			fText = viewer.getDocument().get();
			fScopeOffset = 0;
		}
		fShowAllCatalogs = DbEditPlugin.getDefault().getPreferenceStore().getBoolean("assist_show_all_catalogs");
		// Example: with a 10-character scope and the cursor at document offset 5, fDocumentOffset
		// is 15.
		fDocumentOffset = documentOffset + fScopeOffset;
		// The line is looked up with a document offset, so the scope shift is removed first.
		int line = getCurrentLine(viewer);
		int begin = getLineStartOffset(viewer, line);
		// The code treats wordOffset + 1 as the first character of the partial word before the
		// cursor; wordOffset itself is the position just in front of it.
		int wordOffset = SQLCompletionProposal.getWordOffset(fText, fDocumentOffset - 1);
		int wordEnd = SQLCompletionProposal.getWordEnd(fText, fDocumentOffset);
		// A negative word end means no word follows the cursor, so the replaced region ends at the
		// cursor.
		if (wordEnd < 0)
			wordEnd = fDocumentOffset;
		// Text from the line start to the cursor; it is used only to test whether the user just
		// typed a dot.
		String completeSQL = fText.substring(begin, fDocumentOffset);
		ErrorHandler.debug((new StringBuffer("wordoffset:")).append(wordOffset + 1).append(" wordEnd:").append(
				wordEnd).append(" word:'").append(fText.substring(wordOffset + 1, wordEnd)).append("'").toString());
		// If the statement found ends before the cursor, the cursor starts a new statement, so
		// parsing begins at the cursor.
		int expStart = Utilities.findStatementStart(fText, fDocumentOffset);
		int expEnd = Utilities.findStatementEnd(fText, expStart);
		if (expEnd < fDocumentOffset)
			expStart = fDocumentOffset;
		// The statement text up to, but excluding, the partial word, so the parser reports what
		// may appear where the word starts; it is empty when the word begins before the statement
		// start.
		String sqlText = expStart <= wordOffset - 1 ? fText.substring(expStart, wordOffset + 1) : "";
		// After a dot the qualifier is kept in the parsed text (e.g. "SELECT o."), so the parser
		// can report a column or member scope.
		if (completeSQL.endsWith("."))
			sqlText = fText.substring(expStart, fDocumentOffset);
		IAst root = null;
		ISQLParser parser = null;
		try {
			// Mode 0 runs a completion parse; any other mode parses an extended argument and
			// reports problems to the context's requestor.
			if (fContext.getMode() == 0) {
				parser = createParser(null, false);
				root = parser.handleCompletion(sqlText);
			} else {
				parser = createParser(fContext.getProblemRequestor(), false);
				root = parser.parseExtArgument(sqlText);
			}
		} catch (Exception e) {
			// Parse failures are only printed; the expectings collected up to the failure are
			// still used.
			e.printStackTrace();
		}
		String[] expectings = parser.getExpectings();
		// No expected tokens means the cursor sits where a statement starts, so the statement
		// keywords are offered.
		if (expectings.length == 0)
			expectings = fInitialCommands;
		return getAllProposals(sqlText, wordOffset, wordEnd, expectings, parser, root, viewer);
	}

	private int getCurrentLine(ITextViewer viewer) {
		try {
			return viewer.getDocument().getLineOfOffset(fDocumentOffset - fScopeOffset);
		} catch (BadLocationException e) {
		}
		return 0;
	}

	/**
	 * Falls back to offset 0 for an invalid line index.
	 */
	private int getLineStartOffset(ITextViewer viewer, int lineIndex) {
		try {
			return viewer.getDocument().getLineOffset(lineIndex);
		} catch (BadLocationException e) {
		}
		return 0;
	}

	/**
	 * Runs doGetAllProposals, with progress and cancellation when the context supplies a runnable
	 * context, then shows any error message.
	 */
	private ICompletionProposal[] getAllProposals(final String sqlText, final int wordOffset, final int wordEnd,
			final String expectings[], final ISQLParser parser, final IAst root, final ITextViewer viewer) {
		// A one-element array lets the anonymous runnable hand its result back, since it cannot
		// assign a local variable.
		final ICompletionProposal[][] proposals = new ICompletionProposal[1][];
		if (fContext.getRunnableContext() != null) {
			try {
				// fork=true runs the work on a separate thread; that is why getImage and
				// getSelectedDatabase switch to the UI thread through the Display.
				fContext.getRunnableContext().run(true, true, new IRunnableWithProgress() {

					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						monitor.beginTask("Getting context info...", -1);
						try {
							proposals[0] = doGetAllProposals(sqlText, wordOffset, wordEnd, expectings, parser, root,
									viewer, monitor);
						} finally {
							monitor.done();
						}
					}
				});
			} catch (Exception e) {
				// Any failure, including cancellation, is logged and yields no proposals; the
				// status line is not updated on this path.
				DbEditPlugin.logError("Unexpected Error", e);
				return new ICompletionProposal[0];
			}
		} else {
			proposals[0] = doGetAllProposals(sqlText, wordOffset, wordEnd, expectings, parser, root, viewer, null);
		}
		// 3 selects the error style in setStatusMessage; a null message clears the error.
		setStatusMessage(fErrorMessage, 3);
		return proposals[0];
	}

	/**
	 * Builds the final list: high-relevance proposals first, then database-element proposals, then
	 * keywords sorted by name, then templates when the statement is just starting.
	 */
	private ICompletionProposal[] doGetAllProposals(String sqlText, int wordOffset, int wordEnd,
			String[] expectings, ISQLParser parser, IAst root, ITextViewer viewer, IProgressMonitor monitor) {

		// The typed part from the word start to the cursor, which may include qualifiers such as
		// "sch.ta".
		String word = this.fText.substring(wordOffset + 1, fDocumentOffset);
		List proposals = new ArrayList();
		List dbElementProposals = null;
		// The scope reported by the parser for the last parse selects which database elements the
		// "identifier" token stands for.
		int scope = parser.getScope();
		List highRele = new ArrayList();
		// breakOnError=true; one lookahead parser is reused for every keyword to check whether the
		// keyword must be followed by "(".
		ISQLParser lookaheadParser = createParser(null, true);

		for (int i = 0; i < expectings.length; i++) {
			String replacement = expectings[i];
			// Literal placeholders and "." give no proposal.
			if (isLiteral(replacement))
				continue;
			if (isIdentifier(replacement)) {
				IDatabase database = getSelectedDatabase();
				// The quote character is recomputed per request because the active database can
				// change.
				fQuote = getIdentifierQuote(database);
				if (database != null) {
					int type;
					// Each branch replaces dbElementProposals, so if "identifier" were expected
					// more than once only the last result would remain.
					switch (scope) {
					case 2:
					case 8:
					case 512:
						type = 0;
						String container = null;
						// Trace: scope 2 gives type 271, scope 8 gives 258 and scope 512 gives
						// 1024; getElements masks with 0xfff0, so 271 and 258 both select tables
						// (256) and 1024 selects indices.
						type = scope != 2 ? ((scope != 8) ? ((scope != 512) ? type : 1024) : 258) : 271;
						// Without a dot the user may be typing a container or an element of the
						// default schema.
						int index = word.indexOf(".");
						if (index == -1) {
							IDbElement[] containers = null;
							// Catalogs are listed only when the preference asks for all catalogs
							// and the database supports them.
							if (fShowAllCatalogs && database.supportsCatalogs()) {
								containers = getCatalogs(database);
							}
							// With no catalogs, schemas of the current catalog are proposed, and
							// the default schema's tables (type-filtered) go to the high-relevance
							// group.
							if (containers == null || containers.length == 0) {
								containers = getSchemas(database.getCatalogName(), database, false);
								ITable[] tables = getTables(database.getConfiguration().getDefaultSchema(), database,
										monitor, true);
								highRele.addAll(Arrays.asList(getDbElementProposals(filter(tables, type), word,
										wordOffset, wordEnd, false, monitor)));
							}

							// A database without schemas lists its elements directly instead.
							if (containers != null && containers.length == 0) {
								IDbElement[] elements = getElements(null, database, type, monitor, false);
								dbElementProposals = Arrays.asList(getDbElementProposals(elements, word, wordOffset,
										wordEnd, false, monitor));
							} else {
								dbElementProposals = Arrays.asList(getDbElementProposals(containers, word, wordOffset,
										wordEnd, false, monitor));
							}
						} else {
							// Example: word "sales.ord" gives word1 "sales" and container "sales"
							// once quotes are removed.
							String word1 = word.substring(0, index);
							container = Utilities.removeQuotes(word1, fQuote);
							IDbElement[] containers = null;
							// If the prefix exactly matches a catalog name, that catalog's schemas
							// are proposed; a container that already contains a dot is never
							// tested as a catalog.
							if (container.indexOf('.') == -1 && fShowAllCatalogs && database.supportsCatalogs()) {
								IDbElement[] catalogs = getCatalogs(database);
								for (int k = 0; k < catalogs.length; k++)
									if (container.equals(catalogs[k].getName()))
										containers = getSchemas(container, database, false);
							}
							// wordOffset skips "catalog." so that only the part after the dot is
							// replaced; for "sales." it moves forward by 6.
							if (containers != null && containers.length > 0) {
								wordOffset += word1.length() + 1;
								dbElementProposals = Arrays.asList(getDbElementProposals(containers, word, wordOffset,
										wordEnd, false, monitor));
							} else {
								// Otherwise the prefix is taken as a schema and its elements are
								// looked up ignoring case.
								IDbElement[] elements = getElements(container, database, type, monitor, true);
								dbElementProposals = Arrays.asList(getDbElementProposals(elements, word, wordOffset,
										wordEnd, false, monitor));
							}
						}
						break;

					// Proposes the last qualified name in the statement, lower-cased and without
					// qualifiers; "Sch.Orders" becomes "orders". Because the name itself is used
					// as the filter word, it always passes the prefix test.
					case 1:
						QualifiedNameCollector collector = new QualifiedNameCollector(this);
						IQualifiedName names[] = collector.collect(root);
						if (names.length > 0) {
							replacement = names[names.length - 1].toString().toLowerCase();
							replacement = replacement.substring(replacement.lastIndexOf('.') + 1);
							dbElementProposals = Arrays
									.asList(getLocalIdentifierProposals(new String[] { replacement }, replacement,
											wordOffset, wordEnd, getImage(viewer.getTextWidget().getDisplay(),
													"icons/full/clcl16/local_id.gif")));
						}
						break;

					// Proposes columns declared earlier in the same statement.
					case 64:
						String definedColumns[] = (new DefinedColumnsCollector(this)).collect(root);
						dbElementProposals = new ArrayList(Arrays.asList(getLocalIdentifierProposals(definedColumns,
								word, wordOffset, wordEnd, getImage(viewer.getTextWidget().getDisplay(),
										"icons/full/clcl16/local_id.gif"))));
						break;

					case 32:
						dbElementProposals = handleLocalColumnScope(sqlText, wordOffset, wordEnd, root, word,
								highRele, viewer, database, monitor);
						break;

					case 16:
						dbElementProposals = handleSchemaScope(wordOffset, wordEnd, word, database, monitor);
						break;

					// This scope adds its proposals to the high-relevance group only and leaves
					// dbElementProposals unchanged.
					case 128:
						handleColumnForwardScope(parser, wordOffset, wordEnd, word, highRele, viewer, database,
								monitor);
						break;

					// Proposes the primary and foreign key constraints of the tables named in the
					// statement.
					case 256:
						names = (new QualifiedNameCollector(this)).collect(root);
						ICompletionProposal[] props = getDbElementProposals(
								getContextConstraints(database, names, monitor), word, wordOffset,
								wordEnd, false, monitor);
						dbElementProposals = Arrays.asList(props);
						break;

					default:
						break;
					}
				}
				// The "identifier" token itself never becomes a keyword proposal.
				continue;
			} else if (!SQLCompletionProposal.startsWithIgnoreCase(replacement, word) && !word.endsWith(".")) {
				continue;
			}
			// Text to the right of the cursor up to the first whitespace; its length pushes the
			// cursor of a "()" proposal past that text.
			String existingWord = fText.substring(fDocumentOffset);
			for (int j = 0; j < existingWord.length(); j++) {
				char c = existingWord.charAt(j);
				if (SQLCompletionProposal.isWhiteSpace(c)) {
					existingWord = existingWord.substring(0, j);
					break;
				}
			}

			String displayString = replacement;
			try {
				// Parses the statement with the keyword appended; if the only thing expected next
				// is "(", the keyword acts like a function.
				lookaheadParser.parseSingleStatement((new StringBuffer(String.valueOf(sqlText))).append(replacement)
						.toString());
			} catch (Exception e) {
				ErrorHandler.debug((new StringBuffer("Exception beim lookahead parsen:")).append(e).toString());
			}
			// Example: "count" becomes "count()", length 7; with nothing right of the cursor,
			// cursorPos is 6, between the parentheses.
			int cursorPos = replacement.length();
			String[] exp = lookaheadParser.getExpectings();
			if (exp.length == 1 && "(".equals(exp[0])) {
				replacement = (new StringBuffer(String.valueOf(replacement))).append("()").toString();
				cursorPos = replacement.length() + existingWord.length() - 1;
			}
			String additional = null;
			// The description is looked up with the final replacement, which may already end in
			// "()"; the extra info shows the capitalised keyword in bold above it.
			String addDesc = DESCRIPTIONS.getShortDescription(replacement);
			if (addDesc != null && replacement.length() > 0) {
				additional = (new StringBuffer("<b>")).append(Character.toUpperCase(replacement.charAt(0))).append(
						replacement.substring(1)).append("</b><br>").append(addDesc).toString();
			}
			ICompletionProposal proposal;
			// The replacement offset is converted back to document coordinates and points at the
			// first character of the word.
			proposal = new SQLCompletionProposal(replacement, wordOffset - fScopeOffset + 1, wordEnd
					- (wordOffset + 1) + fScopeOffset, cursorPos, getImage(viewer.getTextWidget().getDisplay(),
					"icons/full/clcl16/keyword.gif"), displayString, null, additional);
			// A comma always goes to the high-relevance group; "*" goes there only when "/" is not
			// also expected, otherwise it is sorted with the other keywords.
			if (",".equals(replacement))
				highRele.add(proposal);
			else if ("*".equals(replacement)) {
				boolean high = true;
				for (int j = 0; j < expectings.length; j++) {
					if ("/".equals(expectings[j])) {
						high = false;
						break;
					}
				}

				if (high)
					highRele.add(proposal);
				else
					proposals.add(proposal);
			} else {
				proposals.add(proposal);
			}
		}

		// Only keywords are sorted here; each element group was already sorted when it was built.
		Collections.sort(proposals, new CompletionComparator());
		// Inserting at index 0 places the element proposals before the keywords.
		if (dbElementProposals != null)
			proposals.addAll(0, dbElementProposals);
		// Inserted last, so the high-relevance group ends up at the very front.
		proposals.addAll(0, highRele);
		// Templates are appended only when the expectings equal the statement-start list.
		if (Arrays.equals(expectings, fInitialCommands))
			addTemplates(wordOffset, word, proposals, viewer);
		// Scope 0 and 1 messages overwrite any earlier message; the default case keeps an earlier
		// message, such as a missing database.
		switch (scope) {
		case 0:
			if (proposals.isEmpty())
				fErrorMessage = "Numeric Value expected.";
			break;

		case 1:
			if (proposals.isEmpty())
				fErrorMessage = "Identifier expected.";
			else
				fErrorMessage = null;
			break;

		default:
			if (proposals.isEmpty() && fErrorMessage == null)
				fErrorMessage = "No Completions available.";
			break;

		}
		return (ICompletionProposal[]) proposals.toArray(new ICompletionProposal[proposals.size()]);
	}

	/**
	 * Proposes the schemas of the database's current catalog.
	 */
	private List handleSchemaScope(int wordOffset, int wordEnd, String word, IDatabase database,
			IProgressMonitor monitor) {
		return Arrays.asList(getDbElementProposals(getSchemas(database.getCatalogName(), database, false),
				word, wordOffset, wordEnd, false, monitor));
	}

	/**
	 * Column completion inside a statement; an "alias." prefix is resolved to its table before the
	 * columns are fetched.
	 */
	private List handleLocalColumnScope(String sqlText, int wordOffset, int wordEnd, IAst root, String word,
			List highRele, ITextViewer viewer, IDatabase database, IProgressMonitor monitor) {
		ITableReference references[] = (new TableRefCollector(this)).collect(root, false);
		String parent = null;
		// Example: with "FROM orders o" and word "o.", parent becomes "orders" and wordOffset
		// moves forward by 2; if no alias matches, the typed qualifier is treated as the table
		// name.
		if (word.endsWith(".")) {
			parent = Utilities.removeQuotes(word.substring(0, word.length() - 1), fQuote);
			for (int j = 0; j < references.length; j++) {
				ITableReference reference = references[j];
				if (reference.getCorrelation() != null
						&& parent.equalsIgnoreCase(reference.getCorrelation().toString())) {
					String table = Utilities.removeQuotes(reference.getTable().toString(), fQuote);
					wordOffset += parent.length() + 1;
					parent = table;
					break;
				}
			}

		} else {
			// Without a qualifier, the aliases in scope are also offered, with high relevance.
			highRele.addAll(getCorrelationProposals(word, wordOffset, wordEnd, references, viewer));
			SQLCompletionProposal.getWordEnd(fText, wordEnd + 1);
		}
		// aliasReference is true when a parent is known, so every column of that table is kept
		// whatever the typed word.
		IQualifiedName names[] = (new QualifiedNameCollector(this)).collect(root);
		ICompletionProposal[] props = getDbElementProposals(getContextColumns(database, sqlText,
				getPriorColumns(root), references, names, parent, monitor), word, wordOffset, wordEnd, parent != null,
				monitor);
		return Arrays.asList(props);
	}

	/**
	 * Column completion in a select list before FROM: the rest of the statement is parsed to find
	 * the tables in FROM, and every resulting proposal goes into highRele.
	 */
	private void handleColumnForwardScope(ISQLParser parser, int wordOffset, int wordEnd, String word, List highRele,
			ITextViewer viewer, IDatabase database, IProgressMonitor monitor) {

		// Text from the word start to the statement end, e.g. "o.| FROM orders o".
		String string = this.fText.substring(wordOffset + 1, Utilities.findStatementEnd(fText, wordOffset));
		IAst expression = null;
		try {
			// Skips the select list; the parser's position then marks where the FROM clause
			// begins.
			parser.parseOptionalSelectList(string, true);
			int pos = parser.getCurrentPosition();
			if (pos < string.length())
				string = string.substring(pos);
			expression = parser.parseFromClause(string, false);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// If parsing failed, references stay null and no columns are proposed.
		ITableReference references[] = expression != null ? (new TableRefCollector(this))
				.collect(expression, false) : null;
		String parent = null;
		List columns = new ArrayList();
		// lastIndexOf keeps every qualifier; "s.t.c" gives parent "s.t".
		int index = word.lastIndexOf('.');
		if (index != -1) {
			parent = Utilities.removeQuotes(word.substring(0, index), fQuote);
		} else {
			List correlationProps = getCorrelationProposals(word, wordOffset, wordEnd, references, viewer);
			highRele.addAll(correlationProps);
		}
		// When a parent is set and an alias matches, the parent becomes the aliased table and the
		// loop stops. Without a parent the loop never stops early, so every entry of names is
		// filled before it is used.
		if (references != null && references.length > 0) {
			String names[] = new String[references.length];
			for (int k = 0; k < references.length; k++)
				if (parent != null && references[k].getCorrelation() != null
						&& parent.equalsIgnoreCase(references[k].getCorrelation().toString())) {
					parent = Utilities.removeQuotes(references[k].getTable().toString(), fQuote);
					break;
				}
				else {
					names[k] = Utilities.removeQuotes(references[k].getTable().toString(), fQuote);
				}

			if (parent != null)
				columns.addAll(Arrays.asList(getColumns(new String[] { parent }, database, monitor)));
			else
				columns.addAll(Arrays.asList(getColumns(names, database, monitor)));
		}
		ICompletionProposal[] props = getDbElementProposals(
				(IColumn[]) columns.toArray(new IColumn[columns.size()]), word, wordOffset, wordEnd, false, monitor);
		highRele.addAll(Arrays.asList(props));
	}

	private boolean isIdentifier(String replacement) {
		return "identifier".equals(replacement);
	}

	private boolean isLiteral(String replacement) {
		return "unsigned_num_lit".equals(replacement) || "char_string_lit".equals(replacement)
				|| "hex_string_lit".equals(replacement) || ".".equals(replacement);
	}

	private String[] getPriorColumns(IAst root) {
		List columns = new ArrayList();
		if (root instanceof IExpressionList) {
			IAst expressions[] = ((IExpressionList) root).getExpressions();
			for (int i = 0; i < expressions.length; i++) {
				IAst ast = expressions[i];
				if (ast instanceof IReference)
					columns.add(ast.toString());
			}
		}

		return new String[0];
	}

	/**
	 * Builds proposals for the aliases (correlations) of the given references; null references
	 * yield an empty list.
	 */
	private List getCorrelationProposals(String word, int wordOffset, int wordEnd, ITableReference references[],
			ITextViewer viewer) {
		List list = new ArrayList();
		String correlations[] = references != null ? new String[references.length] : null;
		int j = 0;

		for (int i = 0; references != null && i < references.length; i++)
			if (references[i].getCorrelation() != null)
				correlations[j++] = references[i].getCorrelation().toString();

		// Trims the array to the j references that actually have an alias.
		if (references != null && j < references.length) {
			String tmp[] = new String[j];
			System.arraycopy(correlations, 0, tmp, 0, j);
			correlations = tmp;
		}
		if (correlations != null && correlations.length > 0)
			list.addAll(Arrays.asList(getLocalIdentifierProposals(correlations, word, wordOffset, wordEnd, getImage(
					viewer.getTextWidget().getDisplay(), "icons/full/clcl16/local_alias.gif"))));
		return list;
	}

	/**
	 * Appends enabled templates whose name starts with the typed word, sorted by name; the
	 * replaced region runs from the word start to the cursor.
	 */
	private void addTemplates(int wordOffset, String word, List proposals, ITextViewer viewer) {
		List tempProps = new ArrayList();
		Template templates[] = Template.getInstance().getAllTemplates();
		for (int i = 0; i < templates.length; i++)
			if (SQLCompletionProposal.startsWithIgnoreCase(templates[i].getName(), word) && templates[i].isEnabled())
				tempProps.add(new TemplateProposal(wordOffset - fScopeOffset + 1, fDocumentOffset
						- (wordOffset + 1), getImage(viewer.getTextWidget().getDisplay(),
						"icons/full/clcl16/template.gif"), templates[i], viewer));

		Collections.sort(tempProps, new CompletionComparator());
		proposals.addAll(tempProps);
	}

	/**
	 * Priority: columns of the scope table when one is set, then columns of the named parent, then
	 * columns of the tables found in the statement.
	 */
	private IDbElement[] getContextColumns(IDatabase database, String sqlText, String[] priorColumnNames,
			ITableReference references[], IQualifiedName[] qnames, String parent, IProgressMonitor monitor) {
		if (fContext.getElementScope() instanceof ITable) {
			try {
				return ((ITable) fContext.getElementScope()).getColumns();
			} catch (DataException e) {
				DbEditPlugin.logError("Unable to retrieve columns", e);
				return new IColumn[0];
			}
		} else if (parent != null) {
			return getColumns(new String[] { parent }, database, monitor);
		}
		// Table names come from qualified-name table references; only when there are no references
		// are all qualified names in the statement used.
		List tables = new ArrayList();
		List columns = new ArrayList();
		IDbElement elements[] = null;
		List names = new ArrayList();
		if (references != null && references.length > 0)
			for (int i = 0; i < references.length; i++) {
				IAst ast = references[i].getTable();
				if (ast instanceof IQualifiedName) {
					IQualifiedName name = (IQualifiedName) ast;
					names.add(Utilities.removeQuotes(name.toString(), fQuote));
				}
			}
		else if (qnames != null && qnames.length > 0)
			for (int i = 0; i < qnames.length; i++)
				names.add(Utilities.removeQuotes(qnames[i].toString(), fQuote));

		if (names.size() > 0)
			return getColumns((String[]) names.toArray(new String[names.size()]), database, monitor);
		Arrays.asList(priorColumnNames);
		if (elements != null) {
			for (int i = 0; i < elements.length; i++) {
				IDbElement element = elements[i];
				if (element instanceof ITable) {
					if (SQLCompletionProposal.indexOfWord(sqlText, getCompleteName(element, true), false) != -1
							|| SQLCompletionProposal.indexOfWord(sqlText, getCompleteName(element, false), false) != -1)
						tables.add(element);
				}
			}

		}
		getColumns(new String[] { parent }, database, monitor);
		return (IColumn[]) columns.toArray(new IColumn[columns.size()]);
	}

	/**
	 * Unquotes each qualified name and gathers the key constraints of the tables it names.
	 */
	private IDbElement[] getContextConstraints(IDatabase database, IQualifiedName[] names, IProgressMonitor monitor) {
		String tableNames[] = new String[names.length];
		for (int i = 0; i < names.length; i++)
			tableNames[i] = Utilities.removeQuotes(names[i].toString(), fQuote);

		return getConstraints(tableNames, database, monitor);
	}

	/**
	 * The first character at which the quoted and unquoted complete names differ is taken as the
	 * quote; e.g. "\"db\"" against "db" differs at index 0 and gives '"'.
	 */
	private char getIdentifierQuote(IDbElement element) {
		if (element != null) {
			String withQuotes = element.getCompleteName(true);
			String withoutQuotes = element.getCompleteName(false);
			for (int i = 0; i < withQuotes.length(); i++) {
				char c1 = withQuotes.charAt(i);
				char c2 = withoutQuotes.charAt(i);
				if (c1 != c2)
					return c1;
			}

			return '\0';
		}
		return '\0';
	}

	/**
	 * Returns the database of the active workbench part through its IActiveDatabaseProvider
	 * adapter, and sets an error message when there is none or it is not usable.
	 */
	private IDatabase getSelectedDatabase() {
		IDatabase database = null;
		IWorkbenchPart part = DbEditPlugin.getActivePart();
		if (part != null) {
			IActiveDatabaseProvider provider = part
					.getAdapter(IActiveDatabaseProvider.class);
			if (provider != null)
				database = provider.getActiveDatabase();
		}
		// The beep runs through syncExec because this method may run on the worker thread.
		if (database == null) {
			Display.getDefault().syncExec(new Runnable() {

				public void run() {
					Display.getDefault().beep();
				}
			});
			// A missing database returns null; a disconnected one without offline data is still
			// returned, but with a message set.
			fErrorMessage = "No active database selected.";
		} else if (!database.isConnected() && !database.isOffLineAvailable())
			fErrorMessage = (new StringBuffer("Database ")).append(database.getName()).append(" is not connected.")
					.toString();
		return database;
	}

	/**
	 * Writes to the status line of the active editor or view; when there is no part or no status
	 * line manager, nothing is shown.
	 */
	private void setStatusMessage(String message, int type) {
		IWorkbenchPart part = DbEditPlugin.getActivePart();
		if (part == null)
			return;
		IWorkbenchPartSite site = part.getSite();
		IStatusLineManager manager = null;
		if (site instanceof EditorSite)
			manager = ((EditorSite) site).getActionBars().getStatusLineManager();
		if (site instanceof IViewSite)
			manager = ((IViewSite) site).getActionBars().getStatusLineManager();
		if (manager == null)
			return;
		// Type 3 shows an error message; every other type shows a normal message.
		switch (type) {
		case 3:
			manager.setErrorMessage(message);
			break;

		default:
			manager.setMessage(message);
			break;
		}
	}

	/**
	 * Keeps the names that start with the typed word, ignoring case, and places the cursor at the
	 * end of each inserted name.
	 */
	private ICompletionProposal[] getLocalIdentifierProposals(String elements[], String word, int wordOffset,
			int wordEnd, Image image) {
		List result = new ArrayList();
		for (int i = 0; i < elements.length; i++)
			if (SQLCompletionProposal.startsWithIgnoreCase(elements[i], word)) {
				String replacement = elements[i];
				result.add(new SQLCompletionProposal(replacement, wordOffset - fScopeOffset + 1, wordEnd
						- (wordOffset + 1) + fScopeOffset, replacement.length(), image, replacement, null, null));
			}

		Collections.sort(result, new CompletionComparator());
		return (ICompletionProposal[]) result.toArray(new ICompletionProposal[result.size()]);
	}

	/**
	 * Turns database elements into proposals whose replacement region covers only the last segment
	 * of the typed word.
	 */
	private ICompletionProposal[] getDbElementProposals(IDbElement elements[], String word, int wordOffset,
			int wordEnd, boolean aliasReference, IProgressMonitor monitor) {
		List result = new ArrayList();
		IContainer container = null;
		// True when all elements share one container (compared by identity); it then shortens
		// column labels and replacements, and it stays true for alias references.
		boolean onlyOneContainer = true;
		if (!aliasReference) {
			for (int i = 0; i < elements.length; i++) {
				if (container != null && elements[i].getContainer() != container) {
					onlyOneContainer = false;
					break;
				}
				container = elements[i].getContainer();
			}

		}
		// For "sch.ta" with wordOffset 10, wordOffset becomes 14, so the replacement starts at the
		// "t"; no shift happens when wordOffset sits on a dot.
		int subWordIndex = word.lastIndexOf(".");
		if (this.fText.charAt(wordOffset) != '.') {
			if (word.endsWith("."))
				wordOffset += subWordIndex + 1;
			else if (subWordIndex != -1)
				wordOffset += subWordIndex + 1;
		}
		// Keeps the replacement length from going negative.
		if (wordOffset > wordEnd)
			wordEnd = wordOffset;
		int replacementOffset = wordOffset - fScopeOffset + 1;
		int replacementLength = wordEnd - (wordOffset + 1) + fScopeOffset;
		ErrorHandler.debug((new StringBuffer("Completion on word: ")).append(word).append(", offset:").append(
				replacementOffset).append(", length:").append(replacementLength).toString());
		for (int i = 0; i < elements.length && (monitor == null || !monitor.isCanceled()); i++) {
			boolean replaceParent;
			IDbElement element = elements[i];
			String name = element.getName();
			// Name used for prefix matching: "table.column" for columns, "container.index" for
			// indexes, "catalog.schema" for schemas, otherwise the complete name.
			String completeName = element instanceof IColumn ? (new StringBuffer(String.valueOf(element
					.getContainer().getName()))).append(".").append(element.getCompleteName(true)).toString() : element instanceof IIndex ? (new StringBuffer(String.valueOf(((IIndex) element).getTable().getContainer()
					.getName()))).append(".").append(element.getName()).toString() : element instanceof ISchema ? (new StringBuffer(String.valueOf(((ISchema) element).getCatalogName()))).append(".").append(element.getName()).toString() : getCompleteName(element, true);
			String disptext = getLabel(element, onlyOneContainer);
			String additional = element instanceof ITable ? ((ITable) element).getRemarks() : null;
			if (element instanceof IColumn)
				additional = ((IColumn) element).getRemarks();
			replaceParent = aliasReference;
			// When aliasReference is set, every element passes, since the word after "alias." has
			// already been resolved to a table.
			if (SQLCompletionProposal.startsWithIgnoreCase(name, word, fQuote)
					|| SQLCompletionProposal.startsWithIgnoreCase(completeName, word, fQuote) || replaceParent) {
				String replacement = null;
				// Columns from several tables are inserted with their table name so that they stay
				// unambiguous.
				if (!onlyOneContainer && element instanceof IColumn)
					replacement = (new StringBuffer(String.valueOf(getCompleteName(element.getContainer(), true))))
							.append(".").append(element.getCompleteName(true)).toString();
				else {
					replacement = element.getName();
					int index = replacement.indexOf('.');
					// An unquoted, dotted name loses its first segment unless all catalogs are
					// shown.
					if (replacement.length() > 0 && replacement.charAt(0) != fQuote && index != -1 && !fShowAllCatalogs)
						replacement = replacement.substring(index + 1);
					// The name is wrapped in the database's quote character whenever one exists;
					// the modes below decide whether the quotes are dropped.
					if (fQuote != '\0')
						replacement = (new StringBuffer(String.valueOf(fQuote))).append(replacement).append(fQuote)
								.toString();
				}
				String unquotedReplacement = replacement;
				// The letter-case scan runs only for elements that adapt to a database; quote
				// characters are not letters, so they do not affect it.
				IDatabase database = element.getAdapter(IDatabase.class);
				boolean lowerCase = true;
				boolean upperCase = true;
				if (database != null) {
					for (int j = 0; j < replacement.length(); j++) {
						char c = replacement.charAt(j);
						if (Character.isLowerCase(c))
							upperCase = false;
						if (Character.isUpperCase(c))
							lowerCase = false;
					}

				}
				// Quotes are dropped always in NEVER mode, and in ADAPTIVE mode when the name's
				// case matches how the database stores identifiers or the database stores mixed
				// case; "Orders" counts as mixed, so there it loses its quotes only if mixed case
				// is stored.
				if (fQuoteIdentifiers == QUOTE_IDENTIFIERS_NEVER || database != null && fQuoteIdentifiers == QUOTE_IDENTIFIERS_ADAPTIVE
						&& (lowerCase && database.storesLowerCaseIdentifiers() || upperCase
						&& database.storesUpperCaseIdentifiers() || database.storesMixedCaseIdentifiers())) {
					unquotedReplacement = Utilities.removeQuotes(replacement, fQuote);
				}
				// The proposal receives both the unquoted text to insert and the quoted form.
				result.add(new SQLCompletionProposal(unquotedReplacement, replacement, replacementOffset,
						replacementLength, unquotedReplacement.length(), fLabelProvider.getImage(element), disptext,
						null, additional));
			}
		}

		Collections.sort(result, new CompletionComparator());
		return (ICompletionProposal[]) result.toArray(new ICompletionProposal[result.size()]);
	}

	/**
	 * Any value other than the three QUOTE_IDENTIFIERS_* constants fails Assert.isLegal.
	 */
	public void setQuoteIdentifiers(int value) {
		Assert.isLegal((value == QUOTE_IDENTIFIERS_ADAPTIVE || value == QUOTE_IDENTIFIERS_ALWAYS || value == QUOTE_IDENTIFIERS_NEVER));
		fQuoteIdentifiers = value;
	}

	public IContextInformation[] computeContextInformation(ITextViewer viewer, int documentOffset) {
		return null;
	}

	/**
	 * Typing a dot opens completion, for qualified names.
	 */
	public char[] getCompletionProposalAutoActivationCharacters() {
		return (new char[] { '.' });
	}

	public char[] getContextInformationAutoActivationCharacters() {
		return null;
	}

	public IContextInformationValidator getContextInformationValidator() {
		return null;
	}

	/**
	 * Errors are reported on the status line, not through this method.
	 */
	public String getErrorMessage() {
		return null;
	}

	/**
	 * Type 256 or 1024 shows the bare name; a column (512) shows "table.column - TYPE (length)",
	 * with the table prefix only when there is no scope prefix and several containers are
	 * involved.
	 */
	private String getLabel(Object element, boolean showNameOnly) {
		if (element instanceof IDbElement) {
			IDbElement dbElement = (IDbElement) element;
			switch (dbElement.getType()) {
			case 256:
			case 1024:
				return dbElement.getName();

			case 512:
				IColumn column = (IColumn) element;
				StringBuffer sb = new StringBuffer();
				// showNameOnly receives onlyOneContainer from getDbElementProposals.
				if (fScopeOffset == 0 && !showNameOnly) {
					sb.append(getCompleteName(column.getContainer(), false));
					sb.append('.');
				}
				sb.append(column.getCompleteName(false));
				sb.append(" - ");
				sb.append(CoreUtilities.getTypeString(column.getDataType()));
				sb.append(" (");
				sb.append(column.getLength());
				sb.append(')');
				return sb.toString();

			default:
				return getCompleteName(dbElement, false);
			}
		} else {
			return "default";
		}
	}

	/**
	 * A name with two or more dots, such as "cat.sch.tab", loses its first segment ("sch.tab")
	 * unless all catalogs are shown; names with one dot or none are returned unchanged.
	 */
	private String getCompleteName(IDbElement element, boolean quoted) {
		String name = element.getCompleteName(quoted);
		int index1 = name.indexOf('.');
		if (index1 == -1)
			return name;
		int index2 = name.indexOf('.', index1 + 1);
		if (index2 == -1)
			return name;
		return fShowAllCatalogs ? name : name.substring(index1 + 1);
	}


	/**
	 * Every parser comes from the core parser factory; breakOnError=true is used only for the
	 * lookahead parser.
	 */
	private ISQLParser createParser(IProblemRequestor requestor, boolean breakOnError) {
		return DbEditCore.getParserFactory().newParser(requestor, breakOnError);
	}

	/**
	 * A completion parse of empty text yields the tokens that can start a statement.
	 */
	private void createInitialCommands() {
		ISQLParser parser = createParser(null, false);
		parser.handleCompletion("");
		fInitialCommands = parser.getExpectings();
	}

	/**
	 * Compacts the input array in place, keeping the tables whose type bits overlap type, so the
	 * caller's array is changed; it is returned as is when every table is kept.
	 */
	private IDbElement[] filter(ITable tables[], int type) {
		int j = 0;
		for (int i = 0; i < tables.length; i++) {
			ITable table = tables[i];
			if ((table.getTableType() & type) > 0) {
				if (i != j)
					tables[j] = table;
				j++;
			}
		}

		if (j != tables.length) {
			IDbElement[] tmp = new IDbElement[j];
			System.arraycopy(tables, 0, tmp, 0, j);
			return tmp;
		} else {
			return tables;
		}
	}

	/**
	 * The upper bits of type (type & 0xfff0) pick the element family; the full value is then used
	 * as the table-type filter.
	 */
	private IDbElement[] getElements(String parentName, IDatabase database, int type, IProgressMonitor monitor,
			boolean ignoreCase) {
		switch (type & 0xfff0) {
		case 256:
			return filter(getTables(parentName, database, monitor, ignoreCase), type);

		case 1024:
			return getIndices(parentName, database, monitor, ignoreCase);

		default:
			return new IDbElement[0];
		}
	}

	/**
	 * Lookup failures are logged and produce an empty array.
	 */
	private IDbElement[] getCatalogs(IDatabase database) {
		try {
			return database.getCatalogs();
		} catch (DataException e) {
			DbEditPlugin.logError("Unable to retrieve catalogs", e);
		}
		return new IDbElement[0];
	}

	/**
	 * A parent name that matches a catalog (optionally ignoring case) selects that catalog's
	 * schemas; a null or unmatched parent falls back to the database-wide schemas.
	 */
	private ISchema[] getSchemas(String parentName, IDatabase database, boolean ignoreCase) {
		try {
			ICatalog catalog = null;
			if (parentName != null) {
				ICatalog catalogs[] = database.getCatalogs();
				for (int i = 0; i < catalogs.length; i++) {
					String name = catalogs[i].getName();
					if (parentName.equals(name) || ignoreCase && parentName.equalsIgnoreCase(name)) {
						catalog = catalogs[i];
						break;
					}
				}

			}
			return catalog != null ? catalog.getSchemas() : database.getSchemas();
		} catch (DataException e) {
			DbEditPlugin.logError("Unable to retrieve schemas", e);
		}
		return new ISchema[0];
	}

	/**
	 * Looks up a schema named by parentName and returns its tables; otherwise it uses the default
	 * schema of the named or current catalog.
	 */
	private ITable[] getTables(String parentName, IDatabase database, IProgressMonitor monitor, boolean ignoreCase) {
		try {
			String[] parts = Utilities.splitToNames(parentName, true);
			String catalogName = getCatalogName(parts);
			if (catalogName == null)
				catalogName = database.getCatalogName();
			// The schema is read from the last name part: "sales" gives schema "sales", and
			// "cat.sch" gives catalog "cat" with schema "sch".
			String schemaName = getTableName(parts);
			ISchema schemas[] = database.getSchemas();
			for (int i = 0; i < schemas.length; i++) {
				String name = schemas[i].getName();
				if (ignoreCase && name.equalsIgnoreCase(schemaName) || !ignoreCase && name.equals(schemaName))
					return schemas[i].getTables(monitor);
			}
			// No schema matched, so the named catalog, or the current one, supplies its default
			// schema.
			ICatalog catalog = database.getCatalog(catalogName);
			if (catalog != null)
				return catalog.getDefaultSchema().getTables(monitor);
			// All tables are listed only for databases that report no schemas at all.
			if (parentName != null && schemas.length == 0)
				return database.getAllTables(monitor);
		} catch (DataException e) {
			DbEditPlugin.logError("Unable to retrieve tables", e);
		}
		return new ITable[0];
	}

	/**
	 * Gathers the indexes of every table in the container; a table whose indexes cannot be read is
	 * logged and skipped.
	 */
	private IIndex[] getIndices(String parentName, IDatabase database, IProgressMonitor monitor, boolean ignoreCase) {
		ITable tables[] = getTables(parentName, database, monitor, ignoreCase);
		Object indexs[] = null;
		for (int i = 0; i < tables.length; i++)
			try {
				indexs = Utilities.addAll(tables[i].getIndexes(), indexs);
			} catch (DataException e) {
				DbEditPlugin.logError("Unable to retrieve indices", e);
			}

		IIndex tmp[] = new IIndex[indexs != null ? indexs.length : 0];
		if (tmp.length > 0)
			System.arraycopy(indexs, 0, tmp, 0, indexs.length);
		return tmp;
	}

	/**
	 * A set removes columns reached through more than one name; cancelling the monitor stops the
	 * loop early.
	 */
	private IColumn[] getColumns(String parentNames[], IDatabase database, IProgressMonitor monitor) {
		Set columns = new HashSet();
		for (int i = 0; i < parentNames.length && (monitor == null || !monitor.isCanceled()); i++) {
			String name = parentNames[i];
			String[] parts = Utilities.splitToNames(name, true);
			try {
				String catalogName = getCatalogName(parts);
				String tableName = getTableName(parts);
				String schemaName = getSchemaName(parts);
				// A single-part name is looked up in the configured default schema; for "orders",
				// the catalog and table parts both resolve to "orders".
				if (parts.length == 1)
					schemaName = database.getConfiguration().getDefaultSchema();
				ITable table;
				// "%" is passed when no table part exists.
				table = database.getTable(catalogName, schemaName, tableName != null ? tableName : "%", true);
				if (table != null)
					columns.addAll(Arrays.asList(table.getColumns()));
			} catch (DataException e) {
				DbEditPlugin.logError("Unable to retrieve columns", e);
			}
		}
		return (IColumn[]) columns.toArray(new IColumn[columns.size()]);
	}

	/**
	 * Foreign key references of each named table come first, then its primary key references;
	 * cancelling the monitor stops the loop.
	 */
	private IKeyRef[] getConstraints(String elementNames[], IDatabase database, IProgressMonitor monitor) {
		List constraints = new ArrayList();
		for (int i = 0; i < elementNames.length && (monitor == null || !monitor.isCanceled()); i++) {
			String name = elementNames[i];
			String[] parts = Utilities.splitToNames(name, true);
			try {
				String tableName = getTableName(parts);
				ITable table = database.getTable(getCatalogName(parts),
						parts.length == 1 ? database.getConfiguration().getDefaultSchema() : getSchemaName(parts),
						tableName != null ? tableName : "%");
				if (table != null) {
					constraints.addAll(Arrays.asList(table.getForeignKeyRefs()));
					constraints.addAll(Arrays.asList(table.getPrimaryKeyRefs()));
				}
			} catch (DataException e) {
				DbEditPlugin.logError("Unable to retrieve columns", e);
			}
		}

		return (IKeyRef[]) constraints.toArray(new IKeyRef[constraints.size()]);
	}

	/**
	 * Part mapping: three parts give catalog [0], schema [1], table [2]; two parts give catalog
	 * [0], schema [0], table [1]; one part gives [0] for all three; null or empty input gives
	 * null.
	 */
	private String getCatalogName(String[] parts) {
		return parts == null ? null : (parts.length > 2 ? parts[0] : parts.length > 1 ? parts[0] : parts.length <= 0 ? null : parts[0]);
	}

	private String getSchemaName(String[] parts) {
		return parts == null ? null : (parts.length > 2 ? parts[1] : parts.length > 1 ? parts[0] : parts.length <= 0 ? null : parts[0]);
	}

	private String getTableName(String[] parts) {
		return parts == null ? null : (parts.length > 2 ? parts[2] : parts.length > 1 ? parts[1] : parts.length <= 0 ? null : parts[0]);
	}

	/**
	 * Images are loaded on the UI thread; proposals are built on a worker thread when a runnable
	 * context is used, so this call may have to wait on syncExec.
	 */
	private Image getImage(Display display, final String name) {
		if (Utilities.isUIThread(display))
			return Images.getImage(name);
		final Image[] result = new Image[1];
		display.syncExec(new Runnable() {

			public void run() {
				result[0] = Images.getImage(name);
			}
		});
		return result[0];
	}
}
