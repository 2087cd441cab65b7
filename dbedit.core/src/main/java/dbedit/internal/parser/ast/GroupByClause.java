/*
 * Reuses its superclass's expression list for the grouping columns, but prints them after "group
 * by" without the parentheses the superclass adds.
 */
package dbedit.internal.parser.ast;

import dbedit.parser.ast.AstVisitor;
import dbedit.parser.ast.IGroupByClause;

public class GroupByClause extends ExpressionList implements IGroupByClause
{
	public GroupByClause(Ast[] columnRefs)
	{
		super(columnRefs);
	}

	public void accept(AstVisitor visitor)
	{
		if (visitor.visit(this))
			acceptArray(expressions, visitor);
		visitor.endVisit(this);
	}

	public String toString()
	{
		return "group by " + toListString(expressions, ", ");
	}
}
