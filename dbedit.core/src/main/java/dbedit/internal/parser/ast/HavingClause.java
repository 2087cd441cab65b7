/*
 * Wraps the search condition of a having clause, passes it to the visitor only when visit returns
 * true, and prints it after the keyword.
 */
package dbedit.internal.parser.ast;

import dbedit.parser.ast.AstVisitor;
import dbedit.parser.ast.IAst;
import dbedit.parser.ast.IHavingClause;

public class HavingClause extends Expression implements IHavingClause
{
	public Ast searchCondition;

	public HavingClause(Ast searchCondition)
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
		return "having " + searchCondition;
	}
}
