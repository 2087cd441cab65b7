package dbedit.internal.parser;

import dbedit.core.DbEditCore;
import dbedit.parser.GrammarExtension;
import dbedit.parser.IProblemRequestor;
import dbedit.parser.ISQLFormatter;
import dbedit.parser.ISQLParser;
import dbedit.parser.ISQLParserFactory;
import dbedit.parser.IScanner;

import org.eclipse.core.runtime.Platform;

/**
 * This factory has one additional method which can be used to create a new
 * formatter.
 */
public class ParserFactory implements ISQLParserFactory
{
	/**
	 * Runs once at class load: DEBUG is true only if the plugin is debugging and the
	 * "dbedit.core/parser" option is "true". A missing option counts as false.
	 */
	static
	{
		Parser.DEBUG = DbEditCore.getDefault().isDebugging()
				&& Boolean.valueOf(Platform.getDebugOption("dbedit.core/parser"));
	}
	
	public IScanner newScanner()
	{
		return new Scanner();
	}

	/**
	 * Creates a new parser.
	 * 
	 * @return a new parser
	 */
	public ISQLParser newParser(IProblemRequestor nodeFactory, boolean breakOnError)
	{
		// Extensions of kind 1 become datatypes and kind 2 become functions. ParserOptions keeps
		// only the enabled ones.
		return new Parser(new ProblemRequestor(nodeFactory, new ParserOptions(
				GrammarExtension.getInstance().getExtensions(1),
				GrammarExtension.getInstance().getExtensions(2))),
				breakOnError);
	}

	/**
	 * Creates a new parser without a problem requestor.
	 * 
	 * @return a new parser
	 */
	public ISQLParser newParser()
	{
		// With a null requestor, every problem callback is ignored and isActive is false.
		return newParser(null, false);
	}

	public ISQLFormatter newFormatter()
	{
		return new Formatter();
	}
}
