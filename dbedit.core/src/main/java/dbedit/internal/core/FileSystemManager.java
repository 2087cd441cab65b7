package dbedit.internal.core;

import dbedit.core.ConfigChangedEvent;
import dbedit.core.DataException;
import dbedit.core.DbEditCore;
import dbedit.core.ICatalog;
import dbedit.core.IColumn;
import dbedit.core.IConfigListener;
import dbedit.core.IConfiguration;
import dbedit.core.IContainer;
import dbedit.core.IDatabase;
import dbedit.core.IDbElement;
import dbedit.core.IDbElementVisitor;
import dbedit.core.IForeignKeyRef;
import dbedit.core.IIndex;
import dbedit.core.IKeyRef;
import dbedit.core.IPrimaryKeyRef;
import dbedit.core.ISchema;
import dbedit.core.ITable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Responsible for storing a database structure on the file system.
 * The methods of this class are allowed to have side effects on data interconnected
 * with the database (see methods for details).
 * 
 */
public class FileSystemManager implements IConfigListener {

	/**
	 * Map of all cache entries (Hash map)
	 */
	private Map fCache = new HashMap();
	
	/**
	 * Whether the cache is in sync with the file system
	 */
	private boolean fCacheSynced;
	
	private static final String CACHE_DIR = ".cache";
	
	/**
	 * Cache entry for a database.
	 */
	private class CacheEntry {
		Database fDatabase;
		PersistableData fData;
		File fFile;
		String fVersion;
		
		public CacheEntry(Database database) {
			this.fDatabase = database;
		}
	}
	
	/**
	 * Holds its table's XML node between creation in readTable and the reading of its constraints
	 * in internalGetTables.
	 */
	private static class CacheTable extends Table {
		private PersistableData fData;
		final FileSystemManager manager;
		
		/**
		 * Creates a new table
		 */
		public CacheTable(FileSystemManager mgr, PersistableData data, String name, Catalog catalog, Schema schema, int type, Database database) {
			super(name, catalog, schema, type, database);
			this.manager = mgr;
			fData = data;
		}
	}
	
	/**
	 * Writes the database tree into PersistableData nodes. current and currentElement are the node
	 * and element new children go under, and the two stacks hold their parents.
	 */
	private class StoreVisitor extends DbElementVisitor {
		private Stack stack = new Stack();
		private Stack elementStack = new Stack();
		private PersistableData current;
		private IDbElement currentElement;
		
		public StoreVisitor(IProgressMonitor monitor, int ticks, PersistableData root, IDbElement rootElement) {
			super(monitor, ticks);
			this.current = root;
			this.currentElement = rootElement;
		}
		
		protected boolean visitServer(IDatabase database) {
			PersistableData subnode;
			IDbElement element;
			ITable[] pers = database.getPersistedQueries();
			
			for (int i = 0; i < pers.length; i++) {
				element = pers[i];
				subnode = current.createChild("persisted");
				subnode.putString("id", element.getName());
				// The query text travels in user data slot 257, the same slot updateCacheEntry
				// fills when reading.
				subnode.putString("query", (String)element.getUserData(ITable.KEY_QUERY));
			}
			
			saveUserData((DbElement)database, current);
			return true;
		}
		
		protected boolean visitCatalog(ICatalog catalog) {
			checkStack(catalog);
			PersistableData subnode = current.createChild("catalog");
			subnode.putString("id", catalog.getName());
			stack.push(current);
			elementStack.push(currentElement);
			current = subnode;
			currentElement = catalog;
			saveUserData((DbElement)catalog, subnode);
			return true;
		}
		
		protected boolean visitSchema(ISchema schema) {
			checkStack(schema);
			PersistableData subnode = current.createChild("schema");
			subnode.putString("id", schema.getName());
			stack.push(current);
			elementStack.push(currentElement);
			current = subnode;
			currentElement = schema;
			saveUserData((DbElement)schema, subnode);
			return true;
		}
		
		protected boolean visitTable(ITable table) {
			checkStack(table);
			PersistableData subnode = current.createChild("table");
			int type = table.getTableType();
			subnode.putString("id", table.getName());
			subnode.putString("desc", table.getRemarks());
			// Type 1 is omitted on write, and readTable supplies 1 when the attribute is absent.
			// Both defaults must change together.
			if (type != ITable.TABLE_TYPE_TABLE) {
				subnode.putInteger("type", type);
			}
			saveUserData((DbElement)table, subnode);
			// The table becomes the parent of the column, key and index nodes that follow.
			stack.push(current);
			elementStack.push(currentElement);
			current = subnode;
			currentElement = table;
			return true;
		}
		
		protected boolean visitColumn(IColumn column) {
			PersistableData subnode = current.createChild("column");
			String def = column.getDefaultValue();
			int nullable = column.isNullable() ? 1 : 0;
			int pk = column.isPrimaryKey() ? 1 : 0;
			int fk = column.isForeignKey() ? 1 : 0;
			int unique = column.isUnique() ? 1 : 0;
			
			subnode.putString("id", column.getName());
			subnode.putString("desc", column.getRemarks());
			
			int type = column.getDataType();
			subnode.putInteger("type", type);
			subnode.putString("tname", column.getTypeName());
			subnode.putInteger("length", column.getLength());
			if (def != null) {
				subnode.putString("default", def);
			}
			// Zero flags are omitted. readColumns treats a missing flag as 0, that is false.
			if (nullable != 0) {
				subnode.putInteger("nullable", nullable);
			}
			if (pk != 0) {
				subnode.putInteger("pk", pk);
			}
			if (fk != 0) {
				subnode.putInteger("fk", fk);
			}
			if (unique != 0) {
				subnode.putInteger("unique", unique);
			}
			
			saveUserData((DbElement)column, subnode);
			return true;
		}
		
