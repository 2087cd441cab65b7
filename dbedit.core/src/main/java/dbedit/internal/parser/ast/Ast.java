package dbedit.internal.parser.ast;

import dbedit.parser.ast.AstVisitor;
import dbedit.parser.ast.IAst;

/**
 * Base class for the AST.
 */
public abstract class Ast implements IAst
{
	/**
	 * The first character of the source code represented by this
	 * <code>Ast</code>.
	 */
	public int sourceStart;
	/**
	 * The last character of the source code represented by this <code>Ast</code>.
	 */
	public int sourceEnd;
	
	public int getSourceStart()
	{
		return sourceStart;
	}
	
	public int getSourceEnd()
	{
		return sourceEnd;
	}
	
	/**
	 * Returns a list representation using <code>separator</code>.
	 * @param nodes the nodes to list
	 * @param separator the separator to use
	 * @return the string representation of nodes separated by given separator
	 */
	protected String toListString(Object[] nodes, String separator)
	{
		// Null nodes give ""; null elements print as "null".
		if (nodes == null)
			return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < nodes.length; i++)
		{
			if (i > 0)
				sb.append(separator);
			sb.append(nodes[i]);
		}
		return sb.toString();
	}
	
	/**
	 * Accepts one node.
	 * @param node the node to accept or <code>null</code> if none.
	 * @param visitor the visitor
	 */
	protected void acceptSingle(Ast node, AstVisitor visitor)
	{
		// Null children are skipped, so optional parts may be left unset.
		if (node != null)
			node.accept(visitor);
	}

	/**
	 * Accepts an array of nodes.
	 * @param nodes the nodes or <code>null</code> if none
	 * @param visitor the visitor
	 */
	protected void acceptArray(Ast[] nodes, AstVisitor visitor)
	{
		// A null array is skipped, but a null element inside it would throw.
		if (nodes == null)
			return;
		for (int i = 0; i < nodes.length; i++)
			nodes[i].accept(visitor);
	}
}
