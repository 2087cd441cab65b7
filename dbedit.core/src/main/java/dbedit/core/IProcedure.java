package dbedit.core;

/**
 * A stored procedure; getProcedureType holds an IDbMetaData code.
 */
public interface IProcedure extends IDbElement {

  public String getCatalogName();
  
  public String getSchemaName();
  
  public String getRemarks();
  
  /**
   * The proceduer type according to IDbMetaData.
   */
  public int getProcedureType();
}
