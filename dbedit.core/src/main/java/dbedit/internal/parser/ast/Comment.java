/*
 * Node holding a source comment's text. accept does nothing, so visitors never reach it, and
 * toString returns the text unchanged.
 */
package dbedit.internal.parser.ast;

import dbedit.parser.ast.AstVisitor;
import dbedit.parser.ast.IComment;

/**
 * A comment in the source.
 */
public class Comment extends Ast implements IComment
{
	public String value;
	
	public Comment(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}
	
	public void accept(AstVisitor visitor)
	{}

	public String toString()
	{
		return value;
	}
}
