/*
 * Wraps the search condition of a where clause, visits it only when visit returns true, and prints
 * it after "where ".
 */
package dbedit.internal.parser.ast;

import dbedit.parser.ast.AstVisitor;
import dbedit.parser.ast.IAst;
import dbedit.parser.ast.IWhereClause;

public class WhereClause extends Expression implements IWhereClause
{
	public Ast searchCondition;

	public WhereClause(Ast searchCondition)
	{
		this.searchCondition = searchCondition;
	}

	public IAst getSearchCondition()
	{
		return searchCondition;
	}

	public void accept(AstVisitor visitor)
	{
		if (visitor.visit(this))
			acceptSingle(searchCondition, visitor);
		visitor.endVisit(this);
	}

	public String toString()
	{
		// String concatenation prints a null condition as "where null".
		return "where " + searchCondition;
	}
}
