/*
 * Every check builds its own H2 in-memory database through connect, named after the check so no
 * two share data, reads structure or rows back through the core's database and table objects, and
 * mostly ends with drop, which disconnects and removes the bookmark. Failures surface as an
 * AssertionError from check carrying the given message. Checks that change shared plugin state,
 * such as preferences, the error handler or the bookmarks file, put it back in a finally block or
 * before their check.
 */
package dbedit.tests;

import dbedit.core.ContentFilter;
import dbedit.core.ContentHolder;
import dbedit.core.DataException;
import dbedit.core.DbEditCore;
import dbedit.core.IColumn;
import dbedit.core.IConfiguration;
import dbedit.core.IDataspace;
import dbedit.core.IDbElement;
import dbedit.core.IErrorHandler;
import dbedit.core.IForeignKeyRef;
import dbedit.core.IIndex;
import dbedit.core.IQueryBuilder;
import dbedit.core.ITable;
import dbedit.internal.core.ConfigManager;
import dbedit.internal.core.Configuration;
import dbedit.internal.core.CoreUtilities;
import dbedit.internal.core.Database;
import dbedit.internal.core.Dataspace;
import dbedit.internal.core.LogEntry;
import dbedit.parser.ISubstitution;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Types;
import java.util.Arrays;
import java.util.Properties;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Preferences;

/**
 * Checks of the core's jobs against an H2 database whose driver jar a configuration names.
 */
public class CoreChecks {

	/**
	 * Path of the H2 driver jar; each configuration lists it as its only classpath entry.
	 */
	private static final String H2 = System.getProperty("dbedit.tests.h2");

	/**
	 * String.valueOf lets any object, or null, serve as the message.
	 */
	static void check(boolean condition, Object message) {
		if (!condition) {
			throw new AssertionError(String.valueOf(message));
		}
	}

	static Configuration configuration(String name) {
		Properties properties = new Properties();
		// Double quote as the quote override; the persistence check and the dialog check read it
		// back under this key.
		properties.setProperty("dbedit.core.quoteOverride", "\"");
		return new Configuration(name, "sa", "org.h2.Driver",
				"jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1", null, properties, new String[] { H2 });
	}

	/** Adds a configuration, connects its database and runs the given statements. */
	static Database connect(String name, String... statements) throws DataException {
		DbEditCore.getConfigManager().addConfiguration(configuration(name));
		Database database = (Database) DbEditCore.getDataspace().getRoot().getDatabase(name);
		database.connect("");
		for (String sql : statements) {
			database.execute(sql, false);
		}
		// Refreshed after the statements so the tables they created are part of the structure the
		// checks read.
		database.refresh();
		return database;
	}

	static ITable table(Database database, String name) throws DataException {
		// H2 folds unquoted names to upper case in schema PUBLIC, so "create table t" is found as
		// "T".
		return database.getTable(database.getCatalogName(), "PUBLIC", name);
	}

	static void drop(Database database) throws DataException {
		database.disconnect();
		// The database object stays usable afterwards, so checks can still ask it isConnected.
		DbEditCore.getConfigManager().removeConfiguration(database.getConfiguration());
	}

	private static Object[][] rows(ITable table, ContentFilter filter, int[] sort, boolean[] dirs) {
		ContentHolder holder = new ContentHolder();
		table.getContent(holder, filter, false, -1, -1, sort, dirs, 0, true);
		// A failed read throws with the holder's status, so callers get rows only from a good
		// read.
		check(holder.getStatus().isOK(), holder.getStatus());
		return holder.getContent();
	}

