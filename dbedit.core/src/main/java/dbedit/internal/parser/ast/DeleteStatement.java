/*
 * Holds the target table and the optional search condition of a delete statement, hands both to a
 * visitor in that order, and renders them back as SQL text.
 */
package dbedit.internal.parser.ast;

import dbedit.parser.ast.AstVisitor;
import dbedit.parser.ast.IAst;
import dbedit.parser.ast.IDeleteStatement;

public class DeleteStatement extends Expression implements IDeleteStatement
{
	public Ast table;
	/**
	 * The search condition, or null.
	 */
	public Ast whereClause;

	public DeleteStatement(Ast table, Ast whereClause)
	{
		this.table = table;
		this.whereClause = whereClause;
	}

	public IAst getTable()
	{
		return table;
	}

	public IAst getWhereClause()
	{
		return whereClause;
	}

	public void accept(AstVisitor visitor)
	{
		// Children are visited only when visit returns true; endVisit runs either way.
		if (visitor.visit(this))
		{
			acceptSingle(table, visitor);
			acceptSingle(whereClause, visitor);
		}
		visitor.endVisit(this);
	}

	public String toString()
	{
		return "delete from " + table + (whereClause != null ? " where " + whereClause : "");
	}
}