		protected boolean visitPrimaryKey(IPrimaryKeyRef pkref) {
			PersistableData subnode = current.createChild("pkref");
			int delRule = pkref.getDeleteRule();
			int updRule = pkref.getUpdateRule();
			int deferr = pkref.getDeferrability();
			
			subnode.putString("id", pkref.getName());			
			// Rules are written only when positive. Readers default a missing rule to 0.
			if (delRule > 0) {
				subnode.putInteger("delrule", delRule);
			}
			if (updRule > 0) {
				subnode.putInteger("updrule", updRule);
			}
			if (deferr > 0) {
				subnode.putInteger("deferr", deferr);
			}
			subnode.putString("columns", append(pkref.getColumns()));
			
			IKeyRef.IRefTable[] refTabs = pkref.getReferenceTables();
			PersistableData refData;
			if (refTabs.length == 0) {
				// Returning false keeps the visitor from descending into the key's children. The
				// key's columns are already stored in the "columns" attribute.
				return false;
			}		
			IKeyRef.IRefTable table;

			for (int i = 0; i < refTabs.length; i++) {
				refData = subnode.createChild("referrer");
				table = refTabs[i];
				refData.putString("id", table.getName());
				refData.putString("catalog", table.getOrigin().getCatalogName());
				refData.putString("schema", table.getOrigin().getSchemaName());
				refData.putString("columns", append(table.getReferrer()));
			}
			return false;
		}

		protected boolean visitForeignKey(IForeignKeyRef fkref) {
			PersistableData subnode = current.createChild("fkref");
			int delRule = fkref.getDeleteRule();
			int updRule = fkref.getUpdateRule();
			int deferr = fkref.getDeferrability();
			
			subnode.putString("id", fkref.getName());			
			if (delRule > 0) {
				subnode.putInteger("delrule", delRule);
			}
			if (updRule > 0) {
				subnode.putInteger("updrule", updRule);
			}
			if (deferr > 0) {
				subnode.putInteger("deferr", deferr);
			}
			subnode.putString("columns", append(fkref.getColumns()));
			PersistableData refencer = subnode.createChild("reference");
			IKeyRef.IRefTable ref = fkref.getReference();
			
			refencer.putString("id", ref.getName());
			refencer.putString("catalog", ref.getOrigin().getCatalogName());
			refencer.putString("schema", ref.getOrigin().getSchemaName());
			refencer.putString("columns", append(fkref.getReference().getReferrer()));
			return false;
		}
		
		protected boolean visitIndex(IIndex index) {
			PersistableData data = current.createChild("index");
			int type = index.getIndexType();
			int pages = index.getPages();
			int card = index.getCardinality();
			int uniq = index.isUnique() ? 1 : 0;
			IIndex.IIndexColumn[] col = index.getColumns();

			data.putString("id", index.getName());
			data.putString("columns", append(col));
			data.putString("filter", index.getFilterCond());
			data.putString("qualifier", index.getQualifier());
			// seqs and poss are comma-joined lists parallel to "columns". For example, two columns
			// with sequences a and d at positions 1 and 2 give seqs "a,d" and poss "1,2".
			StringBuffer seqs = new StringBuffer();
			StringBuffer poss = new StringBuffer();
			for (int i = 0; i < col.length; i++) {
				if (i > 0) {
					seqs.append(',');
					poss.append(',');
				}
				seqs.append(col[i].getSortSequence());
				poss.append(col[i].getPosition());
			}
			data.putString("seqs", seqs.toString());
			data.putString("poss", poss.toString());
			
			if (type > 0) {
				data.putInteger("type", type);
			}
			if (pages > 0) {
				data.putInteger("pages", pages);
			}
			if (card > 0) {
				data.putInteger("card", card);
			}
			if (uniq > 0) {
				data.putInteger("uniq", uniq);
			}
			return false;
		}
		
		public boolean visit(IDbElement element) {
			// A container that is not offline available is skipped together with its whole
			// subtree.
			if (element instanceof IContainer && !element.isOffLineAvailable()) {
				return false;
			}
			return super.visit(element);
		}
		
		/**
		 * Realigns the parent stacks before a catalog, schema or table is written. When the new
		 * element's type is not above the current element's type, the current node is not its
		 * parent. Entries are popped until the current element's container equals the new
		 * element's container, and one more pop then makes the enclosing node current again.
		 */
		private void checkStack(IDbElement element) {
			if (currentElement.getType() >= element.getType()) {
				while (currentElement.getContainer() != null && !currentElement.getContainer().equals(element.getContainer())) {
					currentElement = currentElement.getContainer();
					stack.pop();
					elementStack.pop();
				}
			
				current = (PersistableData)stack.pop();
				currentElement = (IDbElement)elementStack.pop();
			}
		}
		
		private void saveUserData(DbElement element, PersistableData subnode) {
			if (element.keys == null) {
				return;
			}
			PersistableData node;
			Object value;
			for (int i = 0; i < element.keys.length; i++) {
				node = subnode.createChild("user");
				node.putInteger("key", element.keys[i]);
				value = element.values[i];
				// Booleans are stored as 1/0 and any other object as its String.valueOf text.
				// readUserData restores only Integer or String.
				if (value instanceof Integer) {
					node.putInteger("value", ((Integer)value).intValue());
				} else if (value instanceof Boolean) {
					node.putInteger("value", ((Boolean)value).booleanValue() ? 1 : 0);
				} else {
					node.putString("value", String.valueOf(value));
				}
			}
		}
		
		private String append(IDbElement[] elements) {
			StringBuffer sb = new StringBuffer();
			IDbElement cur;
			for (int i = 0; i < elements.length; i++) {
				cur = elements[i];
				// Null entries are skipped. For example, names A and B give "A,B".
				if (cur != null) {
					if (i > 0) {
						sb.append(',');
					}
					sb.append(cur.getName());
				}
			}
			return sb.toString();
		}
		
	}
	
