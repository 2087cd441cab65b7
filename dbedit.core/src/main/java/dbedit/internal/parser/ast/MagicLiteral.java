/*
 * A leaf node for a keyword literal, coded as an int; accept only calls visit and endVisit.
 */
package dbedit.internal.parser.ast;

import dbedit.parser.ast.AstVisitor;
import dbedit.parser.ast.IMagicLiteral;

/**
 * The literal NULL, TRUE or FALSE.
 */
public class MagicLiteral extends Expression implements IMagicLiteral
{
	/**
	 * 1 null, 2 true, 3 false.
	 */
	public int type;

	public MagicLiteral(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public void accept(AstVisitor visitor)
	{
		visitor.visit(this);
		visitor.endVisit(this);
	}

	public String toString()
	{
		// Any code other than NULL or TRUE prints as "false".
		return type == NULL ? "null" : type == TRUE ? "true" : "false";
	}
}
