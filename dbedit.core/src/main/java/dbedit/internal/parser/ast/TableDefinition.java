/*
 * Models a create table statement: a bit set for temporary scope and commit behavior, the table
 * name, and its element list. Visitors see the table, then the elements; toString rebuilds the
 * SQL.
 */
package dbedit.internal.parser.ast;

import dbedit.parser.ast.AstVisitor;
import dbedit.parser.ast.IAst;
import dbedit.parser.ast.ITableDefinition;

/**
 * A create table statement.
 */
public class TableDefinition extends Expression implements ITableDefinition
{
	/**
	 * Bits of the ITableDefinition constants.
	 */
	public int type;
	public Ast table, elements[];

	public TableDefinition(int type, Ast table, Ast[] elements)
	{
		this.type = type;
		this.table = table;
		this.elements = elements;
	}

	public int getType()
	{
		return type;
	}

	public IAst getTable()
	{
		return table;
	}

	public IAst[] getElements()
	{
		return elements;
	}

	public void accept(AstVisitor visitor)
	{
		if (visitor.visit(this))
		{
			acceptSingle(table, visitor);
			acceptArray(elements, visitor);
		}
		visitor.endVisit(this);
	}

	/**
	 * Example: "create global temporary table t (a int) on commit delete rows".
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer("create ");
		// If both bits are set, global wins over local; with neither bit set, no scope words are
		// printed.
		if ((type & GLOBAL) > 0)
			sb.append("global temporary ");
		else if ((type & LOCAL) > 0)
			sb.append("local temporary ");
		sb.append("table ");
		sb.append(table);
		if (elements != null)
			sb.append(" (").append(toListString(elements, ", ")).append(')');
		// The commit clause follows the element list; delete rows takes precedence over preserve
		// rows.
		if ((type & DELETE) > 0)
			sb.append(" on commit delete rows");
		else if ((type & PRESERVE) > 0)
			sb.append(" on commit preserve rows");
		return sb.toString();
	}
}
