package dbedit.core.queries;

/**
 * Column description for a query: name, type and the table the column belongs to.
 */
public class ColumnDescriptor {

// ATTRIBUTES

	private String name;
	private String catalogName;
	private String schemaName;
	private String tableName;
	private String typeString;
	private int type;
	private int typeLength;
	private boolean nullable = true;
	private boolean primaryKey;

// CONSTRUCTORS

	/**
	 * Creates a nullable column description without type.
	 */
	public ColumnDescriptor(String name, String catalogName, String schemaName, String tableName){
		this.name = name;
		this.catalogName = catalogName;
		this.schemaName = schemaName;
		this.tableName = tableName;
	}

// METHODS

	public String getName(){
		return name;
	}

	public void setName(String name){
		this.name = name;
	}

	public String getCatalogName(){
		return catalogName;
	}

	public String getSchemaName(){
		return schemaName;
	}

	public String getTableName(){
		return tableName;
	}

	/**
	 * Returns the database specific type name.
	 */
	public String getTypeString(){
		return typeString;
	}

	public void setTypeString(String typeString){
		this.typeString = typeString;
	}

	/**
	 * Returns the SQL type (java.sql.Types).
	 */
	public int getType(){
		return type;
	}

	public void setType(int type){
		this.type = type;
	}

	public int getTypeLength(){
		return typeLength;
	}

	public void setTypeLength(int typeLength){
		this.typeLength = typeLength;
	}

	public boolean isNullable(){
		return nullable;
	}

	public void setNullable(boolean nullable){
		this.nullable = nullable;
	}

	public boolean isPrimaryKey(){
		return primaryKey;
	}

	public void setPrimaryKey(boolean primaryKey){
		this.primaryKey = primaryKey;
	}
}
