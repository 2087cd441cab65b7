package dbedit.internal.parser;

import dbedit.parser.IProblem;

/**
 * A problem class for SQL parsing.
 */
public class Problem implements IProblem
{
	String msg;
	String token;
	String[] expectings;
	// context information
	int scope;

	// problem location
	int start;
	int end;
	int line;

	/**
	 * Type 1 comes from the problem constructor and type 2 from the task constructor. Any other
	 * value prints "undefined problem".
	 */
	int type; // 1: problem, 2: task

	/**
	 * 
	 * @param msg message
	 * @param token current token text
	 * @param parseScope parser scope
	 * @param expectings expecting tokens (text)
	 * @param start text start position
	 * @param end text end position
	 * @param line line number
	 */
	public Problem(String msg, String token, int parseScope, String[] expectings, int start,
			int end, int line)
	{
		this.msg = msg;
		this.token = token;
		this.scope = parseScope;
		this.expectings = expectings;
		this.start = start;
		this.end = end;
		this.line = line;
		this.type = 1;
	}

	/**
	 * A task carries only text and location; token and expectings stay null and scope stays 0.
	 */
	public Problem(String taskText, int start, int end, int line)
	{
		msg = taskText;
		this.start = start;
		this.end = end;
		this.line = line;
		this.type = 2;
	}

	public String toString()
	{
		switch (type)
		{			
			// With no token the message stands alone; otherwise the expected list is added, so
			// expectings must be non-null.
			case 1: return token == null ? msg : 
				new StringBuffer(String.valueOf(msg))
					.append(" on token \"").append(token(token)).append("\"; ")
					.append(expected())
					.append(" expected")
					.toString();
			case 2: return msg;
		}
		return "undefined problem";
	}

	/**
	 * Joins the readable names, skipping nulls, and puts " or " before the last one. For example,
	 * {"a","b","c"} gives "a, b or c".
	 */
	String expected()
	{
		StringBuffer sb = new StringBuffer();
		int i = 0;
		for (int j = 0; i < expectings.length;)
		{
			String s = token(expectings[i++]);
			if (s == null)
				continue;
			if (j++ > 0)
				sb.append(i < expectings.length ? ", " : " or ");
			sb.append(s);
		}

		return sb.toString();
	}

	/**
	 * "identifier" is named by the single scope value; a combined or unknown scope gives "". "EOF"
	 * maps to null, so expected() skips it. Other names pass through unchanged.
	 */
	private String token(String s)
	{
		if ("identifier".equals(s))
		{
			switch (scope)
			{
				case 1:
					return "Literal";
				case 2:
					return "Table Name";
				case 4:
					return "Alias Name";
				case 8:
					return "View Name";
				case 16:
					return "Schema Name";
				case 32:
				case 64:
				case 128:
					return "Column Name";
				case 256:
					return "Constraint Name";
				case 512:
					return "Index Name";
				case 1024:
					return "Catalog Name";
				case 2048:
					return "Datatype";
				default:
					return "";
			}
		}
		else if ("char_string_lit".equals(s))
			return "Character String";
		else if ("hex_string_lit".equals(s))
			return "Hex Number";
		else if ("unsigned_num_lit".equals(s))
			return "Decimal Number";
		// use null for these tokens
		else if ("EOF".equals(s))
			return null;

		return s;
	}

	/**
	 * @return the end position.
	 */
	public int getEnd()
	{
		return end;
	}

	/**
	 * @return the expectings
	 */
	public String[] getExpectings()
	{
		return expectings;
	}

	/**
	 * @return the line number
	 */
	public int getLine()
	{
		return line;
	}

	public String getMessage()
	{
		return msg;
	}

	/**
	 * @return the start position.
	 */
	public int getStart()
	{
		return start;
	}

	public String getToken()
	{
		return token;
	}

	public int getScope()
	{
		return scope;
	}

	public int getType()
	{
		return type;
	}
}
