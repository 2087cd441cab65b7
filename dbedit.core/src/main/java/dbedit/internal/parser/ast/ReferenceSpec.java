/*
 * Describes the target of a foreign key: the table, an optional column list, and a bit set for the
 * match type and referential actions. The visitor sees the table, then the columns; toString
 * decodes the bits.
 */
package dbedit.internal.parser.ast;

import dbedit.parser.ast.AstVisitor;
import dbedit.parser.ast.IAst;
import dbedit.parser.ast.IReferenceSpec;

/**
 * The referenced table of a foreign key, with its columns, match type and referential action.
 */
public class ReferenceSpec extends Expression implements IReferenceSpec
{
	/**
	 * Bits of the IReferenceSpec constants.
	 */
	public int type;
	public Ast table, columns[];

	public ReferenceSpec(int type, Ast table, Ast[] columns)
	{
		this.type = type;
		this.table = table;
		this.columns = columns;
	}

	public int getType()
	{
		return type;
	}

	public IAst getTable()
	{
		return table;
	}

	public IAst[] getColumns()
	{
		return columns;
	}

	public void accept(AstVisitor visitor)
	{
		if (visitor.visit(this))
		{
			acceptSingle(table, visitor);
			acceptArray(columns, visitor);
		}
		visitor.endVisit(this);
	}

	/**
	 * Example: "t (a) match full on delete cascade".
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(table);
		if (columns != null)
			sb.append(" (").append(toListString(columns, ", ")).append(')');
		// If both bits are set, full takes precedence over partial.
		if ((type & FULL) > 0)
			sb.append(" match full");
		else if ((type & PARTIAL) > 0)
			sb.append(" match partial");
		// One action is chosen from the bits in the order cascade, set null, set default, no
		// action, and the same text follows both "on update" and "on delete".
		String action = (type & CASCADE) > 0 ? "cascade" : (type & SET_NULL) > 0 ? "set null"
			: (type & SET_DEFAULT) > 0 ? "set default" : (type & NO_ACTION) > 0 ? "no action" : null;
		if ((type & UPDATE) > 0)
			sb.append(" on update ").append(action);
		if ((type & DELETE) > 0)
			sb.append(" on delete ").append(action);
		return sb.toString();
	}
}
