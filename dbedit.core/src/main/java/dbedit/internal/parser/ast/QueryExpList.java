package dbedit.internal.parser.ast;

import dbedit.parser.ast.AstVisitor;
import dbedit.parser.ast.IAst;
import dbedit.parser.ast.IQueryExpressionList;

/**
 * Two queries joined by union, except or intersect; the expressions are the columns of a
 * corresponding by list.
 */
public class QueryExpList extends ExpressionList implements IQueryExpressionList
{
	/**
	 * Bits of the IQueryExpressionList constants.
	 */
	public int type;
	public Ast leftTerm, rightTerm;

	public QueryExpList(Ast leftTerm, Ast rightTerm, int type, Ast[] columns)
	{
		super(columns);
		this.leftTerm = leftTerm;
		this.rightTerm = rightTerm;
		this.type = type;
	}

	public IAst getLeftTerm()
	{
		return leftTerm;
	}

	public IAst getRightTerm()
	{
		return rightTerm;
	}

	public int getType()
	{
		return type;
	}

	public void accept(AstVisitor visitor)
	{
		if (visitor.visit(this))
		{
			acceptSingle(leftTerm, visitor);
			acceptSingle(rightTerm, visitor);
			acceptArray(expressions, visitor);
		}
		visitor.endVisit(this);
	}

	/**
	 * Example: "select a from t union all select b from u".
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(leftTerm);
		sb.append((type & EXCEPT) > 0 ? " except" : (type & INTERSET) > 0 ? " intersect" : " union");
		if ((type & ALL) > 0)
			sb.append(" all");
		if ((type & CORRESPONDING) > 0)
		{
			sb.append(" corresponding");
			if (expressions != null)
				sb.append(" by (").append(toListString(expressions, ", ")).append(')');
		}
		sb.append(' ');
		sb.append(rightTerm);
		return sb.toString();
	}
}
