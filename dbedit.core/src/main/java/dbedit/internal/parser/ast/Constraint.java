/*
 * Column or table constraint node carrying a type bit set, an optional name, and subtrees for a
 * constraint expression, a check condition, value and column lists, and a referenced table. accept
 * visits these in field order when visit returns true. toString renders the constraint kind from
 * the type bits, then the trailing lists and the reference.
 */
package dbedit.internal.parser.ast;

import dbedit.parser.ast.AstVisitor;
import dbedit.parser.ast.IAst;
import dbedit.parser.ast.IConstraint;

/**
 * A column or table constraint.
 */
public class Constraint extends Expression implements IConstraint
{
	int type;
	Ast name, constraint, checkCondition, values[], columns[], reference;

	public Constraint(int type, Ast name, Ast constraint, Ast checkCondition, Ast[] values, Ast[] columns, Ast reference)
	{
		this.type = type;
		this.name = name;
		this.constraint = constraint;
		this.checkCondition = checkCondition;
		this.values = values;
		this.columns = columns;
		this.reference = reference;
	}

	public IAst getCheckCondition()
	{
		return checkCondition;
	}

	public IAst[] getColumns()
	{
		return columns;
	}

	public IAst getConstraint()
	{
		return constraint;
	}

	public IAst getName()
	{
		return name;
	}

	public IAst getReference()
	{
		return reference;
	}

	public int getType()
	{
		return type;
	}
	
	public IAst[] getValues()
	{
		return values;
	}

	public void accept(AstVisitor visitor)
	{
		if (visitor.visit(this))
		{
			acceptSingle(name, visitor);
			acceptSingle(constraint, visitor);
			acceptSingle(checkCondition, visitor);
			acceptArray(values, visitor);
			acceptArray(columns, visitor);
			acceptSingle(reference, visitor);
		}
		visitor.endVisit(this);
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		if (name != null)
		{
			sb.append("constraint ");
			sb.append(name);
		}
		// Only the first matching bit counts, tested in the order 0x100, 0x200, 0x400, 0x800. When
		// one is set, constraint and checkCondition are not printed. For example, type 0x600
		// prints "unique".
		if ((type & 0x100) > 0)
			sb.append("not null");
		else if ((type & 0x200) > 0)
			sb.append("unique");
		else if ((type & 0x400) > 0)
			sb.append("primary key");
		else if ((type & 0x800) > 0)
			sb.append("foreign key");
		else if (constraint != null)
		{
			sb.append(' ');
			sb.append(constraint);
		}
		else if (checkCondition != null)
		{
			sb.append(' ');
			sb.append("check (");
			sb.append(checkCondition);
			sb.append(')');
		}
		// The column list, reference and value list are each appended only when non-null. For
		// example, type 0x800 with columns c1 and reference t prints "foreign key (c1) references
		// t".
		if (columns != null)
		{
			sb.append(" (");
			sb.append(toListString(columns, ", "));
			sb.append(')');
		}
		if (reference != null)
		{
			sb.append(" references ");
			sb.append(reference);
		}
		if (values != null)
		{
			sb.append(" (");
			sb.append(toListString(values, ", "));
			sb.append(')');
		}
		return sb.toString();
	}
}
