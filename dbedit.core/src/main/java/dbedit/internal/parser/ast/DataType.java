/*
 * Data type node holding a type code, a length and a scale. toString maps the code to a name
 * through typeString and appends the length in parentheses unless it is -1. For example, INT with
 * length 10 prints "int(10)".
 */
package dbedit.internal.parser.ast;

import dbedit.parser.ast.AstVisitor;
import dbedit.parser.ast.IDataType;

public class DataType extends Expression implements IDataType
{
	/**
	 * The -1 default marks "no length", but the constructor always overwrites it with its
	 * argument.
	 */
	int type, length=-1, scale;

	public DataType(int type, int length, int scale)
	{
		this.type = type;
		this.length = length;
		this.scale = scale;
	}

	/**
	 * Return -1 if not set, the length otherwise
	 * @return the length
	 */
	public int getLength()
	{
		return length;
	}

	/**
	 * @return the scale
	 */
	public int getScale()
	{
		return scale;
	}

	/**
	 * @return the type
	 */
	public int getType()
	{
		return type;
	}

	public void accept(AstVisitor visitor)
	{
		visitor.visit(this);
		visitor.endVisit(this);
	}
	
	/**
	 * Codes other than CHAR, INT and REAL map to "undefined". The scale is never printed.
	 */
	private String typeString(int type)
	{
		switch (type)
		{
			case CHAR:
				return "char";
			case INT:
				return "int";
			case REAL:
				return "real";
			default:
		}
		return "undefined";
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(typeString(type));
		if (length != -1)
		{
			sb.append('(');
			sb.append(length);
			sb.append(')');
		}
		return sb.toString();
	}
}
