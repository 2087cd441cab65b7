/*
 * Models an insert with a target table, an optional column list, and either a values list or a
 * query; the visitor walks them in that order, and toString emits only the parts that are not
 * null.
 */
package dbedit.internal.parser.ast;

import dbedit.parser.ast.AstVisitor;
import dbedit.parser.ast.IAst;
import dbedit.parser.ast.IInsertStatement;

public class InsertStatement extends Expression implements IInsertStatement
{
	/**
	 * columns, values and query may each be null; toString leaves out whichever is.
	 */
	public Ast table, columns[], values[], query;

	public InsertStatement(Ast table, Ast[] columns, Ast[] values, Ast query)
	{
		this.table = table;
		this.columns = columns;
		this.values = values;
		this.query = query;
	}

	public IAst getTable()
	{
		return table;
	}

	public IAst[] getColumns()
	{
		return columns;
	}

	public IAst[] getValues()
	{
		return values;
	}

	public IAst getQuery()
	{
		return query;
	}

	/**
	 * Children are visited only if visit returns true; endVisit always follows.
	 */
	public void accept(AstVisitor visitor)
	{
		if (visitor.visit(this))
		{
			acceptSingle(table, visitor);
			acceptArray(columns, visitor);
			acceptArray(values, visitor);
			acceptSingle(query, visitor);
		}
		visitor.endVisit(this);
	}

	/**
	 * Example: "insert into t (a, b) values (1, 2)".
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer("insert into ");
		sb.append(table);
		if (columns != null)
			sb.append(" (").append(toListString(columns, ", ")).append(')');
		if (values != null)
			sb.append(" values (").append(toListString(values, ", ")).append(')');
		if (query != null)
			sb.append(' ').append(query);
		return sb.toString();
	}
}
