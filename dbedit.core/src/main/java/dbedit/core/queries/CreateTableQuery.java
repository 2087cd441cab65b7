package dbedit.core.queries;

import java.util.ArrayList;
import java.util.List;

/**
 * Description of a CREATE TABLE statement: the table, its columns and its constraints.
 */
public class CreateTableQuery extends Query {

// ATTRIBUTES

	private List constraints;

// CONSTRUCTORS

	public CreateTableQuery(){
		constraints = new ArrayList();
	}

// METHODS

	public Constraint[] getConstraints(){
		return (Constraint[])constraints.toArray(new Constraint[constraints.size()]);
	}

	public void addConstraint(Constraint constraint){
		constraints.add(constraint);
	}

	public void removeConstraint(Constraint constraint){
		constraints.remove(constraint);
	}
}