	private static final IPath CACHE_LOCATION = DbEditCore.getDefault().getStateLocation().append(CACHE_DIR);
	private static final String STRUCTURE_ERROR_MSG = "Illegal cache structure";
	
	/**
	 * Plugin version
	 */
	private static final String VERSION = DbEditCore.getDefault().getBundle().getHeaders().get("Bundle-Version");
	
	/**
	 * Cache timing output requires both core debugging and the "dbedit.core/cache" option to be
	 * true.
	 */
	private static final boolean DEBUG = DbEditCore.getDefault().isDebugging() && Boolean.valueOf(Platform.getDebugOption("dbedit.core/cache")).booleanValue();

	/**
	 * Package protected constructor.
	 */
	FileSystemManager() {
	}
	
	/**
	 * Returns the catalogs defined for the given database.
	 * 
	 * @param database Associated database
	 * @return List of ICatalog instances
	 * @throws DataException Reading error
	 */
	public List getCatalogs(Database database) throws DataException {
		List ret = new ArrayList();
		PersistableData data = getCachedDesc(database);
		
		if (data != null) {
			PersistableData[] catalogs = data.getChildren("catalog");
			Catalog catalog;
			for (int i = 0; i < catalogs.length; i++) {
				// Returns an empty list when no cache data is available.
				ret.add(catalog = new Catalog(catalogs[i].getString("id"), database));
				readUserData(catalog, catalogs[i]);
				catalog.setOffLineAvailable(true);
			}
			return ret;
		}
		
		return ret;
	}
	
	/**
	 * Returns the cached tables belonging to the given catalog, schema and database.
	 * 
	 * @param catalog Associated ICatalog
	 * @param schema Associated ISchema
	 * @param database Associated IDatabase
	 * @return ITable instances
	 * @throws DataException Reading error
	 */
	public List getTables(Catalog catalog, Schema schema, Database database) throws DataException {
		return internalGetTables(catalog, schema, database, new ArrayList());
	}
	
	private List internalGetTables(Catalog catalog, Schema schema, Database database, List searchTables) throws DataException {
		PersistableData data = getCachedDesc(database);
		List ret = new ArrayList();
		PersistableData[] schemas;
		
		schemas = internalGetCatalogChildren(catalog, database, "schema");
		
		// If the catalog holds schemas, tables are read from the matching schema. Otherwise they
		// are read from the catalog, or from the database root when the catalog has no table
		// children. When no cache data exists, schemas is empty, so this branch returns no tables.
		if (data == null || schemas.length != 0) {
			String schemaName = schema != null ? schema.name : null;
			String sName;
			PersistableData[] tables;
			Table table;
			for (int i = 0; i < schemas.length; i++) {
				sName = schemas[i].getString("id");
				Assert.isNotNull(sName, STRUCTURE_ERROR_MSG + ", schema has no id attribute");
				
				if (sName.equals(schemaName)) {
					tables = schemas[i].getChildren("table");
					for (int j = 0; j < tables.length; j++) {
						table = readTable(tables[j], catalog, schema, database);
						ret.add(table);
					}
				}
			}
		} else {
			schemas = internalGetCatalogChildren(catalog, database, "table");
			if (schemas.length == 0) {
				schemas = data.getChildren("table");
			}
			Table table;
			for (int i = 0; i < schemas.length; i++) {
				table = readTable(schemas[i], catalog, schema, database);
				ret.add(table);
			}
		}
		
		// searchTables gathers every table read during one top-level lookup. Key readers call back
		// into internalGetTable, which checks this list first. If the first table read here is
		// already in the list, its constraints are not read a second time, which ends the
		// recursion between tables that refer to each other.
		if (ret.size() > 0 && searchTables.contains(ret.get(0))) {
			return ret;
		}
		
		searchTables.addAll(ret);
		// Read all other information related to the tables (columns are read on creation of the tables and are already set here)
		int n = ret.size();
		CacheTable table;
		for (int i = 0; i < n; i++) {
			table = (CacheTable)ret.get(i);
			readUserData(table, table.fData);
			readPkConstraints(table, table.fData, searchTables);
			readFkConstraints(table, table.fData, searchTables);
			readIndexes(table, table.fData);
			// The XML node is needed only until the constraints and indexes are read. Clearing it
			// releases the parsed subtree held by the table.
			table.fData = null;
		}
		
		return ret;
	}
	
	/**
	 * Returns all schemas belonging to the given catalog and database.
	 * 
	 * @param catalog Associated ICatalog
	 * @param database Associated DbEdit core representation of a database definition, i.e. Database
	 * @return ISchema instances
	 * @throws DataException Reading error
	 */
	public List getSchemas(Catalog catalog, Database database) throws DataException {
		List ret = new ArrayList();
		
		PersistableData[] schemas = internalGetCatalogChildren(catalog, database, "schema");
		
		Schema schema;
		for (int i = 0; i < schemas.length; i++) {
			ret.add(schema = new Schema(schemas[i].getString("id"), catalog, database));
			readUserData(schema, schemas[i]);
			schema.setOffLineAvailable(true);
		}
		return ret;
	}
	
	/**
	 * Returns all instances of the given child type
	 * for the given instances.
	 * 
	 * @param catalog may be <code>null</code>
	 * @param database Database to be queried
	 * @param childType
	 * @return PersistableData[]
	 */
	private PersistableData[] internalGetCatalogChildren(Catalog catalog, Database database, String childType) {
		PersistableData data = getCachedDesc(database);
		
		if (data == null) {
			return new PersistableData[0];
		}
		
		PersistableData[] catalogs = data.getChildren("catalog");
		String catalogName = catalog != null ? catalog.name : null;
		
		if (catalogs.length > 0) {
			String cName;
			for (int i = 0; i < catalogs.length; i++) {
				cName = catalogs[i].getString("id");
				Assert.isNotNull(cName, STRUCTURE_ERROR_MSG + ", catalog has no id attribute");
				
				// A null catalog selects the first catalog node. If no name matches, data stays
				// the database root, and its children are returned instead.
				if (catalogName == null || catalogName.equals(cName)) {
					data = catalogs[i];
					break;
				}
			}
		}
		
		return data.getChildren(childType);
	}
	