	public void checkConfigurationsPersist() throws Exception {
		ConfigManager manager = (ConfigManager) DbEditCore.getConfigManager();
		Configuration configuration = configuration("persisted");
		manager.addConfiguration(configuration);
		// Changed after adding, so the copy read back shows that shutdown writes the
		// configuration's current state.
		configuration.setUrl("jdbc:h2:mem:changed");
		manager.shutdown();
		// A fresh manager is used, so the value must come from the persisted bookmarks.
		IConfiguration read = new ConfigManager().getConfiguration("persisted");
		check(read != null && "jdbc:h2:mem:changed".equals(read.getUrl())
				&& H2.equals(read.getClasspath()[0]) && "\"".equals(read.getAdditionalProperty(
						"dbedit.core.quoteOverride")), read);
		manager.removeConfiguration(configuration);
		manager.shutdown();
		check(new ConfigManager().getConfiguration("persisted") == null, "not removed");
		// a file that cannot be read whole is kept as it is
		Path file = DbEditCore.getDefault().getStateLocation().append("bookmarks.xml").toFile().toPath();
		// The real bookmarks file is kept, or noted as absent, to be put back afterwards.
		byte[] kept = Files.exists(file) ? Files.readAllBytes(file) : null;
		String unreadable = "<bookmarks><config name=\"a\"><property name=\"p\"/></config><config name=\"b\"/></bookmarks>";
		Files.write(file, unreadable.getBytes("UTF-8"));
		ConfigManager reread = new ConfigManager();
		// One startup and shutdown round trip; the file must come out exactly as written.
		reread.startup();
		reread.shutdown();
		String after = Files.exists(file) ? new String(Files.readAllBytes(file), "UTF-8") : null;
		// Restored before the check, so a failing check does not leave the test file in place.
		if (kept != null) {
			Files.write(file, kept);
		} else {
			Files.deleteIfExists(file);
		}
		check(unreadable.equals(after), after);
	}

	public void checkDriverLoadsFromClasspath() throws Exception {
		Object driver = DbEditCore.getDefault().getDriverManager().getDriver(configuration("driver"));
		// A class loader other than the tests' one shows the driver came from the configured jar,
		// not from this bundle.
		check(driver.getClass().getName().equals("org.h2.Driver")
				&& driver.getClass().getClassLoader() != getClass().getClassLoader(), driver);
	}

	public void checkConnectTransactions() throws Exception {
		Database database = connect("tx", "create table t (id int)");
		check(database.isConnected() && database.getAutoCommit(), "not connected in autocommit");
		database.setAutoCommit(false);
		database.execute("insert into t values (1)", false);
		// Row 1 is rolled back and row 2 committed, so T must hold one row; after the reconnect
		// autocommit must be on again.
		database.rollback();
		database.execute("insert into t values (2)", false);
		database.commit();
		database.reconnect("");
		ITable table = table(database, "T");
		check(table.getRowCount() == 1 && database.getAutoCommit(), "rollback, commit or reconnect failed");
		drop(database);
		check(!database.isConnected(), "still connected");
	}

	public void checkRefreshAfterReconnect() throws Exception {
		Database database = connect("stale", "create table t (id int)", "insert into t values (1)");
		ITable table = table(database, "T");
		// A table and a query result are both read before the reconnect; after it, each must see
		// the row inserted on the new connection, two in all.
		ITable result = database.execute("select * from t", false);
		rows(table, null, null, null);
		database.reconnect("");
		database.execute("insert into t values (2)", false);
		for (ITable read : new ITable[] { table, result }) {
			ContentHolder holder = new ContentHolder();
			read.getContent(holder, null, true, -1, -1, null, null, 0, true);
			check(holder.getStatus().isOK() && holder.getContent().length == 2, holder.getStatus());
		}
		drop(database);
	}

	public void checkReadStructure() throws Exception {
		Database database = connect("structure",
				"create table a (id int primary key, name varchar(20))",
				"create table b (id int primary key, a_id int references a (id))",
				"create index b_a on b (a_id)");
		// H2 shows one catalog, and getSchema with a null catalog still finds PUBLIC.
		check(database.getCatalogs().length == 1 && database.getSchema(null, "PUBLIC") != null,
				Arrays.asList(database.getSchemas()));
		ITable a = table(database, "A");
		ITable b = table(database, "B");
		IColumn[] columns = a.getColumns();
		// Columns come in declaration order: ID is the key and NAME is VARCHAR(20).
		check(columns.length == 2 && columns[0].isPrimaryKey() && columns[1].getDataType() == Types.VARCHAR
				&& columns[1].getLength() == 20, Arrays.asList(columns));
		check(a.getPrimaryKey() != null && a.getPrimaryKeyRefs().length == 1, "no primary key of A");
		IForeignKeyRef[] keys = b.getForeignKeyRefs();
		// The foreign key of B must point to A, and the reference column of B.A_ID must be A.ID.
		check(keys.length == 1 && keys[0].getReference().getOrigin().equals(a)
				&& b.getColumn("A_ID").getReferenceColumn().equals(a.getColumn("ID")), Arrays.asList(keys));
		boolean found = false;
		for (IIndex index : b.getIndexes()) {
			// |= keeps found set once any index is B_A and not unique.
			found |= index.getName().equals("B_A") && !index.isUnique();
		}
		check(found && database.getTypes().length > 0, Arrays.asList(b.getIndexes()));
		drop(database);
	}

