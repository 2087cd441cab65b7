/*
 * Describes a data type by category code, name, parameters, precision and nullability.
 */
package dbedit.core;

public interface IType {
	
	/**
	 * The category values are distinct powers of two, so they can be combined with OR and tested
	 * bitwise without overlap.
	 */
	public static final int CHARACTER = 1;
	public static final int INT = 2;
	public static final int BINARY = 4;
	public static final int REAL = 8;
	public static final int DATETIME = 16;
	
	public int getDataType();
  
  public String getName();
  
  public String getParams();
  
  public int getPrecision();
  
  public boolean isNullable();
}
