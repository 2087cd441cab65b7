/*
 * DDL column definition node that holds the column name, data type, constraints, default clause
 * and collation subtrees, any of which may be null. accept visits them in field order, so the data
 * type comes before the column. toString prints the column first, then each non-null part with its
 * keyword.
 */
package dbedit.internal.parser.ast;

import dbedit.parser.ast.AstVisitor;
import dbedit.parser.ast.IAst;
import dbedit.parser.ast.IColumnDefinition;

/**
 * A column definition (DDL).
 */
public class ColumnDefinition extends Expression implements IColumnDefinition
{
	public Ast dataType, column, constraints, defaultClause, collation;
	
	public ColumnDefinition(Ast dataType, Ast column, Ast constraints, Ast defaultClause, Ast collation)
	{
		this.dataType = dataType;
		this.column = column;
		this.constraints = constraints;
		this.defaultClause = defaultClause;
		this.collation = collation;
	}

	public IAst getCollation()
	{
		return collation;
	}

	public IAst getColumn()
	{
		return column;
	}

	public IAst getConstraints()
	{
		return constraints;
	}

	public IAst getDataType()
	{
		return dataType;
	}

	public IAst getDefaultClause()
	{
		return defaultClause;
	}

	public void accept(AstVisitor visitor)
	{
		if (visitor.visit(this))
		{
			acceptSingle(dataType, visitor);
			acceptSingle(column, visitor);
			acceptSingle(constraints, visitor);
			acceptSingle(defaultClause, visitor);
			acceptSingle(collation, visitor);
		}
		visitor.endVisit(this);
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// column has no null check, so a null column prints as the text "null".
		sb.append(column);
		if (dataType != null)
		{
			sb.append(' ');
			sb.append(dataType);
		}
		if (constraints != null)
		{
			sb.append(' ');
			sb.append(constraints);
		}
		// For example, column c, an int data type and default clause 0, with the rest null, print
		// as "c int default 0".
		if (defaultClause != null)
		{
			sb.append(" default ");
			sb.append(defaultClause);
		}
		if (collation != null)
		{
			sb.append(" collate ");
			sb.append(collation);
		}
		return sb.toString();
	}
}