	/**
	 * Drops the cached structure data of the IDatabase instance associated with <code>element</code>.
	 * Call this function if the database structure has been changed by DbEdit.
	 * 
	 * @param element Element adaptable to IDatabase
	 * @throws DataException Reading error
	 */
	public void invalidate(IDbElement element) throws DataException {
		Assert.isNotNull(element);
		IDatabase database = element.getAdapter(IDatabase.class);
		
		if (database == null) {
			return;
		}
		CacheEntry entry = (CacheEntry)fCache.get(database.getConfiguration());
		if (entry == null) {
			return;
		}
		// Only the parsed tree is dropped. fFile stays set, so the next getCachedDesc reads the
		// file again.
		entry.fData = null;
	}
	
	/**
	 * Updates the standard cache for the given Database.
	 * 
	 * @param database Database to be stored on the file system
	 * @param monitor Progress monitor being updated during the cache update
	 * @param visibleTicks Amount of monitor work visible to the user
	 * @throws DataException Query/parsing error
	 * @throws IOException File system error
	 */
	public void save(Database database, IProgressMonitor monitor, int visibleTicks) throws DataException, IOException {
		Assert.isNotNull(database);
		IProgressMonitor subMonitor = monitor;
		// Falls back to a fresh entry for a configuration without one. Its file path is set on the
		// entry during saveXml.
		CacheEntry entry = (CacheEntry)fCache.get(database.getConfiguration());
		if (entry == null) {
			entry = new CacheEntry(database);
		}
		
		if (subMonitor != null) {
			// The sub-monitor takes visibleTicks of the caller's work. saveXml spreads 250 ticks
			// over the traversal.
			subMonitor = new SubProgressMonitor(subMonitor, visibleTicks);		
		}
		try {
			saveXml(entry, subMonitor, 250);
		} finally {
			if (subMonitor != null) {
				subMonitor.done();
			}
		}
	}
	
	/**
	 * Scans this components cache directory.
	 */
	private void scanCacheLocation() {
		long time = System.currentTimeMillis();
		File dir = CACHE_LOCATION.toFile();
		File[] files = dir.listFiles();
		// listFiles returns null when the cache directory does not exist yet. In that case nothing
		// is read.
		if (files == null) {
			return;
		}
		File file;
		
		for (int i = 0; i < files.length; i++) {
			file = files[i];

			if (file != null && file.isFile()) {
				scanXml(null, file);
			}
		}
		
		if (DEBUG) {
			System.out.println("Read complete table cache: " + (System.currentTimeMillis() - time) + "ms");
		}
	}
	
	/**
	 * Reads the cache file referenced by <code>entry</code>.
	 * 
	 * @param entry XML cache entry holding a database identifier
	 */
	private void assignXml(CacheEntry entry) {
		// Reads the file only once per entry. A non-null fData means the file was already read,
		// and invalidate clears it to force a re-read.
		if (entry == null || entry.fFile == null || entry.fData != null) {
			return;
		}
		scanXml(entry, entry.fFile);
	}
	
	/**
	 * Reads the given XML file.
	 * 
	 * @param entry XML cache entry holding a database identifier
	 * @param file XML file to be read
	 */
	private void scanXml(CacheEntry entry, File file) {
		long time = System.currentTimeMillis();
		Reader reader = null;
		
		try {
			reader = new FileReader(file);
		} catch (FileNotFoundException e) {
			return;
		}
		
		PersistableData data = null;
		try {
			data = PersistableData.createReadRoot(reader);
		} catch (DataException e) {
			// Stop processing
			ErrorHandler.logError("Error reading cache " + file, e);
			return;
		} finally {
			try {
				reader.close();
			} catch (IOException io) {}
		}
		
		String id = data.getString("id");
		// During a directory scan the entry is found through the configuration named by the file's
		// id. Files whose configuration has no entry, or whose id differs from the database name,
		// are ignored.
		if (entry == null) {
			IConfiguration configuration = DbEditCore.getConfigManager().getConfiguration(id);
			entry = (CacheEntry)fCache.get(configuration);
		}
		
		if (entry == null || !entry.fDatabase.getName().equals(id)) {
			return;
		}
		
		entry.fFile = file;
		entry.fData = data;
		if (DEBUG) {
			System.out.println("Read cache for " + entry.fDatabase + " from " + file.getName() + ": " + (System.currentTimeMillis() - time) + "ms");
		}
	}
	
	/**
	 * Reads the XML values to create a table.
	 * 
	 * @param data Transient XML node holding the database descriptor
	 * @param catalog Parent catalog or <code>null</code>
	 * @param schema Parent schema or <code>null</code>
	 * @return Table
	 */
	private Table readTable(PersistableData data, Catalog catalog, Schema schema, Database database) {
		Integer type = data.getInteger("type");
		// A missing type defaults to 1, matching its omission in visitTable.
		Table table = new CacheTable(this, data, data.getString("id"), catalog, schema, type != null ? type.intValue() : ITable.TABLE_TYPE_TABLE, database);
		table.remarks = data.getString("desc");
		
		readColumns(table, data);
		table.setOffLineAvailable(true);
		return table;
	}
	