	public void checkStatementsAndPersistedQuery() throws Exception {
		Database database = connect("statements", "create table t (id int, name varchar(10))",
				"insert into t values (1, 'one'), (2, 'two')");
		// Only this execute passes true, and it is the single query expected among the persisted
		// ones below.
		ITable result = database.execute("select name from t where id = 2", true);
		check(Arrays.deepEquals(rows(result, null, null, null), new Object[][] { { "two" } }), "plain");
		Object query = database.createQuery("select name from t where id = ?");
		// The parameter is the string "1" typed INTEGER, and it must select row 1.
		result = database.execute(query, new int[] { Types.INTEGER }, new Object[] { "1" }, false);
		check(Arrays.deepEquals(rows(result, null, null, null), new Object[][] { { "one" } }), "parameter");
		// a statement without result set runs once and has no columns to read
		result = database.execute("insert into t values (3, 'three')", false);
		check(result.getColumns().length == 0 && table(database, "T").getRowCount() == 3, "insert");
		ITable[] persisted = database.getPersistedQueries();
		check(persisted.length == 1 && "select name from t where id = 2".equals(persisted[0].getUserData(257)),
				Arrays.asList(persisted));
		drop(database);
	}

	public void checkSubstitutions() {
		ISubstitution[] substitutions = DbEditCore.getDefault().extractSubstitutions(
				"select * from t where name = ${name} and age = ${age, integer} and x = '${no}'");
		// ${no} sits inside quotes and is not taken, leaving two; ${name} has no type and ${age,
		// integer} maps to Types.INTEGER.
		check(substitutions.length == 2 && substitutions[0].getName().equals("name")
				&& !substitutions[0].isTypeSpecified() && substitutions[1].getName().equals("age")
				&& substitutions[1].getSQLType() == Types.INTEGER, Arrays.asList(substitutions));
	}

	public void checkErrorHandlerRetries() throws Exception {
		Database database = connect("retry", "create table t (id int)", "insert into t values (7)");
		IDataspace dataspace = DbEditCore.getDataspace();
		// The previous handler is kept and put back in finally so later checks run with it.
		IErrorHandler previous = ((Dataspace) dataspace).getErrorHandler();
		String[] failed = new String[1];
		dataspace.setErrorHandler(new IErrorHandler() {
			public String errorOccurred(DataException exception) {
				failed[0] = exception.getSQLStatement();
				// The handler is given the failed statement and returns the one to run instead, so
				// reading from missing ends with the row of t, 7.
				return "select id from t";
			}
		});
		try {
			ITable result = database.execute("select id from missing", false);
			check("select id from missing".equals(failed[0])
					&& Arrays.deepEquals(rows(result, null, null, null), new Object[][] { { 7 } }), failed[0]);
		} finally {
			dataspace.setErrorHandler(previous);
		}
		drop(database);
	}

	public void checkRowsFilteredAndSorted() throws Exception {
		Database database = connect("rows", "create table t (id int, name varchar(10))",
				"insert into t values (1, 'b'), (2, 'a'), (3, 'c')");
		ITable table = table(database, "T");
		// Filter id < 3 keeps (1, b) and (2, a); sorting on column 1, NAME, with true puts a
		// before b, so (2, a) comes first.
		Object[][] rows = rows(table, new ContentFilter("id < 3"), new int[] { 1 }, new boolean[] { true });
		check(Arrays.deepEquals(rows, new Object[][] { { 2, "a" }, { 1, "b" } }), Arrays.deepToString(rows));
		// a plain read after the filtered one, and after an insert, sees every row
		check(rows(table, null, null, null).length == 3, "filtered rows read again");
		table.insertRow(new Object[] { 4, "d" });
		check(rows(table, null, null, null).length == 4, "inserted row not read");
		drop(database);
	}

