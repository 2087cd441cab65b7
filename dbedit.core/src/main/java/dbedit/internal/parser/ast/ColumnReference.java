/*
 * Select-list item node: a value expression with an optional column name, where the as flag
 * records whether the keyword was written. accept visits the expression, then the name. toString
 * adds the name only when one exists.
 */
package dbedit.internal.parser.ast;

import dbedit.parser.ast.AstVisitor;
import dbedit.parser.ast.IAst;
import dbedit.parser.ast.IColumnReference;
import dbedit.parser.ast.IReference;

public class ColumnReference extends Expression implements IColumnReference
{
	public Ast valueExp;
	public Reference columnName;
	/**
	 * This flag is exposed through isAlias and affects toString only when columnName is non-null.
	 */
	boolean as;
	
	public ColumnReference(Ast valueExp, boolean as, Reference columnName)
	{
		this.valueExp = valueExp;
		this.columnName = columnName;
		this.as = as;
	}
	
	/* (non-Javadoc)
	 * @see dbedit.parser.ast.IColumnReference#getColumnName()
	 */
	public IReference getColumnName()
	{
		return columnName;
	}
	
	/* (non-Javadoc)
	 * @see dbedit.parser.ast.IColumnReference#getValueExpression()
	 */
	public IAst getValueExpression()
	{
		return valueExp;
	}
	
	/* (non-Javadoc)
	 * @see dbedit.parser.ast.IColumnReference#isAlias()
	 */
	public boolean isAlias()
	{
		return as;
	}

	public void accept(AstVisitor visitor)
	{
		if (visitor.visit(this))
		{
			acceptSingle(valueExp, visitor);
			acceptSingle(columnName, visitor);
		}
		visitor.endVisit(this);
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(valueExp);
		if (columnName != null)
		{
			// For example, expression a.x and name y print "a.x y" with as false and "a.x as y"
			// with as true.
			sb.append(as ? " as " : " " );
			sb.append(columnName);
		}
		return sb.toString();
	}
}
