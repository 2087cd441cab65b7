package dbedit.core;

/**
 * Represents a database table or view.
 */
public interface ITable extends IContainer, IContent {
	
// CLASS CONSTANTS
	
	/** table type regular table  */
	public static final int TABLE_TYPE_TABLE = 1;
	/** table type view  */
	public static final int TABLE_TYPE_VIEW = 2;
	/** table type object/view alias  */
	public static final int TABLE_TYPE_ALIAS = 3;
	/** table type object/view synonym  */
	public static final int TABLE_TYPE_SYNONYM = 4;
	/** regular system table type */
	public final static int TABLE_TYPE_SYSTABLE = 5;
  /** special temporary system table type */
  public final static int TABLE_TYPE_LOCAL_TEMPORARY = 6;
  /**
   * The TABLE_TYPE_ codes run 1 to 7 and getTableType returns one of them. KEY_QUERY and
   * KEY_CHANGED start at 257, so they never collide with a table type.
   */
  public final static int TABLE_TYPE_GLOBAL_TEMPORARY = 7;
	
	/** table content set as result of a (SELECT) query */
	public static final int KEY_QUERY = 257;
	/** table content in alterd state (update/insert deleted items) */
	public static final int KEY_CHANGED = 258;
	
// METHODS
	
	/** 
	 * Deletes the specified row.
	 */
	public void deleteRow(Object[] index)throws DataException;
	
	/**
	 * Deletes the table.
	 */
	public void delete()throws DataException;

	/**
	 * Returns the name of the catalog of the table (if catalogs are supported).
	 */
	public String getCatalogName();
	
	/**
	 * Returns the column with the specified name.
	 */
	public IColumn getColumn(String name)throws DataException;
	
  /**
   * Returns a list of all columns contained in the table.
   * @return IColumn[] an array of all Columns of the table.
   */
  public IColumn[] getColumns() throws DataException;
  
	/**
	 * Gets the current database the table belongs to.
	 */
	public IDatabase getDatabase();

	/**
	 * Returns the foreign key information with the requested name.
	 * @param name the name of the requested foreign key info
	 */
	public IForeignKeyRef getForeignKeyRef(String name)throws DataException;

	/**
	 * Returns all foreign key references from this table to other tables (not primary key from other tables to this table).
   * @return IForeignKeyRef[]
	 */
	public IForeignKeyRef[] getForeignKeyRefs()throws DataException;

  /**
   * Returns a primary key refernece by name.
   */
  public IPrimaryKeyRef getPrimaryKeyRef(String name)throws DataException;

  /**
   * Returns all primary key references from this table to other tables (which might be this table itself).
   * @return IPrimaryKeyRef[]
   */
  public IPrimaryKeyRef[] getPrimaryKeyRefs()throws DataException;
  
	/**
	 * Returns a list of indexes of this table.
	 * @return IIndex[] an array of all Indexes of the table.
	 */
	public IIndex[] getIndexes()throws DataException;
  
  /**
   * Gets the primary key of the table.
   * @return IIndex the primary key
   * @throws DataException
   */
  public IIndex getPrimaryKey()throws DataException;
  
	/**
	 * Returns the name of the schema of the table (if supported).
	 */
	public String getSchemaName();

	/**
	 * Returns the table type, one of the TABLE_TYPE_ constants.
	 */
	public int getTableType();
  
	/**
	 * Inserts a new row into the table.
	 */
	public void insertRow(Object[] value)throws DataException;
	
	/**
	 * Updates a set of values in a row.
	 */
	public void update(int row, Object[] index, Object value)throws DataException;
	
	/**
	 * Returns the remarks of a table.
	 */
	public String getRemarks();
	
	/**
	 * Indicates whether the table works on a "live" buffering mechanism or not.
	 */
	public boolean isDynamic();
  
  /**
   * Update count kept by the table, separate from getRowCount, which gives the number of rows.
   */
  public int getUpdateCount();
  
  /**
   * Returns the number of rows in the table.
   * @return int the table row count 
   */
  public int getRowCount();
	
	/**
	 * Flush table contents (force reloading).
	 */
	public void flush();
}