	public void checkForwardOnlyResultReadTwice() throws Exception {
		Database database = connect("forward", "create table t (id int)", "insert into t values (1)");
		((Configuration) database.getConfiguration()).setAditionalProperty("dbedit.core.scrollableResult", "false");
		ITable result = database.execute("select id from t", false);
		rows(result, null, null, null);
		check(rows(result, null, null, null).length == 1, "second read of a forward only result");
		drop(database);
	}

	public void checkEditRows() throws Exception {
		Database database = connect("edit", "create table t (id int primary key, name varchar(10))");
		ITable table = table(database, "T");
		table.insertRow(new Object[] { 1, "it's" });
		table.insertRow(new Object[] { 2, "two" });
		// Column 1, NAME, changes from "it's" to "one"; the old values identify the row, and the
		// quote inside them has to survive.
		table.update(1, new Object[] { 1, "it's" }, "one");
		Preferences preferences = DbEditCore.getDefault().getPluginPreferences();
		// basic_update is on for the second update only and switched off in finally whatever
		// happens.
		preferences.setValue("basic_update", true);
		try {
			table.update(1, new Object[] { 1, "one" }, "uno");
		} finally {
			preferences.setValue("basic_update", false);
		}
		// Deleting row 2 leaves (1, uno) as the only row the check accepts.
		table.deleteRow(new Object[] { 2, "two" });
		Object[][] rows = rows(table, null, null, null);
		check(Arrays.deepEquals(rows, new Object[][] { { 1, "uno" } }), Arrays.deepToString(rows));
		drop(database);
	}

	public void checkDefaultValueAfterEmptyKey() throws Exception {
		Database database = connect("defaults", "create table t (code varchar(10) primary key)",
				"insert into t values ('')");
		// With the empty string already in the key column, the default offered must be "0".
		Object value = CoreUtilities.getDefaultValue(table(database, "T").getColumn("CODE"));
		check("0".equals(value), value);
		drop(database);
	}

	public void checkDropTable() throws Exception {
		Database database = connect("dropping", "create table t (id int)");
		table(database, "T").delete();
		// The refresh lets the lookup see the structure without T.
		database.refresh();
		check(table(database, "T") == null, "not dropped");
		drop(database);
	}

	public void checkBuildStatements() throws Exception {
		Database database = connect("builder", "create table a (id int primary key, name varchar(20))",
				"create table b (id int, a_id int, constraint b_fk foreign key (a_id) references a (id))",
				"create index b_a on b (a_id)");
		IQueryBuilder builder = DbEditCore.getQueryBuilder(database);
		ITable a = table(database, "A");
		ITable b = table(database, "B");
		IIndex index = null;
		for (IIndex each : b.getIndexes()) {
			index = each.getName().equals("B_A") ? each : index;
		}
		// Each statement is built from existing objects and renamed so it does not clash: A moves
		// into the new schema S, index B_A becomes B_A2 and foreign key B_FK becomes B_FK2, while
		// the insert goes into the original A.
		String[] statements = { builder.buildCreateSchemaStatement(null, "S", true),
				builder.buildCreateTableStatement(a, false, false, true).replace("\"A\"", "\"S\".\"A\""),
				builder.buildInsertStatement(a, new Object[] { 1, "it's" }, true, true),
				builder.buildCreateIndexStatement(index, true, true).replace("B_A", "B_A2"),
				builder.buildAlterTableStatement(b.getForeignKeyRefs()[0], false, true).replace("B_FK", "B_FK2") };
		for (String sql : statements) {
			database.execute(sql, false);
		}
		// S.A existing, A holding the inserted row and it's doubled to 'it''s' show the built SQL
		// ran as written.
		check(database.execute("select name from s.a", false) != null
				&& rows(a, null, null, null).length == 1 && statements[2].contains("'it''s'"),
				Arrays.asList(statements));
		drop(database);
	}

