package dbedit.internal.parser.ast;

import dbedit.parser.ast.AstVisitor;
import dbedit.parser.ast.IAst;
import dbedit.parser.ast.IExpressionList;

/**
 * A list of expressions: a value list, or the statements of a document.
 */
public class ExpressionList extends Expression implements IExpressionList
{
	public Ast[] expressions;

	public ExpressionList(Ast[] expressions)
	{
		this.expressions = expressions;
	}

	public IAst[] getExpressions()
	{
		return expressions;
	}

	public void accept(AstVisitor visitor)
	{
		if (visitor.visit(this))
			acceptArray(expressions, visitor);
		visitor.endVisit(this);
	}

	public String toString()
	{
		return "(" + toListString(expressions, ", ") + ")";
	}
}
