/*
 * A leaf node that holds a numeric literal as a double.
 */
package dbedit.internal.parser.ast;

import dbedit.parser.ast.AstVisitor;
import dbedit.parser.ast.INumLiteral;

public class NumLiteral extends Expression implements INumLiteral
{
	public double value;

	public NumLiteral(double value)
	{
		this.value = value;
	}

	public double getValue()
	{
		return value;
	}

	public void accept(AstVisitor visitor)
	{
		visitor.visit(this);
		visitor.endVisit(this);
	}

	/**
	 * Whole numbers print without a fraction: 1 gives "1", 1.5 gives "1.5".
	 */
	public String toString()
	{
		// Values beyond the long range, such as 1e20, saturate in the cast, so the comparison
		// fails and they print as "1.0E20".
		return value == (long) value ? String.valueOf((long) value) : String.valueOf(value);
	}
}
