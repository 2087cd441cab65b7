package dbedit.core;

import dbedit.core.queries.CreateTableQuery;

/**
 * Maps operations on the common JDBC database meta data to specific SQL statement variations.
 */
public interface IQueryBuilder {
	
// METHODS

	/**
	 * Sets an optional initial/default database.
	 * @param database IDatabase the connected database
	 */
	public void setInitialDatabase(IDatabase database);
	
	/**
	 * Gets the string representation of a JDBC data type code. 
	 * @param type int JDBC data type code
	 * @return string based representation which corresponds to the supplied value
	 */
	public String getTypeString(int type);
	
	/**
	 * Gets the JDBC data type constant from an JDBC data type value from meta data.
	 * @param type string-based data type value name string
	 * @return int
	 */
	public int getDataType(String type);
	
	/**
	 * Enquotes a supplied string with the supplied enquote characters.
	 * @param string the string to enquote
	 * @return String enquoted string
	 */
	public String replaceQuote(String string, String quote);
	
	/**
	 * Replaces the occurences of substring with another substring in a string.
	 * @param string String original string
	 * @param substring String the substring to replace
	 * @param rep String the substring replacing a matching (sub-)string
	 * @return String string with matching substring replaced
	 */
	public String replace(String string, String substring, String rep);
	
	/**
	 * Creates a conditional expression from an (array of) IDbElement and string-based term or an integer value term.
	 * @param term1 the first term, usually the column
	 * @param term2 the second term
	 * @param operator the operator
	 */
	public IExpression createExpression(Object term1, Object term2, int operator, int condition, boolean isPrecision, boolean isAscending, boolean isSemicolon);
	
	/**
	 * Creates a conditional expression from an (array of) IDbElement and string-based term or an integer value term.
	 * @param term1 ITerm the term to compare 
	 * @param term2 ITerm the term to compare with
	 * @param operator the operator
	 */
	public IExpression createExpression(Object term1, Object term2, int operator, boolean term2IsSubQuery);
  
  /**
   * Builds a statement to add a foreign key/constraint or to set the primary key to a table.
   */
  public String buildAlterTableStatement(IForeignKeyRef keyRef, boolean replaceQueryDelims, boolean query);
  
  /**
   * Builds a statement to add an existing index information to a table (without need for creating it).
   */
  public String buildAlterTableStatement(IIndex index, boolean replaceQueryDelims, boolean query);
  
	/**
	 * Creates a CREATE SCHEMA statement.
	 * @param catalog String catalog name
	 * @param schema String schema name
	 */
	public String buildCreateSchemaStatement(String catalog, String schema, boolean query);
  
  /**
   * Creates a CREATE INDEX statement.
   */	
  public String buildCreateIndexStatement(IIndex index, boolean replaceQueryDelims, boolean query);
	
	/**
	 * Returns the (create) statement to create a table according to the supplied query.
	 */
	public String buildCreateTableStatement(CreateTableQuery query);
	
	/**
	 * Returns the (create) statement to create a table according to the supplied table description.
	 * @param key boolean determines whether constraint definitions shall be included (if any)
	 * @param index boolean determines whether index definitions shall be included (if any)
	 * @param quote boolean indicates that quoted idntifiers are needed
	 */
	public String buildCreateTableStatement(ITable table, boolean key, boolean index, boolean quote) throws DataException;
	
	/**
	 * Returns the (insert) statement to create a row according to the supplied item.
	 * @param table ITable the table to apply the query
	 * @param item Object[] the values of type Object[] for each column of the table
	 * @param withValues if true, a statement including values will be built, without values if false
	 * @param quote indicates that quoted identifiers are needed
	 */
	public String buildInsertStatement(ITable table, Object[] item, boolean withValues, boolean quote)throws DataException;
	
	/**
	 * Determines if a type is prone to be supplied via a prepared statement 
	 */
	public boolean isParameterType(int type);

}
