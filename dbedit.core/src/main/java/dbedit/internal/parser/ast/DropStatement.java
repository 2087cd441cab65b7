/*
 * Represents a drop statement as a packed code of object kind and drop behavior plus the dropped
 * object; the visitor sees only the object, and toString decodes the code into SQL words.
 */
package dbedit.internal.parser.ast;

import dbedit.parser.ast.AstVisitor;
import dbedit.parser.ast.IAst;
import dbedit.parser.ast.IDropStatement;

public class DropStatement extends Expression implements IDropStatement
{
	/**
	 * Indexed by the kind taken from the low four bits; slot 0 is null, so a zero kind prints no
	 * keyword.
	 */
	static final String[] OBJECTS = { null, "schema", "table", "view", "domain", "index" };

	/**
	 * The object kind (low bits, 1 to 5) plus CASCADE or RESTRICT.
	 */
	public int type;
	public Ast object;

	public DropStatement(int type, Ast object)
	{
		this.type = type;
		this.object = object;
	}

	public int getType()
	{
		return type;
	}

	public IAst getObject()
	{
		return object;
	}

	public void accept(AstVisitor visitor)
	{
		if (visitor.visit(this))
			acceptSingle(object, visitor);
		visitor.endVisit(this);
	}

	/**
	 * Example: "drop table t cascade".
	 */
	public String toString()
	{
		int kind = type & 0xf;
		StringBuffer sb = new StringBuffer("drop ");
		// Kinds 6 to 15 fall outside the table and are skipped rather than throwing.
		if (kind < OBJECTS.length && OBJECTS[kind] != null)
			sb.append(OBJECTS[kind]).append(' ');
		sb.append(object);
		// If both bits are set, cascade wins.
		if ((type & CASCADE) > 0)
			sb.append(" cascade");
		else if ((type & RESTRICT) > 0)
			sb.append(" restrict");
		return sb.toString();
	}
}
