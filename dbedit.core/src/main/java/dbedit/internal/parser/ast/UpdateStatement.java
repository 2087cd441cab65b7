/*
 * Models a single-column update as four child nodes: the table, the column, the value and an
 * optional condition. accept visits them in source order when visit returns true, and calls
 * endVisit even when the children are skipped. toString turns them back into SQL text.
 */
package dbedit.internal.parser.ast;

import dbedit.parser.ast.AstVisitor;
import dbedit.parser.ast.IAst;
import dbedit.parser.ast.IUpdateStatement;

public class UpdateStatement extends Expression implements IUpdateStatement
{
	/**
	 * Only one column and value pair is held, so the set part always prints as a single
	 * assignment.
	 */
	public Ast table, column, value, condition;

	public UpdateStatement(Ast table, Ast column, Ast value, Ast condition)
	{
		this.table = table;
		this.column = column;
		this.value = value;
		this.condition = condition;
	}

	public IAst getTable()
	{
		return table;
	}

	public IAst getColumn()
	{
		return column;
	}

	public IAst getValue()
	{
		return value;
	}

	public IAst getCondition()
	{
		return condition;
	}

	public void accept(AstVisitor visitor)
	{
		if (visitor.visit(this))
		{
			acceptSingle(table, visitor);
			acceptSingle(column, visitor);
			acceptSingle(value, visitor);
			acceptSingle(condition, visitor);
		}
		visitor.endVisit(this);
	}

	/**
	 * Example: "update t set a = 1 where b = 2".
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer("update ");
		sb.append(table);
		sb.append(" set ");
		sb.append(column);
		sb.append(" = ");
		sb.append(value);
		// A null condition drops the where part, giving for example "update t set a = 1".
		if (condition != null)
			sb.append(" where ").append(condition);
		return sb.toString();
	}
}
