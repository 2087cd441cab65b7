/*
 * Base state shared by query descriptions: target catalog, schema and table names, a keyword, a
 * quoted-identifier flag and a positional list of column descriptors. Descriptors can be appended,
 * set at an index or inserted at an index, and missing slots below that index are filled with
 * null.
 */
package dbedit.core.queries;

import java.util.ArrayList;
import java.util.List;

public abstract class Query {
	
// ATTRIBUTES

	private String catalogName;
	private String schemaName;
	private String tableName;
	private String keyWord;
	private List columnDescriptors;
	private boolean quotedIdentifiers;
	
// CONSTRUCTORS	

	public Query(){
		columnDescriptors = new ArrayList();
	}
	
// METHODS

	public String getCatalogName(){
		return catalogName;	
	}
	
	public String getSchemaName(){
		return schemaName;	
	}
	
	public String getTableName(){
		return tableName;	
	}
	
	public void setCatalogName(String catalogName){
		this.catalogName = catalogName;	
	}
	
	public void setTableName(String tableName){
		this.tableName = tableName;	
	}
	
	public void setSchemaName(String schemaName){
		this.schemaName = schemaName;	
	}
	
	public String getKeyWord(){
		return keyWord;	
	}
	
	public void setKeyWord(String keyWord){
		this.keyWord = keyWord;	
	}
	
	/**
	 * Null padding slots come back as null entries in the returned array.
	 */
	public ColumnDescriptor[] getColumnDescriptors(){
		return (ColumnDescriptor[])columnDescriptors.toArray(new ColumnDescriptor[columnDescriptors.size()]);	
	}
	
	/**
	 * Pads with nulls through position so the set stays in range; e.g. size 2 and position 4 add
	 * slots 2, 3 and 4, then slot 4 is replaced. A negative position gets no padding, and set
	 * throws IndexOutOfBoundsException.
	 */
	public void setColumndDescriptor(ColumnDescriptor descriptor, int position){
		if (columnDescriptors.size()<=position)
			for (int i = columnDescriptors.size(); i<=position; i++)
				columnDescriptors.add(null);
		columnDescriptors.set(position, descriptor);
	}
	
	/**
	 * Later entries shift right; e.g. size 2 and position 4 add nulls at 2 and 3, then the
	 * descriptor lands at 4, giving size 5.
	 */
	public void insertColumnDescriptor(ColumnDescriptor descriptor, int position){
		// pad with empty slots up to the insert position
		if (columnDescriptors.size()<position)
			for (int i = columnDescriptors.size(); i<position; i++)
				columnDescriptors.add(null);
		columnDescriptors.add(position, descriptor);
	}
	
	public void addColumnDescriptor(ColumnDescriptor descriptor){
		columnDescriptors.add(descriptor);
	}
	
	/**
	 * Removes only the first equal descriptor, and the other slots, including padding nulls, shift
	 * left to close the gap.
	 */
	public void removeColumnDescriptor(ColumnDescriptor descriptor){
		columnDescriptors.remove(descriptor);	
	}
	
	public boolean useQuotedIdentifiers(){
		return quotedIdentifiers;	
	}
	
	public void setUseQuotedIdentifiers(boolean value){
		quotedIdentifiers=value;	
	}
}
