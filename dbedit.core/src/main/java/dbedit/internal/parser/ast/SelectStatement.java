/*
 * Pairs a query expression with an optional order by clause and renders them as one statement.
 */
package dbedit.internal.parser.ast;

import dbedit.parser.ast.AstVisitor;
import dbedit.parser.ast.IAst;
import dbedit.parser.ast.IOrderByClause;
import dbedit.parser.ast.ISelectStatement;

/**
 * A query expression with an optional order by clause.
 */
public class SelectStatement extends Expression implements ISelectStatement
{
	public Ast queryExpression;
	/**
	 * Typed as OrderByClause rather than Ast, so getOrderByClause can return it as an
	 * IOrderByClause without a cast.
	 */
	public OrderByClause orderByClause;

	/**
	 * Shorthand for a statement without ordering.
	 */
	public SelectStatement(Ast queryExpression)
	{
		this(queryExpression, null);
	}

	public SelectStatement(Ast queryExpression, OrderByClause orderByClause)
	{
		this.queryExpression = queryExpression;
		this.orderByClause = orderByClause;
	}

	public IAst getQueryExpression()
	{
		return queryExpression;
	}

	public IOrderByClause getOrderByClause()
	{
		return orderByClause;
	}

	/**
	 * The query is visited before the order by clause.
	 */
	public void accept(AstVisitor visitor)
	{
		if (visitor.visit(this))
		{
			acceptSingle(queryExpression, visitor);
			acceptSingle(orderByClause, visitor);
		}
		visitor.endVisit(this);
	}

	public String toString()
	{
		// Without ordering, the query's text is returned alone, with no trailing blank.
		if (orderByClause == null)
			return String.valueOf(queryExpression);
		return queryExpression + " " + orderByClause;
	}
}
