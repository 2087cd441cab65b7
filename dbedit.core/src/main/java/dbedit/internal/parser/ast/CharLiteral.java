package dbedit.internal.parser.ast;

import dbedit.parser.ast.AstVisitor;
import dbedit.parser.ast.ICharLiteral;

public class CharLiteral extends Expression implements ICharLiteral
{
	public String val;

	/**
	 * Creates a character string literal.
	 * @param val
	 */
	public CharLiteral(String val)
	{
		this.val = val;
	}
	
	/**
	 * @return Returns the val.
	 */
	public String getValue()
	{
		return val;
	}
	
	/**
	 * A leaf: the result of visit is ignored and endVisit is always called.
	 */
	public void accept(AstVisitor visitor)
	{
		visitor.visit(this);
		visitor.endVisit(this);
	}

	public String toString()
	{
		// Returns the raw value, which may be null.
		return val;
	}
}
