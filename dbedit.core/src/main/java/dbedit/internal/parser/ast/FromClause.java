/*
 * Holds the table references of a from clause, visits them in order, and prints them back as SQL.
 */
package dbedit.internal.parser.ast;

import dbedit.parser.ast.AstVisitor;
import dbedit.parser.ast.IAst;
import dbedit.parser.ast.IFromClause;

public class FromClause extends Expression implements IFromClause
{
	public Ast[] tables;

	public FromClause(Ast[] tables)
	{
		this.tables = tables;
	}

	public IAst[] getTables()
	{
		return tables;
	}

	public void accept(AstVisitor visitor)
	{
		if (visitor.visit(this))
			acceptArray(tables, visitor);
		visitor.endVisit(this);
	}

	/**
	 * Tables are separated by ", ", a join follows its left table after a blank.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer("from ");
		// A null tables array prints just "from " instead of failing.
		for (int i = 0; tables != null && i < tables.length; i++)
		{
			// The first entry gets no separator, even when it is a Join.
			if (i > 0)
				sb.append(tables[i] instanceof Join ? " " : ", ");
			sb.append(tables[i]);
		}
		return sb.toString();
	}
}
