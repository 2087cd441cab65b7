package dbedit.internal.parser.ast;

import dbedit.parser.ast.AstVisitor;
import dbedit.parser.ast.IAst;
import dbedit.parser.ast.IFunction;

/**
 * A function call, e.g. a set function.
 */
public class Function extends Expression implements IFunction
{
	public String name;
	public Ast arguments[];

	public Function(String name, Ast[] arguments)
	{
		this.name = name;
		this.arguments = arguments;
	}

	public String getName()
	{
		return name;
	}

	public IAst[] getArguments()
	{
		return arguments;
	}

	/**
	 * The visitor has no method for functions, so only the arguments are visited.
	 */
	public void accept(AstVisitor visitor)
	{
		acceptArray(arguments, visitor);
	}

	/**
	 * Example: "count(*)"; without an argument list just the name.
	 */
	public String toString()
	{
		if (arguments == null)
			return name;
		return name + "(" + toListString(arguments, ", ") + ")";
	}
}