	/**
	 * Reads all columns of the desc node and adds them to the given table.
	 * 
	 * @param table Parent table
	 * @param desc Parent data node
	 */
	private void readColumns(Table table, PersistableData desc) {
		PersistableData[] cols = desc.getChildren("column");
		PersistableData subnode;
		
		for (int i = 0; i < cols.length; i++) {
			subnode = cols[i];
			Integer type = subnode.getInteger("type");
			Integer length = subnode.getInteger("length");
			Integer nullable = subnode.getInteger("nullable");
			Integer pk = subnode.getInteger("pk");
			Integer fk = subnode.getInteger("fk");
			Integer unique = subnode.getInteger("unique");
			
			// Missing numeric attributes default to 0 and missing flags to false, mirroring the
			// writer's omission of zero values.
			Column column = new Column(
				subnode.getString("id"),
				subnode.getString("tname"),
				type != null ? type.intValue() : 0,
				length != null ? length.intValue() : 0,
				(nullable != null ? nullable.intValue() : 0) != 0,
				(pk != null ? pk.intValue() : 0) != 0,
				(fk != null ? fk.intValue() : 0) != 0,
				(unique != null ? unique.intValue() : 0) != 0, 
				subnode.getString("default"), 
				table,
				subnode.getString("desc"));
			readUserData(column, subnode);
			table.addColumn(column);
		}
	}
	
	/**
	 * Returns columns from <code>table</code> whose name is contained in <code>columnNames</code>.
	 * 
	 * @param columnNames Comma separated string holding column names
	 * @param table All columns of this table will be queried
	 * @return IColumn array
	 */
	private IColumn[] splitColumns(String columnNames, Table table) {
		List ret = new ArrayList();
		StringTokenizer tkz;
		
		if (columnNames != null && table != null) {
			tkz = new StringTokenizer(columnNames, ",");
			IColumn column;
	
			while (tkz.hasMoreTokens()) {
				column = null;
				try {
					// Names that fail lookup or match no column are dropped, so the result can be
					// shorter than the name list.
					column = table.getColumn(tkz.nextToken());
				} catch (DataException e) {
					ErrorHandler.handle(e);
				}
				if (column != null) {
					ret.add(column);
				}
			}
		}
		return (IColumn[])ret.toArray(new IColumn[ret.size()]);
	}
	
	/**
	 * Helper method to split a comma separated string
	 * into an array.
	 * 
	 * @param string String holding comma separated items
	 * @return String[] containing all items
	 */
	private String[] split(String string) {
		List list = new ArrayList();
		StringTokenizer tkz;
		
		if (string != null) {
			// StringTokenizer skips empty tokens. For example, "1,,2" yields ["1","2"], and null
			// or "" yields an empty array.
			tkz = new StringTokenizer(string, ",");
			while (tkz.hasMoreTokens()) {
				list.add(tkz.nextToken());
			}
		}
		return (String[])list.toArray(new String[list.size()]);
	}
	
	/**
	 * Reads all primary key constraints contained in <code>desc</code>.
	 * 
	 * @param table
	 * @param desc
	 */
	private void readPkConstraints(Table table, PersistableData desc, List searchTables) {
		PersistableData[] pkConstraints = desc.getChildren("pkref");
		if (pkConstraints.length == 0) {
			// Arrays.asList gives a fixed-size list. In this case the loop below adds nothing, so
			// the table holds an empty list instead of null.
			table.primaryKeyRefs = Arrays.asList(new Object[0]);
		}
		
		PersistableData subnode, refData;
		PrimaryKeyRef ref;
		Table refTable;
		for (int i = 0; i < pkConstraints.length; i++) {
			subnode = pkConstraints[i];
			Integer delRule = subnode.getInteger("delrule");
			Integer updRule = subnode.getInteger("updrule");
			Integer deferr = subnode.getInteger("deferr");
			
			table.addPrimaryKey(ref = new PrimaryKeyRef(
					subnode.getString("id"),
					table,
					(short)(delRule != null ? delRule.intValue() : 0),
					(short)(updRule != null ? updRule.intValue() : 0),
					(short)(deferr != null ? deferr.intValue() : 0)
			));
			
			PersistableData[] refChildren = subnode.getChildren("referrer");
			String tName, cName, sName;
			for (int j = 0; j < refChildren.length; j++) {
				refData = refChildren[j];
				tName = refData.getString("id");
				cName = refData.getString("catalog");
				sName = refData.getString("schema");
				refTable = internalGetTable(findCatalog(cName, table), findSchema(cName, sName, table), tName, table.database, searchTables);
				if (refTable != null) {
					IColumn[] columns = splitColumns(subnode.getString("columns"), table);
					IColumn[] refColumns = splitColumns(refData.getString("columns"), refTable);
					for (int k = 0; k < refColumns.length; k++) {
						// If the referrer lists more columns than the key, key columns are reused
						// cyclically. For example, key columns [ID] with referrer columns [A,B]
						// give the pairs (ID,A) and (ID,B).
						ref.addColumnPair(columns[k % columns.length], refColumns[k], true);
					}
				} else {
					// Referring table not offline available
					ErrorHandler.warn("Referring table not offline available: " + table.database.getName() + "/" + table.database.removeQuotes(table.database.getCompleteTableName(cName, sName, tName)));
				}
			}
			ref.setOffLineAvailable(true);
		}
	}
	
