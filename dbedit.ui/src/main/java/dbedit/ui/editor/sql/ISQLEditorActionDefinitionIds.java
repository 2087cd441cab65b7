/*
 * Holds the command ids that connect SQL editor actions to workbench commands: format, comment,
 * uncomment, execute in three styles, and statement selection.
 */
package dbedit.ui.editor.sql;

public interface ISQLEditorActionDefinitionIds {

	static final String FORMAT = "dbedit.ui.sql.format"; //$NON-NLS-1$
	static final String COMMENT = "dbedit.ui.sql.comment"; //$NON-NLS-1$
	static final String UNCOMMENT = "dbedit.ui.sql.uncomment"; //$NON-NLS-1$
	static final String EXECUTE = "dbedit.ui.sql.executesql"; //$NON-NLS-1$
	static final String EXECUTE_REUSE = "dbedit.ui.sql.executesql.reuse"; //$NON-NLS-1$
	static final String EXECUTE_PERSIST = "dbedit.ui.sql.executesql.persist"; //$NON-NLS-1$
	static final String SELECT_STATEMENT = "dbedit.ui.sql.selectstatement"; //$NON-NLS-1$

}
