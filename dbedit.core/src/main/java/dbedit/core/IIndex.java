package dbedit.core;

/**
 * Represents a database index.
 */
public interface IIndex extends IContainer {

// CONSTANTS

	/** index type primary key (no need to create) */
  public static final short INDEX_PRIMARY_KEY = 9;
	/** index type statistical information (no need to create) */
  public static final short INDEX_STATISTICS = 0;
	/** index type clustered */
  public static final short INDEX_CLUSTERED = 1;
	/** index type hashed */
  public static final short INDEX_HASHED = 2;
	/** index type other */
  public static final short INDEX_OTHER = 3;
	
// ATTRIBUTES

// METHODS

	/**
	* Returns the table which the index is defined for.
	* 
	* @return ITable
	*/
	public ITable getTable();
	
	/**
	 * Answers whether an index is unique or not.
	 * 
	 * @return boolean
	 */
	public boolean isUnique();

	/**
	* Returns the columns which are part of the index.
	* 
	* @return IIndexColumn[]
	*/
	public IIndexColumn[] getColumns();
	
  /**
   * Determines the number of elements indexed to the table.
   */
  public int getCardinality();
  
  /**
   * Number of filled (leaf) pages of the index.
   */
  public int getPages();
	
	/**
	 * Returns an optional filter condition.
	 * Restricts the indexed elemens to indiced rows which completely match the condition.
	 */
	public String getFilterCond();
	
	/**
	 * Returns the index type.
	 */
	public short getIndexType();
  
  public String getQualifier();

// NESTED INTERFACES

	// addition attributes of an index column
	public static interface IIndexColumn extends IDbElement {
		
		/**
	   * Gets the position of the column within the index.
	   */
	  public short getPosition();
  
	  /**
	   * Sort order of this column within the index, as a single character; getPosition orders
	   * columns within the index, not within the table.
	   */
	  public char getSortSequence();
  
	  /**
	   * Table column this index column is built on, leading from an index entry back to the column
	   * itself.
	   */
	  public IColumn getReferringColumn();
	  
	}
}
