/*
 * Generates create-table SQL for the selected tables and puts it on the clipboard as text. run
 * keeps the selected elements assignable to ITable and executes extractDDL inside a runnable. It
 * uses the given IRunnableContext when there is one, and otherwise runs on the calling thread with
 * a null monitor. extractDDL adapts each element to its database and table, asks that database's
 * query builder for the statement, and joins the statements with ";\n". A cancel or a
 * DataException leaves the result null, so the clipboard is left unchanged.
 */
package dbedit.ui.actions;

import dbedit.core.DataException;
import dbedit.core.DbEditCore;
import dbedit.core.IDatabase;
import dbedit.core.IDbElement;
import dbedit.core.IQueryBuilder;
import dbedit.core.ITable;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.internal.SharedMessages;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.PlatformUI;

/**
 * Extract DDL like SQL create table statements from selected tables
 * and write them into the system clipboard.
 */
public class ExtractDDLAction extends DbElementSelectionAction {

	private Clipboard fClipboard;
	/**
	 * May be null; run then executes the operation directly without a progress monitor.
	 */
	private IRunnableContext fContext;
	
	public ExtractDDLAction(ISelectionProvider provider, IRunnableContext context, Clipboard clipboard) {
		super(provider, ActionMessages.getString("ExtractDDLAction.label"));

		fContext= context;
		fClipboard= clipboard;			
		PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "dbedit.ui.extract_ddl");
	}
	/**
	 * Static cache of the ITable Class object, shared by run and extractDDL, which both load it
	 * lazily.
	 */
	static Class tableClass;

	/**
	 * Run operation in separate thread and copy
	 * extracted DDL to clipboard.
	 */
	public void run() {
		Class adapterClass= tableClass;
		if (adapterClass == null) {
			try {
				adapterClass= Class.forName("dbedit.core.ITable");
			} catch (ClassNotFoundException ex) {
				throw new NoClassDefFoundError(ex.getMessage());
			}
			tableClass= adapterClass;						
		}
				
		// Passing ITable drops all other element types instead of typing the selection by its
		// first element.
		final IDbElement[] elements= getSelectedElementsOfSameType(adapterClass);				
		// One-slot array, so the inner runnable can store its result and the array can be handed
		// straight to setContents.
		final String[] result= new String[1];

		IRunnableWithProgress op= new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				try {
					// The monitor is null when there is no runnable context.
					if (monitor != null) 
						monitor.beginTask(ActionMessages.getString("ExtractDDLAction.progress"), elements.length);						
					result[0]= extractDDL(elements, monitor);
				} catch (DataException ex) {
					// The error is reported, and result[0] stays null, so nothing is copied.
					DbEditPlugin.handleError(ActionMessages.getString("ExtractDDLAction.error"), ex);					
				} finally {
					if (monitor != null) 
						monitor.done();
				}
			}
		};
	
		try {
			// The operation is forked and can be cancelled; unexpected failures are only logged.
			if (fContext != null)
				fContext.run(true, true, op);
			else
				op.run(null);
		} catch (Exception ex) {
			DbEditPlugin.logError(SharedMessages.getString("unexpected_error"), ex);
		}
		
		if (result[0] != null)
			fClipboard.setContents(result, new Transfer[] { TextTransfer.getInstance() });				
	}
	
	/**
	 * Returns the DDL of all given tables. Generates constraints
	 * if "copy_ddl_with_constraints" property is set to true in the
	 * global preference store.
	 */
	protected String extractDDL(IDbElement[] elements, IProgressMonitor monitor) throws DataException {
		StringBuffer ddl= new StringBuffer();		
		for (int i= 0; i < elements.length; i++) {		
			// Elements without a database or table adapter are skipped and add no progress.
			IDatabase database= getDatabaseFromElement(elements[i]);
			if (database != null) {
				IDbElement element= elements[i];
				Class adapterClass= tableClass;
				if (adapterClass == null) {
					try {
						adapterClass= Class.forName("dbedit.core.ITable");
					} catch (ClassNotFoundException ex) {
						throw new NoClassDefFoundError(ex.getMessage());
					}
					tableClass= adapterClass;						
				}				
				ITable table= (ITable)element.getAdapter(adapterClass);
				if (table != null) {
					IQueryBuilder builder= DbEditCore.getQueryBuilder(database);
	
					// The constraints preference is read again for every table.
					boolean withConstraints= DbEditPlugin.getDefault().getPreferenceStore().getBoolean("copy_ddl_with_constraints");
					// A null statement is skipped but still counts one unit of progress.
					String statement= builder.buildCreateTableStatement(table, true, withConstraints, true);
					if (statement != null) {
						ddl.append(statement);
						// For two tables the text becomes "stmtA;\nstmtB;\n".
						ddl.append(";\n");
					}
					
					// if canceled, leave this method 
					if (monitor != null) {
						// Cancelling discards the partial text by returning null.
						if (monitor.isCanceled())
							return null;
						monitor.worked(1);
					}
				}
			}
		}
		return ddl.toString();
	}
}