	/**
	 * Reads all foreign key constraints contained in <code>desc</code>.
	 * 
	 * @param table
	 * @param desc
	 */
	private void readFkConstraints(Table table, PersistableData desc, List searchTables) {
		PersistableData[] fkConstraints = desc.getChildren("fkref");
		if (fkConstraints.length == 0) {
			table.foreignKeyRefs = Arrays.asList(new Object[0]);
		}
		PersistableData subnode, refData;
		ForeignKeyRef ref;
		Table referenceTable;
		
		for (int i = 0; i < fkConstraints.length; i++) {
			subnode = fkConstraints[i];
			refData = subnode.getChild("reference");
			if (refData == null) {
				continue;
			}
			String tName = refData.getString("id");
			String cName = refData.getString("catalog");
			String sName = refData.getString("schema");

			referenceTable = internalGetTable(findCatalog(cName, table), findSchema(cName, sName, table), tName, table.database, searchTables);
			if (referenceTable == null) {
				ErrorHandler.warn("Reference table not offline available: " + table.database.getName() + "/" + table.database.removeQuotes(table.database.getCompleteTableName(cName, sName, tName)));
				continue;
			}

			Integer delRule = subnode.getInteger("delrule");
			Integer updRule = subnode.getInteger("updrule");
			Integer deferr = subnode.getInteger("deferr");

			IColumn[] columns = splitColumns(subnode.getString("columns"), table);
			IColumn[] referenceColumns = splitColumns(refData.getString("columns"), referenceTable);

			ref = new ForeignKeyRef(
					subnode.getString("id"),
					table,
					(short)(delRule != null ? delRule.intValue() : 0),
					(short)(updRule != null ? updRule.intValue() : 0),
					(short)(deferr != null ? deferr.intValue() : 0)
			);
			
			table.addForeignKey(ref);
			// Columns are paired by position, up to the shorter of the two lists. Surplus names on
			// either side are ignored.
			for (int j = 0; j < columns.length && j < referenceColumns.length; j++) {
				ref.addColumnPair(columns[j], referenceColumns[j], true);
			}
			ref.setOffLineAvailable(true);
		}
	}
	
	/**
	 * Reads all user data on <code>desc</code>.
	 * 
	 * @param db
	 * @param desc
	 */
	private void readUserData(DbElement db, PersistableData desc) {
		PersistableData[] datum = desc.getChildren("user");
		PersistableData user;
		
		for (int i = 0; i < datum.length; i++) {
			user = datum[i];
			Integer key = user.getInteger("key");
			if (key != null) {
				String stringVal = user.getString("value");
				try {
					// Any value that parses as an integer comes back as an Integer, otherwise as a
					// String. Booleans saved as 1/0 are therefore read back as Integer 1 or 0, not
					// as Boolean.
					db.setUserData(key.intValue(), new Integer(stringVal), false);
				} catch (Exception e) {
					db.setUserData(key.intValue(), stringVal, false);
				}
			}
		}
	}
	
	/**
	 * Reads a single table for the given database definition.
	 * 
	 * @param catalog Table catalog name or <code>null</code>
	 * @param schema Table schema name or <code>null</code>
	 * @param name Table name, should <b>not</b> be <code>null</code>
	 * @param database Database definition
	 * @return ITable
	 */
	public Table getTable(Catalog catalog, Schema schema, String name, Database database) {
		return internalGetTable(catalog, schema, name, database, new ArrayList());
	}
	
	private Table internalGetTable(Catalog catalog, Schema schema, String name, Database database, List searchTables) {
		// Tables already read during this lookup are reused before any cache data is read again.
		Table table = findTableInList(catalog, schema, name, searchTables);
		if (table != null) {
			return table;
		}
		
		try {
			internalGetTables(catalog, schema, database, searchTables);
			return findTableInList(catalog, schema, name, searchTables);
		} catch (DataException e) {
			// Read errors are reported as "not found".
			return null;
		}
	}
	
	/**
	 * Helper method to get the Catalog implementation related to
	 * <code>catalogName</code>.
	 * 
	 * @param catalogName Name of catalog to be returned
	 * @param table Will be queried for the Catalog instance
	 * @return Catalog or <code>null</code>
	 */
	private Catalog findCatalog(String catalogName, Table table) {
		// Check for same Catalog
		Catalog ret = null;
		String cName = table.getCatalogName();

		// The == test covers two null names. Either way, the table's own catalog is reused without
		// a lookup.
		if (catalogName == cName || (catalogName != null && catalogName.equals(cName))) {
			return table.catalog;
		}
		
		ICatalog catalog = null;
		try {
			catalog = table.database.getCatalog(catalogName);
		} catch (DataException e) {
			ErrorHandler.handle(e);
		}
		if (catalog instanceof Catalog) {
			ret = (Catalog)catalog;
		}
		return ret;
	}
	
	/**
	 * Helper method to get the Schema implementation related to
	 * <code>schemaName</code>.
	 * 
	 * @param catalogName Catalog name of schema to be returned
	 * @param schemaName Name of schema to be returned
	 * @param table Will be queried for the Schema instance
	 * @return Schema or <code>null</code>
	 */
	private Schema findSchema(String catalogName, String schemaName, Table table) {
		// Check for same Catalog & Schema
		String cName = table.getCatalogName();
		String sName = table.getSchemaName();
		
		Schema ret = null;
		// The same null-aware comparison as findCatalog, applied to both the catalog and the
		// schema name.
		if (
						(catalogName == cName || (catalogName != null && catalogName.equals(cName))) && 
						(schemaName == sName || (schemaName != null && schemaName.equals(sName)))) {
			return table.schema;
		}
		
		ISchema schema = null;
		try {
			schema = table.database.getSchema(catalogName, schemaName);
		} catch (DataException e) {
			ErrorHandler.handle(e);
		}
		if (schema instanceof Schema) {
			ret = (Schema)schema;
		}
		return ret;
	}
	
