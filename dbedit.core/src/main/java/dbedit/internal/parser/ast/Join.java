/*
 * Describes the right-hand side of a join: the joined table, an optional using column list, an
 * optional on condition, and a bit set that selects the join kind. Visiting goes table, then
 * columns, then condition; toString rebuilds the SQL from the bits.
 */
package dbedit.internal.parser.ast;

import dbedit.parser.ast.AstVisitor;
import dbedit.parser.ast.IAst;
import dbedit.parser.ast.IJoin;

/**
 * A join with the table on its right side.
 */
public class Join extends Expression implements IJoin
{
	/**
	 * Bits of the IJoin constants.
	 */
	public int type;
	public Ast table, columns[], condition;

	/**
	 * Creates a cross join.
	 */
	public Join(Ast table)
	{
		// Sets only the CROSS_JOIN bit, with no columns and no condition.
		this(CROSS_JOIN, table, null, null);
	}

	public Join(int type, Ast table, Ast[] columns, Ast condition)
	{
		this.type = type;
		this.table = table;
		this.columns = columns;
		this.condition = condition;
	}

	public IAst getTableRef()
	{
		return table;
	}

	public int getJoinType()
	{
		return type;
	}

	public IAst[] getColumnList()
	{
		return columns;
	}

	public IAst getJoinCondition()
	{
		return condition;
	}

	public void accept(AstVisitor visitor)
	{
		if (visitor.visit(this))
		{
			acceptSingle(table, visitor);
			acceptArray(columns, visitor);
			acceptSingle(condition, visitor);
		}
		visitor.endVisit(this);
	}

	/**
	 * Example: type 0x10 | 4 with a condition gives "left outer join t on a = b".
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		if ((type & NATURAL) > 0)
			sb.append("natural ");
		// Only one of cross, union and inner is printed, checked in that order, so any later bit
		// in this chain is ignored once an earlier one matches.
		if ((type & CROSS_JOIN) > 0)
			sb.append("cross ");
		else if ((type & UNION) > 0)
			sb.append("union ");
		else if ((type & INNER_JOIN) > 0)
			sb.append("inner ");
		// Left, right and full are likewise exclusive, with left checked first; outer is added
		// independently of them.
		if ((type & LEFT_JOIN) > 0)
			sb.append("left ");
		else if ((type & RIGHT_JOIN) > 0)
			sb.append("right ");
		else if ((type & FULL_JOIN) > 0)
			sb.append("full ");
		if ((type & OUTER_JOIN) > 0)
			sb.append("outer ");
		sb.append("join ");
		sb.append(table);
		if (columns != null)
			sb.append(" using (").append(toListString(columns, ", ")).append(')');
		if (condition != null)
			sb.append(" on ").append(condition);
		return sb.toString();
	}
}
