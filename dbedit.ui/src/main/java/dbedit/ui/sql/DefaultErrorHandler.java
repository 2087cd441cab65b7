package dbedit.ui.sql;

import dbedit.core.DataException;
import dbedit.core.ExecutionContext;
import dbedit.core.IErrorHandler;

import org.eclipse.swt.widgets.Shell;

/**
 * The default implementation of <code>IErrorHandler</code> by
 * opening a <code>SQLErrorDialog</code>.
 */
public class DefaultErrorHandler implements IErrorHandler {
	/**
	 * The shell used to create a dialog.
	 */
	private Shell fShell;
	/**
	 * The execution context.
	 */
	private ExecutionContext fContext;

public DefaultErrorHandler(Shell shell) {
	fShell= shell;
}
/**
 * Returns null unless the user chose retry. fContext stays null until setContext is called, and
 * the dialog accepts a null context.
 */
public String errorOccurred(DataException exception) {
	return SQLErrorDialog.openErrorDialog(fShell, exception, fContext);
}
public void setContext(ExecutionContext context) {
	fContext= context;
}
}
