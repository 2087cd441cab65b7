package dbedit.core;

/**
 * A key constraint of a table: its own columns, the pairs linking them to referenced columns, and
 * the rules applied on delete, update and deferral.
 */
public interface IKeyRef extends IContainer {
	
// CONSTANTS
	public static final short RULE_NO_ACTION = 3;
	/**
	 * Rule codes 0 to 4 are the values returned by getDeleteRule and getUpdateRule.
	 */
	public static final short RULE_CASCADE = 0;
	public static final short RULE_SET_NULL = 2;
  public static final short RULE_SET_DEFAULT = 4;
	public static final short RULE_RESTRICT = 1;
	/**
	 * The DEFERRABLE_ codes 5 to 7 do not overlap the rule codes and belong to getDeferrability.
	 */
	public static final short DEFERRABLE_DEFERRED = 5;
	public static final short DEFERRABLE_IMMEDIATE = 6;
	public static final short DEFERRABLE_NO = 7;
	
	
// METHODS
  
  /**
   * Returns the table which the key reference is defined for.
   */
  public ITable getTable();
	
	/**
	* Gets the columns part of the key.
	* 
	* @return IColumn[]
	*/
	public IColumn[] getColumns();
	
	/**
	 * Returns the referenced columns.
	 * @return IColumnPair[] pairs of referring and referenced colmns
	 */
	public IColumnPair[] getPairs();
	
	/**
	 * Determines the reaction rule which applies when rows are deleted.
	 */
	public short getDeleteRule();
	
	/**
	 * Determines the reaction rule which applies when rows are updated.
	 */
	public short getUpdateRule();
			
	/**
	 * Determines whether key constraints may be deferred until end of transaction.
	 */
	public short getDeferrability();

// NESTED INTEFACES

	/**
	 * Provides information about a referenced table, must be provided for primary key.
	 */
	public static interface IRefTable extends IContainer {
		
		public IColumnPair[] getColumnPairs();
		
		public ITable getOrigin();
		
		public IColumn[] getReferrer();
		 
	}
}
