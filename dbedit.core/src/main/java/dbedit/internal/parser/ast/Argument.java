package dbedit.internal.parser.ast;

import dbedit.parser.ast.AstVisitor;
import dbedit.parser.ast.IArgument;

/**
 * An <code>Argument</code> consists of parts, may require a type and may be
 * optional.
 */
public class Argument extends Expression implements IArgument
{
	/**
	 * Grows by copying into a new array on every add, so each add costs the current length.
	 */
	public Object[] parts;
	public Class type; // argument is assignable to this type
	public boolean optional;
	public int operator; // operator for argument

	/**
	 * Creates a new Argument.
	 */
	public Argument()
	{}

	/**
	 * Creates a new Argument.
	 * @param type the type required for this Argument or <code>null</code> if
	 *          none.
	 */
	public Argument(Class type)
	{
		this.type = type;
	}

	/**
	 * Creates a new Argument with a first part/child already added part/child.
	 * @param part the first child of this argument.
	 */
	public Argument(String part)
	{
		this.addPart(part);
	}

	/**
	 * Creates a new Argument with the given parts/children already added.
	 * @param parts the first children of this argument.
	 */
	public Argument(Ast[] parts)
	{
		this.addParts(parts);
	}

	/**
	 * @return Returns the operator.
	 */
	public int getOperator()
	{
		return operator;
	}

	/**
	 * @return Returns the parts.
	 */
	public Object[] getParts()
	{
		return parts;
	}

	/**
	 * Return the required type.
	 * @return the type
	 */
	public Class getType()
	{
		return type;
	}

	public boolean isOptional()
	{
		return optional;
	}

	/**
	 * Add an array of children.
	 * @param asts the parts to be added.
	 */
	public void addParts(Ast[] asts)
	{
		// Appends after any existing parts and keeps their order. A null array throws a
		// NullPointerException.
		if (parts == null)
			parts = new Object[asts.length];
		else
		{
			Object[] tmp = new Object[parts.length + asts.length];
			System.arraycopy(parts, 0, tmp, 0, parts.length);
			parts = tmp;
		}

		// The new parts land at the end. With 2 existing and 3 added, the length is 5 and the new
		// parts sit at 2 to 4.
		System.arraycopy(asts, 0, parts, parts.length - asts.length, asts.length);
	}

	/**
	 * Add additional child.
	 * @param object the part to be added.
	 */
	public void addPart(Object object)
	{
		if (parts == null)
			parts = new Object[1];
		else
		{
			Object[] tmp = new Object[parts.length + 1];
			System.arraycopy(parts, 0, tmp, 0, parts.length);
			parts = tmp;
		}

		parts[parts.length - 1] = object;
	}
	
	/**
	 * Does nothing: the visitor gets neither visit nor endVisit for an Argument.
	 */
	public void accept(AstVisitor visitor)
	{
	}

	public String toString()
	{
		// Example output: "[Arg:<int>, parts(2)={a, b}]". The brackets appear only when optional
		// is set.
		return new StringBuffer()
			.append(optional ? "[" : "")
			.append("Arg:")
			.append(type != null ? new StringBuffer().append("<").append(type).append(">").toString() : "")
			.append(parts != null ? new StringBuffer(", parts(").append(parts.length).append(")={").append(toListString(parts, ", ")).append("}").toString() : "")
			.append(optional ? "]" : "")
			.toString();
	}
	
	/**
	 * @param type int, short, long, float, double, byte, char, boolean, String,
	 *          exp or full class name
	 * @return the corresponding Class object
	 */
	public static Class readType(String type) throws ClassNotFoundException
	{
		// Short names map to primitive classes, String or Expression; anything else goes to
		// Class.forName. A null name makes Class.forName throw a NullPointerException.
		Class c = null;
		if ("int".equals(type))
		{
			c = Integer.TYPE;
		}
		else if ("short".equals(type))
		{
			c = Short.TYPE;
		}
		else if ("long".equals(type))
		{
			c = Long.TYPE;
		}
		else if ("float".equals(type))
		{
			c = Float.TYPE;
		}
		else if ("double".equals(type))
		{
			c = Double.TYPE;
		}
		else if ("byte".equals(type))
		{
			c = Byte.TYPE;
		}
		else if ("char".equals(type))
		{
			c = Character.TYPE;
		}
		else if ("boolean".equals(type))
		{
			c = Boolean.TYPE;
		}
		else if ("String".equals(type))
		{
			c = String.class;
		}
		else if ("exp".equals(type))
		{
			c = Expression.class;
		}
		else
			c = Class.forName(type);

		return c;
	}
}