	/**
	 * Finds the given table declared by the given parameters. Parameters
	 * <code>catalog</code> and/or <code>shema</code> may be <code>null</code>.
	 * 
	 * @param catalog Name of table catalog or <code>null</code>
	 * @param schema Name of table schema or <code>null</code>
	 * @param name Name of table, should not be <code>null<code>
	 * @param tables Tables to be searched for
	 * @return Table or <code>null</code>
	 */
	private Table findTableInList(Catalog catalog, Schema schema, String name, List tables) {
		String catalogName = catalog != null ? catalog.name : null;
		String schemaName = schema != null ? schema.name : null;
		int n = tables.size();
		
		Table cur;
		String cName, sName, tName;
		for (int i = 0; i < n; i++) {
			cur = (Table)tables.get(i);
			cName = cur.getCatalogName();
			sName = cur.getSchemaName();
			tName = cur.getName();
			// Names are compared with null matching only null, so a table without a catalog or
			// schema matches only a null Catalog or Schema argument.
			if (
					(cName == catalogName || (cName != null && cName.equals(catalogName))) &&
					(sName == schemaName || (sName != null && sName.equals(schemaName))) &&
					(tName == name || (tName != null && tName.equals(name)))) {
				return cur;
			}
		}
		return null;
	}
	
	/**
	 * Reads all indexes for <code>table</code>.
	 * 
	 * @param table
	 * @param subnode
	 */
	private void readIndexes(Table table, PersistableData subnode) {
		PersistableData[] indexes = subnode.getChildren("index");
		if (indexes.length == 0) {
			// Assigned only when the cache has no indexes, so the table holds an empty list rather
			// than null.
			table.indexes = new ArrayList();
		}
		
		PersistableData index;
		Index idx;
		
		for (int i = 0; i < indexes.length; i++) {
			index = indexes[i];
			Integer type = index.getInteger("type");
			Integer uniq = index.getInteger("uniq");
			Integer card = index.getInteger("card");
			Integer pages = index.getInteger("pages");
			
			idx = new Index(
					index.getString("id"),
					type != null ? type.shortValue() : 0,
					uniq != null ? uniq.intValue() > 0 : false,
					card != null ? card.intValue() : 0,
					pages != null ? pages.intValue() : 0,
					index.getString("filter"),
					table,
					index.getString("qualifier"));
			idx.setOffLineAvailable(true);
			table.addIndex(idx);
			
			IColumn[] columns = splitColumns(index.getString("columns"), table);
			String[] poss = split(index.getString("poss"));
			String[] seqs = split(index.getString("seqs"));
			
			for (int j = 0; j < columns.length; j++) {
				short pos = 0;
				try {
					if (j < poss.length) {
						pos = Short.parseShort(poss[j]);
					}
				} catch (Exception e) {
					// Ignore
				}
				// A missing or unparsable position becomes 0. A missing or empty sequence becomes
				// 'p'. Only the first character of a stored sequence is used.
				idx.columns.add(new Index.IndexColumn(idx, pos, j < seqs.length && seqs[j].length() > 0 ? seqs[j].charAt(0) : 'p', (Column)columns[j]));
			}
		}
	}
	
	/**
	 * Reads the XML entry and stores it in the database representation.
	 * 
	 * @param entry XML data entry
	 */
	private void updateCacheEntry(CacheEntry entry) {
		PersistableData desc = entry.fData;
		if (desc == null) {
			return;
		}
		
		// Database properties
		String id = desc.getString("id");
		String quote = desc.getString("quote");
		String catSep = desc.getString("catSep");
		Integer catuaInt = desc.getInteger("catState");
		Integer schemaInt = desc.getInteger("schemStat");
		
		// Without an id the file cannot be matched to a configuration.
		if (id == null) {
			// Cannot assign cache entry
			return;
		}
		
		PersistableData version = desc.getChild("version");
		if (version != null) {
			entry.fVersion = version.getTextData();
		}
		
		IConfiguration configuration = DbEditCore.getConfigManager().getConfiguration(id);
		CacheEntry configEntry = (CacheEntry)fCache.get(configuration);
		Database database = configEntry != null ? configEntry.fDatabase : null;
		
		if (database != null) {
			database.setOffLineAvailable(true);
			database.identifierQuote = quote;
			database.catSeparator = catSep;
			database.catalogInStatement = catuaInt != null ? catuaInt.intValue() > 0 : false;
			database.schemaInStatement = schemaInt != null ? schemaInt.intValue() > 0 : false;
	
			// Read user data
			readUserData(database, desc);

			PersistableData[] persisted = desc.getChildren("persisted");
			// With no persisted entries in the file, the database's existing persisted query list
			// is left unchanged.
			if (persisted.length == 0) {
				return;
			}
			
			PersistableData pers;
			if (database.persistedQueries == null) {
				database.persistedQueries = new ArrayList();
			} else {
				database.persistedQueries.clear();
			}
			
			for (int i = 0; i < persisted.length; i++) {
				pers = persisted[i];
				String persId = pers.getString("id");
				// Entries without an id are skipped, so the list can be shorter than the number of
				// stored entries.
				if (persId == null) {
					ErrorHandler.warn("Found irregular persistent entry without name");
					// Cannot read persistent query
					continue;
				}
				Table table = new DynTable(persId, ITable.TABLE_TYPE_TABLE, database);
				table.setUserData(ITable.KEY_QUERY, pers.getString("query"), false);
				table.setOffLineAvailable(true);
				database.persistedQueries.add(table);
			}
		} else {
			ErrorHandler.logError("Connection " + id + " is not configured", null);
		}
	}
	
	/**
	 * Updates the cache for the given database.
	 * 
	 * @param entry Entry to be cached
	 * @param monitor Progress monitor being updated during the cache update
	 * @param ticks Amount of monitor work visible to the user
	 * @throws DataException Query/parsing error
	 * @throws IOException File system error
	 */
	private void saveXml(CacheEntry entry, IProgressMonitor monitor, int ticks) throws DataException, IOException {
		File dir = CACHE_LOCATION.toFile();
		// The state location's cache subdirectory is created on first save.
		if (!dir.exists()) {
			dir.mkdirs();
		}

		try {
			File prevFile = entry.fFile;
			// The file name is the current time in milliseconds, so every save gets a new file.
			// The previous file is deleted only after doSave returns. If the database is not
			// offline available, nothing is written but the old file is still deleted. A later
			// read of the missing file then returns without data, because scanXml returns on
			// FileNotFoundException.
			String name = Long.toString(System.currentTimeMillis());
			entry.fFile = new File(dir, name);
			
			if (entry.fDatabase.isOffLineAvailable()) {
				doSave(entry.fFile, entry.fDatabase, monitor, ticks);
			}
			
			// Previous file is not needed anymore
			if (prevFile != null && prevFile.exists()) {
				prevFile.delete();
			}
		} catch (Exception e) {
			// Every failure, including I/O errors, is reported as a DataException.
			throw new DataException("Couldn't completely store elements", e);
		}
	}
	
