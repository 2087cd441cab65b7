package dbedit.parser;

/**
 * Names of the parser scopes, the kind of name expected at the current position.
 * A scope is a bit: 1 literal, 2 table, 4 alias, 8 view, 16 schema, 32 column,
 * 64 defined column, 128 column ahead, 256 constraint, 512 index, 1024 catalog, 2048 datatype.
 * @see ISQLParser#getScope()
 */
public interface IScopes {

	/** the scope names, indexed by the number of the scope's bit */
	static final String[] SCOPE_STRING = {
		"literal", //$NON-NLS-1$
		"table", //$NON-NLS-1$
		"alias", //$NON-NLS-1$
		"view", //$NON-NLS-1$
		"schema", //$NON-NLS-1$
		"column", //$NON-NLS-1$
		"defined column", //$NON-NLS-1$
		"column ahead", //$NON-NLS-1$
		"constraint", //$NON-NLS-1$
		"index", //$NON-NLS-1$
		"catalog", //$NON-NLS-1$
		"datatype" //$NON-NLS-1$
	};
}
