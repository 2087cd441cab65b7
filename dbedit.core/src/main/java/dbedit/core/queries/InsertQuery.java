/*
 * Extends a query with an ordered list of values to insert, returned as a new Object array in the
 * order they were added.
 */
package dbedit.core.queries;

import java.util.ArrayList;
import java.util.List;

public class InsertQuery extends Query {
	
// ATTRIBUTES

	private List values;
	
// CONSTRUCTORS	
	
	public InsertQuery(){
		super();
		values = new ArrayList();
	}
	
// METHODS

	public void addValue(Object value){
		values.add(value);	
	}
	
	public Object[] getValues(){
		return values.toArray();	
	}
}
