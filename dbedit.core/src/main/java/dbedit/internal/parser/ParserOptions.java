package dbedit.internal.parser;

import dbedit.parser.GrammarExtension;

/**
 * Options for the parser.
 */
public class ParserOptions
{
	/**
	 * fDatatypeNames[i] is always the name of fDatatypes[i], and likewise for the function arrays.
	 */
	char[][] fDatatypeNames;
	char[][] fFunctionNames;
	GrammarExtension[] fDatatypes;
	GrammarExtension[] fFunctions;
	char[][] fTaskTags;

	public ParserOptions(GrammarExtension[] extDatatypes, GrammarExtension[] extFunctions)
	{
		setExtDatatypes(extDatatypes);
		setExtFunctions(extFunctions);
		setTaskTags(new String[]{"TODO"});
	}

	/**
	 * Set the task tags.
	 * @param taskTags the task tags to set
	 */
	public void setTaskTags(String[] taskTags)
	{
		// Null clears the tags. A null element in the array would throw a NullPointerException.
		if (taskTags == null)
		{
			this.fTaskTags = null;
			return;
		}

		this.fTaskTags = new char[taskTags.length][];
		for (int i = 0; i < taskTags.length; i++)
		{
			this.fTaskTags[i] = taskTags[i].toCharArray();
		}
	}

	/**
	 * Set Datatypes to search for.
	 * @param datatypes the names that are handled equal to datatypes in the grammar
	 */
	public void setExtDatatypes(GrammarExtension[] datatypes)
	{
		if (datatypes == null)
		{
			this.fDatatypes = null;
			return;
		}

		// count how many are enabled
		int num = 0;
		for (int i = 0; i < datatypes.length; i++)
		{
			if (datatypes[i].isEnabled())
				num++;
		}

		this.fDatatypes = new GrammarExtension[num];
		fDatatypeNames = new char[num][];
		// j advances only on enabled entries, keeping the two arrays packed and in the same order
		// as the input.
		for (int i = 0, j = 0; i < datatypes.length; i++)
		{
			GrammarExtension ge = datatypes[i];
			if (ge.isEnabled())
			{
				fDatatypes[j] = ge;
				fDatatypeNames[j] = ge.getName().toCharArray();
				j++;
			}
		}
	}

	/**
	 * Set Functions to search for.
	 * @param functions the names that are handled equal to functions in the
	 * grammar
	 */
	public void setExtFunctions(GrammarExtension[] functions)
	{
		if (functions == null)
		{
			this.fFunctions = null;
			return;
		}

		// count how many are enabled
		int num = 0;
		for (int i = 0; i < functions.length; i++)
		{
			if (functions[i].isEnabled())
				num++;
		}

		this.fFunctions = new GrammarExtension[num];
		fFunctionNames = new char[num][];
		for (int i = 0, j = 0; i < functions.length; i++)
		{
			GrammarExtension ge = functions[i];
			if (ge.isEnabled())
			{
				fFunctions[j] = ge;
				fFunctionNames[j] = ge.getName().toCharArray();
				j++;
			}
		}
	}
}
