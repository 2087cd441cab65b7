package dbedit.internal.parser.ast;

import dbedit.parser.ast.AstVisitor;
import dbedit.parser.ast.IExpression;
import dbedit.parser.ast.IFromClause;
import dbedit.parser.ast.ITableExpression;

/**
 * The from clause with the where, group by and having clauses that follow it.
 */
public class TableExpression extends Expression implements ITableExpression
{
	public FromClause fromClause;
	/**
	 * The clauses after the from clause, in source order, or null if there are none.
	 */
	public Expression[] projectionClauses;

	public TableExpression(FromClause fromClause, Expression[] projectionClauses)
	{
		this.fromClause = fromClause;
		this.projectionClauses = projectionClauses;
	}

	public IFromClause getFromClause()
	{
		return fromClause;
	}

	public IExpression[] getProjectionClauses()
	{
		return projectionClauses;
	}

	public void accept(AstVisitor visitor)
	{
		if (visitor.visit(this))
		{
			acceptSingle(fromClause, visitor);
			acceptArray(projectionClauses, visitor);
		}
		visitor.endVisit(this);
	}

	public String toString()
	{
		if (projectionClauses == null)
			return String.valueOf(fromClause);
		return fromClause + " " + toListString(projectionClauses, " ");
	}
}