	/**
	 * The DDL with constraints has the primary key with the Indexes option off, and unique
	 * constraints for unique indexes alone.
	 */
	public void checkCreateTableConstraints() throws Exception {
		Database database = connect("constraints", "create table d (id int primary key)",
				"create table e (id int primary key, d_id int references d (id), code int unique)",
				"create index e_d on e (d_id)");
		IQueryBuilder builder = DbEditCore.getQueryBuilder(database);
		Preferences preferences = DbEditCore.getDefault().getPluginPreferences();
		// With show_indexes off the DDL must have the primary key but no unique clause; the
		// preference is restored in finally.
		preferences.setValue("show_indexes", false);
		String ddl;
		try {
			ddl = builder.buildCreateTableStatement(table(database, "E"), false, true, true);
		} finally {
			preferences.setValue("show_indexes", true);
		}
		check(ddl.contains(" primary key (") && !ddl.contains("unique"), ddl);
		database.refresh();
		ddl = builder.buildCreateTableStatement(table(database, "E"), false, true, true);
		// With indexes shown there must be exactly one unique clause, naming CODE: two parts after
		// the split mean one occurrence.
		check(ddl.contains(" primary key (") && ddl.matches(".* unique \\([^)]*CODE.*")
				&& ddl.split(" unique ").length == 2, ddl);
		drop(database);
	}

	/** A foreign key with an update rule, and the DDL with constraints, run as built. */
	public void checkForeignKeyStatements() throws Exception {
		// Table "d" is quoted lower case, so the built DDL has to quote its name to run; the key
		// also carries an update rule.
		Database database = connect("references", "create table \"d\" (id int primary key)",
				"create table e (id int, d_id int, constraint e_fk foreign key (d_id) references \"d\" (id) on update cascade)");
		IQueryBuilder builder = DbEditCore.getQueryBuilder(database);
		ITable e = table(database, "E");
		String alter = builder.buildAlterTableStatement(e.getForeignKeyRefs()[0], false, true);
		String create = builder.buildCreateTableStatement(e, false, true, true);
		// E is dropped and made again from its built DDL, then the ALTER adds a renamed copy of
		// the key; two foreign keys after the refresh show both ran.
		database.execute("drop table e", false);
		database.execute(create, false);
		database.execute(alter.replace("E_FK", "E_FK2"), false);
		database.refresh();
		check(table(database, "E").getForeignKeyRefs().length == 2, Arrays.asList(create, alter));
		drop(database);
	}

	public void checkSqlLog() throws Exception {
		Database database = connect("logged", "create table logged_t (id int)");
		// Looked up after drop; the entry found must carry an end date and the create statement
		// ending in a semicolon.
		drop(database);
		LogEntry entry = null;
		for (LogEntry each : DbEditCore.getDefault().getSQLLog().getAllEntries(new NullProgressMonitor())) {
			// Of several entries starting "logged (", the last one listed is kept.
			entry = each.getName().startsWith("logged (") ? each : entry;
		}
		check(entry != null && entry.getEndDate() != null && Arrays.asList(entry.getStatements(
				new NullProgressMonitor())).contains("create table logged_t (id int);"), entry);
	}

	public void checkOfflineStructure() throws Exception {
		Database database = connect("offline", "create table t (id int, name varchar(10))");
		// Marks the table and each container above it, up to the root, as available offline.
		for (IDbElement element = table(database, "T"); element != null; element = element.getContainer()) {
			element.setOffLineAvailable(true);
		}
		// The structure is saved locally, then the connection closed; the refreshed T must still
		// have both columns and NAME's length 10.
		database.getLocalManager().save(database, null, 0);
		database.disconnect();
		database.refresh();
		ITable offline = table(database, "T");
		check(offline != null && offline.getColumns().length == 2 && offline.getColumn("NAME").getLength() == 10,
				offline);
		// Already disconnected, so only the bookmark is removed instead of calling drop.
		DbEditCore.getConfigManager().removeConfiguration(database.getConfiguration());
	}
}
