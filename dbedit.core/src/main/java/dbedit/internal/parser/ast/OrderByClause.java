/*
 * Stores its sort specifications in the inherited list and prints them after "order by", comma
 * separated and without the parentheses the superclass would add.
 */
package dbedit.internal.parser.ast;

import dbedit.parser.ast.AstVisitor;
import dbedit.parser.ast.IOrderByClause;

/**
 * The order by clause; its expressions are the sort specifications.
 */
public class OrderByClause extends ExpressionList implements IOrderByClause
{
	public OrderByClause(Ast[] sortSpecs)
	{
		super(sortSpecs);
	}

	public void accept(AstVisitor visitor)
	{
		if (visitor.visit(this))
			acceptArray(expressions, visitor);
		visitor.endVisit(this);
	}

	public String toString()
	{
		return "order by " + toListString(expressions, ", ");
	}
}
