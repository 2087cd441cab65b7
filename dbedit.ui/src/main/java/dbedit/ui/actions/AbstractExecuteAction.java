package dbedit.ui.actions;

import dbedit.core.DataException;
import dbedit.core.ExecutionContext;
import dbedit.core.IDatabase;
import dbedit.core.ITable;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.IActiveDatabaseProvider;
import dbedit.ui.Images;
import dbedit.ui.editor.sql.SQLEditorMessages;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

/**
 * Executes the selected SQL text (or all of it) on the active database of the part and shows
 * the resulting table. The execute style is 1 = new viewer, 2 = reuse the viewer, 3 = persist the
 * query and open a new viewer.
 */
public abstract class AbstractExecuteAction extends Action {

	/** resource prefixes of the styles 1 to 3 in SQLEditorMessages */
	private static final String[] PREFIXES= {"execute.", "execute.reuse.", "execute.persist."}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private Shell fShell;
	private IRunnableContext fContext;
	private int fExecuteStyle;

	/**
	 * @param context runs the statement; it must adapt to IActiveDatabaseProvider to supply the
	 * database
	 */
	public AbstractExecuteAction(Shell shell, IRunnableContext context, int executeStyle) {
		String prefix= PREFIXES[executeStyle - 1];
		setText(SQLEditorMessages.getString(prefix + "label")); //$NON-NLS-1$
		setToolTipText(SQLEditorMessages.getString(prefix + "tooltip")); //$NON-NLS-1$
		setImageDescriptor(Images.getEnabledToolImageDescriptor("exec_sql.gif")); //$NON-NLS-1$
		fShell= shell;
		fContext= context;
		fExecuteStyle= executeStyle;
	}

	public int getExecuteStyle() {
		return fExecuteStyle;
	}

	/** Opens the result in a new viewer. */
	protected abstract void openNewViewer(ITable table);

	/** Opens the result in the viewer of the previous result. */
	protected abstract void openWithReuse(ITable table);

	/** Called on the UI thread after the result was opened. */
	protected abstract void updateViews();

	/** Returns the SQL text to execute. */
	protected abstract String getTextSelection();

	/** Shows a message; type 3 is an error. */
	protected abstract void setStatusMessage(String msg, int type);

	public void run() {
		final String sql= getTextSelection().trim();
		if (sql.length() == 0)
			return;
		final IDatabase database= getActiveDatabase();
		if (database == null) {
			setStatusMessage(ActionMessages.getString("AbstractExecuteAction.no_connection"), 3); //$NON-NLS-1$
			return;
		}
		// A disconnected database is opened after the user agreed.
		if (DbEditPlugin.confirmOpenConnection(database, fShell, false) != 0)
			return;
		setStatusMessage(null, 3);
		IRunnableWithProgress op= new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				monitor.beginTask(ActionMessages.getString("AbstractExecuteAction.progress"), IProgressMonitor.UNKNOWN); //$NON-NLS-1$
				try {
					// A failing statement goes to the default error handler, to be corrected and retried.
					ExecutionContext context= new ExecutionContext(sql);
					context.associateProgressMonitor(monitor);
					DbEditPlugin.getDefault().getDefaultErrorHandler().setContext(context);
					long start= System.currentTimeMillis();
					final ITable table= database.execute(sql, fExecuteStyle == 3);
					final String done= ActionMessages.getFormattedString("AbstractExecuteAction.done", //$NON-NLS-1$
						new Object[] {new Long(System.currentTimeMillis() - start)});
					if (monitor.isCanceled())
						return;
					// The parts are touched on the UI thread only.
					fShell.getDisplay().syncExec(new Runnable() {
						public void run() {
							setStatusMessage(done, 1);
							// Statements without a result set leave the viewers as they are.
							if (table != null && table.hasContent())
								showResult(table);
						}
					});
				} catch (DataException e) {
					throw new InvocationTargetException(e);
				} finally {
					monitor.done();
				}
			}
		};
		try {
			fContext.run(true, true, op);
		} catch (InvocationTargetException e) {
			DbEditPlugin.handleError(fShell, ActionMessages.getString("AbstractExecuteAction.error"), e.getTargetException()); //$NON-NLS-1$
		} catch (InterruptedException e) {
			// canceled by the user
		}
	}

	private void showResult(ITable table) {
		if (fExecuteStyle == 2)
			openWithReuse(table);
		else
			openNewViewer(table);
		updateViews();
	}

	/**
	 * The database the runnable context names as active, or null.
	 */
	private IDatabase getActiveDatabase() {
		if (!(fContext instanceof IAdaptable))
			return null;
		IActiveDatabaseProvider provider=
			((IAdaptable) fContext).getAdapter(IActiveDatabaseProvider.class);
		return provider != null ? provider.getActiveDatabase() : null;
	}
}
