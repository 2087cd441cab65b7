/*
 * Action identifier strings under the dbedit.ui.actions prefix, for selecting, executing,
 * formatting, commenting and uncommenting SQL.
 */
package dbedit.ui;

public interface ISQLActionConstants {
    String SELECT_STATEMENT = "dbedit.ui.actions.SelectStatement";
	String EXECUTE_SQL= "dbedit.ui.actions.Execute";
	String EXECUTE_REUSE= "dbedit.ui.actions.ExecuteReuse";
	String EXECUTE_PERSIST= "dbedit.ui.actions.ExecutePersist";
	String FORMAT= "dbedit.ui.actions.Format";
	String COMMENT= "dbedit.ui.actions.Comment";
	String UNCOMMENT= "dbedit.ui.actions.Uncomment";
}
