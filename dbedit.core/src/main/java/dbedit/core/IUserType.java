package dbedit.core;

/**
 * A user-defined type; getBaseType returns null for a plain Java structured type and an IType for
 * an SQL-based one.
 */
public interface IUserType extends IDbElement {

 
  public String getCatalogName();
        
  public String getSchemaName();
     
  public String getRemarks();

	public int getDataType();
		
	public String getClassName();
		
	/**
	 * A distinct type is based on another type.
	 * @return null for plain java structured type, a IType instance for sql based user types
	 */
	public IType getBaseType();
	
}
