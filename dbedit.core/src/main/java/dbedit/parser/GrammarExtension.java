package dbedit.parser;

import dbedit.core.DbEditCore;
import dbedit.internal.core.ErrorHandler;
import dbedit.internal.parser.ParserFactory;
import dbedit.internal.parser.ast.Argument;
import dbedit.parser.ast.IAst;
import dbedit.parser.ast.IExpressionList;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

/**
 * A user-defined data type (type 1) or function (type 2) that the scanner and
 * the parser accept besides the SQL grammar. The instance returned by
 * <code>getInstance()</code> is the registry of all extensions; it is kept in
 * the preferences of the core plug-in, one key per type.
 */
public class GrammarExtension
{
	/**
	 * The preference key is this prefix followed by the type. Its value holds one line per
	 * extension: name, arguments and enabled state, separated by tabs.
	 */
	private static final String KEY_PREFIX = "syntaxExtension."; //$NON-NLS-1$

	private static GrammarExtension instance;

	private String name;
	private int type;
	private String arguments;
	private boolean enabled;
	private Argument parsedArguments;

	/**
	 * The extensions of every type; only the registry instance has them.
	 */
	private List extensions;

	private GrammarExtension()
	{}

	/**
	 * Returns the registry, read from the preferences on first use.
	 * @return the registry of all extensions
	 */
	public static synchronized GrammarExtension getInstance()
	{
		if (instance == null)
		{
			// Reading parses the arguments with a parser that asks this registry for its
			// extensions, so the registry is set before it is filled.
			instance = new GrammarExtension();
			instance.extensions = new ArrayList();
			for (int type = 1; type <= 2; type++)
			{
				read(type, Platform.getPreferencesService().getString(DbEditCore.PLUGIN_ID, KEY_PREFIX + type, "", null), instance.extensions); //$NON-NLS-1$
			}
		}
		return instance;
	}

	/**
	 * Creates an extension; the arguments are parsed and checked here.
	 * @param name the name the scanner accepts
	 * @param type 1 for a data type, 2 for a function
	 * @param arguments the argument definition, e.g. <code>(&lt;int&gt;[,&lt;int&gt;])</code>,
	 *          or empty if any arguments may follow
	 * @param enabled whether the scanner and the parser use it
	 * @return the new extension
	 * @throws ParseException if the arguments cannot be parsed; the error offset
	 *           is the start of the problem
	 */
	public static GrammarExtension createExtension(String name, int type, String arguments, boolean enabled) throws ParseException
	{
		GrammarExtension extension = new GrammarExtension();
		extension.name = name;
		extension.type = type;
		extension.arguments = arguments;
		extension.enabled = enabled;
		if (arguments != null && arguments.trim().length() > 0)
		{
			final IProblem[] problem = new IProblem[1];
			IAst ast = new ParserFactory().newParser(new IProblemRequestor()
			{
				public void start()
				{}

				public void finish()
				{}

				public void acceptProblem(IProblem p)
				{
					// tasks (type 2) are no errors
					if (problem[0] == null && p.getType() == 1)
						problem[0] = p;
				}

				public boolean isActive()
				{
					return true;
				}
			}, true).parseExtArgument(arguments);
			if (problem[0] != null)
				throw new ParseException(problem[0].toString(), problem[0].getStart());
			IAst[] asts = ast instanceof IExpressionList ? ((IExpressionList) ast).getExpressions() : null;
			// The parse leaves one Argument, which the parser then matches against the source.
			if (asts != null && asts.length == 1 && asts[0] instanceof Argument)
				extension.parsedArguments = (Argument) asts[0];
		}
		return extension;
	}

	/**
	 * Returns all extensions of the given type, enabled or not.
	 * @param type 1 for data types, 2 for functions
	 * @return the extensions in the order they were added
	 */
	public GrammarExtension[] getExtensions(int type)
	{
		List list = new ArrayList();
		for (int i = 0; i < extensions.size(); i++)
		{
			GrammarExtension extension = (GrammarExtension) extensions.get(i);
			if (extension.type == type)
				list.add(extension);
		}
		return (GrammarExtension[]) list.toArray(new GrammarExtension[list.size()]);
	}

	/**
	 * Returns the extensions of the given type that the default preferences
	 * hold (e.g. from a product customization).
	 * @param type 1 for data types, 2 for functions
	 * @return the default extensions
	 */
	public GrammarExtension[] getDefaultExtensions(int type)
	{
		List list = new ArrayList();
		read(type, DefaultScope.INSTANCE.getNode(DbEditCore.PLUGIN_ID).get(KEY_PREFIX + type, ""), list); //$NON-NLS-1$
		return (GrammarExtension[]) list.toArray(new GrammarExtension[list.size()]);
	}

	/**
	 * Adds an extension; it replaces one of the same type and name.
	 * @param extension the extension to add
	 */
	public void addExtension(GrammarExtension extension)
	{
		for (int i = 0; i < extensions.size(); i++)
		{
			GrammarExtension old = (GrammarExtension) extensions.get(i);
			if (old.type == extension.type && old.name.equals(extension.name))
			{
				extensions.set(i, extension);
				return;
			}
		}
		extensions.add(extension);
	}

	public void removeExtension(GrammarExtension extension)
	{
		extensions.remove(extension);
	}

	/**
	 * Stores all extensions in the preferences, so they are kept across
	 * restarts.
	 */
	public void save()
	{
		IEclipsePreferences node = InstanceScope.INSTANCE.getNode(DbEditCore.PLUGIN_ID);
		for (int type = 1; type <= 2; type++)
		{
			GrammarExtension[] list = getExtensions(type);
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < list.length; i++)
			{
				sb.append(list[i].name).append('\t')
					.append(list[i].arguments != null ? list[i].arguments : "").append('\t') //$NON-NLS-1$
					.append(list[i].enabled).append('\n');
			}
			node.put(KEY_PREFIX + type, sb.toString());
		}
		try
		{
			node.flush();
		}
		catch (BackingStoreException e)
		{
			ErrorHandler.handle(e);
		}
	}

	/**
	 * Adds the extensions stored in a preference value to the list. One that
	 * cannot be parsed any more is logged and left out.
	 */
	private static void read(int type, String value, List list)
	{
		String[] lines = value.split("\n"); //$NON-NLS-1$
		for (int i = 0; i < lines.length; i++)
		{
			if (lines[i].length() == 0)
				continue;
			String[] fields = lines[i].split("\t", -1); //$NON-NLS-1$
			try
			{
				list.add(createExtension(fields[0], type, fields[1], Boolean.valueOf(fields[2]).booleanValue()));
			}
			catch (ParseException e)
			{
				ErrorHandler.logError("Invalid syntax extension '" + fields[0] + "' found", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	public String getName()
	{
		return name;
	}

	/**
	 * @return 1 for a data type, 2 for a function
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * @return the argument definition as given
	 */
	public String getArguments()
	{
		return arguments;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * @return the parsed argument definition, or <code>null</code> if any
	 *         arguments may follow
	 */
	public Argument getParsedArguments()
	{
		return parsedArguments;
	}
}
