package dbedit.internal.parser.ast;

import dbedit.parser.ast.AstVisitor;
import dbedit.parser.ast.IReference;

/**
 * A name (identifier, <code>*</code>, or a compound such as a sort specification).
 */
public class Reference extends Expression implements IReference
{
	public String name;

	public Reference(String name)
	{
		this.name = name;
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
		return name;
	}
}