	/**
	 * Updates the cache of the given database.
	 * 
	 * @param file XML file to be created
	 * @param database Database associated with <code>file</code>
	 * @param monitor Progress monitor being updated during the cache update
	 * @param ticks Amount of monitor work visible to the user
	 * @throws DataException Will most likely contain subexceptions
	 * @throws IOException File system error
	 */
	private void doSave(File file, Database database, IProgressMonitor monitor, int ticks) throws DataException, IOException {
		PersistableData desc = PersistableData.createWriteRoot("database");
		desc.putString("id", database.getName());
		desc.putString("quote", database.identifierQuote);
		desc.putString("catSep", database.catSeparator);
		desc.putInteger("catState", database.catalogInStatement ? 1 : 0);
		desc.putInteger("schemStat", database.schemaInStatement ? 1 : 0);
		// Stored so that updateCacheEntry can record which bundle version wrote the file in
		// fVersion.
		desc.createChild("version").putTextData(VERSION);
		
		IDbElementVisitor visitor = new StoreVisitor(monitor, ticks, desc, database);
		long time = System.currentTimeMillis();
		// The whole tree is built in memory before the file is opened. A failure while visiting
		// therefore creates no new file.
		database.accept(visitor);
		
		Writer writer = new FileWriter(file);
		desc.save(writer);
		writer.close();
		
		if (DEBUG) {
			System.out.println("Saved cache for " + database + " to " + file + ": " + (System.currentTimeMillis() - time) + "ms");
		}
	}
	
	/**
	 * Returns all file system cached databases.
	 * 
	 * @return IDatabase[] (never <code>null</code>)
	 */
	public IDatabase[] getDatabases() {
		// The directory is scanned once per manager, but every call re-applies the parsed data to
		// each database.
		if (!fCacheSynced) {
			scanCacheLocation();
			fCacheSynced = true;
		}
		List databases = new ArrayList();
		Iterator it = fCache.values().iterator();
		CacheEntry entry;
		
		while (it.hasNext()) {
			entry = (CacheEntry)it.next();
			updateCacheEntry(entry);
			databases.add(entry.fDatabase);
		}
		return (IDatabase[])databases.toArray(new IDatabase[databases.size()]);
	}
	
	/**
	 * Returns the content of the offline database related to <code>database</code>.
	 * 
	 * @param database Database to be queried
	 * @return PersistableData
	 */
	private PersistableData getCachedDesc(Database database) {
		CacheEntry entry = (CacheEntry)fCache.get(database.getConfiguration());
		
		if (entry == null) {
			return null;
		}
		
		// Database not available, delete cached state
		if (!database.isOffLineAvailable()) {
			entry.fData = null;
		} else {
			assignXml(entry);
		}
		
		return entry.fData;
	}
	
	/**
	 * Shutdown method. Should be called if the cache component is about do shutdown.
	 *
	 */
	public void shutdown() {
		Iterator iterator = fCache.values().iterator();
		CacheEntry entry;
		while (iterator.hasNext()) {
			entry = (CacheEntry)iterator.next();
			if (entry.fDatabase.isOffLineAvailable()) {
				if (DEBUG) {
					ErrorHandler.debug("Disconnecting from cache " + entry.fDatabase);
				}
			}
		}
		// No data is written at shutdown. Only debug output and listener removal happen here.
		DbEditCore.getConfigManager().removeConfigListener(this);
	}
	
	/**
	 * Startup method. Should be called when components is about to be started.
	 */
	public void startup() {
		// Entries for all existing configurations are created before listening, so later events
		// find them.
		IConfiguration[] all = DbEditCore.getConfigManager().getAllConfigurations();
		
		for (int i = 0; i < all.length; i++) {
			internalAddDatabase(all[i]);
		}
		DbEditCore.getConfigManager().addConfigListener(this);
	}
	
	/**
	 * Type 1 adds an entry, type 2 removes the entry and deletes its file, and type 3 rewrites the
	 * file when the name changes.
	 */
	public void configurationChanged(ConfigChangedEvent event) {
		IConfiguration configuration = event.getConfiguration();
		
		switch (event.getType()) {
			// Configuration added
			case 1:
				Assert.isNotNull(configuration);
				internalAddDatabase(configuration);
				break;
			// Configuration removed
			case 2:
				CacheEntry entry = (CacheEntry)fCache.get(configuration);
				
				if (entry == null) {
					return;
				}
				
				if (entry.fFile != null && entry.fFile.exists()) {
					entry.fFile.delete();
				}
				fCache.remove(configuration);
				break;
			// Configuration changed
			case 3:
				if ("name" != event.getField()) {
					return;
				}
				// A name change of an existent configuration causes the cache file
				// to get written with the new name
				entry = (CacheEntry)fCache.get(configuration);
				
				if (entry == null) {
					return;
				}
				
				try {
					// Written without a monitor. Failures are handled here rather than passed to
					// the event source.
					saveXml(entry, null, 1);
				} catch (Exception e) {
					ErrorHandler.handle(e);
				}
		}
	}
	
	private void internalAddDatabase(IConfiguration configuration) {
		Database database = new Database(configuration, (Dataspace)DbEditCore.getDataspace());
		fCache.put(configuration, new CacheEntry(database));
	}
}
