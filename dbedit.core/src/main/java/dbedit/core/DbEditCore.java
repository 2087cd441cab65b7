package dbedit.core;

import dbedit.core.dom.Node;
import dbedit.internal.core.ConfigManager;
import dbedit.internal.core.Dataspace;
import dbedit.internal.core.DefaultQueryBuilder;
import dbedit.internal.core.DriverManager;
import dbedit.internal.core.ErrorHandler;
import dbedit.internal.core.Logger;
import dbedit.internal.core.QueryBuilderDescriptor;
import dbedit.internal.core.SQLLog;
import dbedit.internal.parser.ParserFactory;
import dbedit.internal.parser.Substitution;
import dbedit.parser.IProblemRequestor;
import dbedit.parser.ISQLParser;
import dbedit.parser.IScanner;
import dbedit.parser.ISubstitution;
import dbedit.parser.Tokens;
import dbedit.parser.ast.IAst;
import dbedit.parser.ast.NodeBuilder;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The core plug-in. It starts the configuration manager, the dataspace, the SQL log and the
 * driver manager, and gives access to them and to the query builders and the SQL parser.
 */
public class DbEditCore extends Plugin {

	/** The plug-in id, equal to the bundle's symbolic name */
	public static final String PLUGIN_ID = "dbedit.core"; //$NON-NLS-1$

	private static DbEditCore plugin;
	private static ParserFactory parserFactory;

	private ConfigManager configManager;
	private Dataspace dataspace;
	private SQLLog sqlLog;
	private DriverManager driverManager;

	public DbEditCore() {
		plugin = this;
	}

	/**
	 * The configuration manager is started before the dataspace, which reads the configurations
	 * while starting. The SQL log listens to the dataspace's messages.
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// the structure of tables is shown in full unless the preferences say otherwise
		getPluginPreferences().setDefault("show_primary_keys", true); //$NON-NLS-1$
		getPluginPreferences().setDefault("show_foreign_keys", true); //$NON-NLS-1$
		getPluginPreferences().setDefault("show_indexes", true); //$NON-NLS-1$
		driverManager = new DriverManager();
		driverManager.startup();
		configManager = new ConfigManager();
		configManager.startup();
		dataspace = new Dataspace();
		dataspace.startup();
		sqlLog = new SQLLog();
		dataspace.addMessageListener(sqlLog);
	}

	/**
	 * Stops in reverse order; the SQL log still records the disconnects, the configuration
	 * manager saves the configurations.
	 */
	public void stop(BundleContext context) throws Exception {
		try {
			dataspace.shutdown();
			dataspace.removeMessageListener(sqlLog);
			configManager.shutdown();
			driverManager.shutdown();
			savePluginPreferences();
		} finally {
			super.stop(context);
		}
	}

	public static DbEditCore getDefault() {
		return plugin;
	}

	public static IConfigManager getConfigManager() {
		return plugin.configManager;
	}

	public static IDataspace getDataspace() {
		return plugin.dataspace;
	}

	public SQLLog getSQLLog() {
		return sqlLog;
	}

	public DriverManager getDriverManager() {
		return driverManager;
	}

	public Logger getLogger() {
		return ErrorHandler.logger;
	}

	/**
	 * Returns a new query builder bound to the database. A builder contributed to the extension
	 * point <code>dbedit.core.queryBuilders</code> whose id is the driver class name of the
	 * database's configuration is used; otherwise the default builder.
	 */
	public static IQueryBuilder getQueryBuilder(IDatabase database) {
		IQueryBuilder builder = null;
		QueryBuilderDescriptor descriptor = QueryBuilderDescriptor.getQueryBuilderById(
				database.getConfiguration().getDriverClassName());
		if (descriptor != null) {
			builder = descriptor.createBuilder();
		}
		if (builder == null) {
			builder = new DefaultQueryBuilder();
		}
		builder.setInitialDatabase(database);
		return builder;
	}

	public static ParserFactory getParserFactory() {
		if (parserFactory == null) {
			parserFactory = new ParserFactory();
		}
		return parserFactory;
	}

	/**
	 * Parses the SQL text and returns its outline tree. Mode 0 parses the text as a document of
	 * statements; any other mode as a single statement.
	 */
	public static Node createTree(String sql, IProblemRequestor requestor, int mode) {
		ISQLParser parser = getParserFactory().newParser(requestor, false);
		IAst ast = mode == 0 ? parser.getDocument(sql) : parser.parseSingleStatement(sql);
		return new NodeBuilder().convert(ast);
	}

	/**
	 * Returns the placeholders <code>${name}</code> and <code>${name,type}</code> of the SQL text
	 * in the order they appear.
	 */
	public ISubstitution[] extractSubstitutions(String sql) {
		List list = new ArrayList();
		IScanner scanner = getParserFactory().newScanner();
		scanner.init(sql);
		for (int token = scanner.getNext(); token != Tokens.tk_EOF; token = scanner.getNext()) {
			if (token != Tokens.tk_SUBST_OPEN) {
				continue;
			}
			String name = null;
			String type = null;
			for (token = scanner.getNext(); token != Tokens.tk_SUBST_CLOSE && token != Tokens.tk_EOF; token = scanner.getNext()) {
				if (token == Tokens.tk_COMMA) {
					type = ""; //$NON-NLS-1$
				} else if (type != null) {
					type += scanner.getCurrentTokenSource();
				} else if (name == null) {
					name = scanner.getCurrentTokenSource();
				}
			}
			if (name != null) {
				list.add(new Substitution(name, type));
			}
		}
		return (ISubstitution[]) list.toArray(new ISubstitution[list.size()]);
	}
}
