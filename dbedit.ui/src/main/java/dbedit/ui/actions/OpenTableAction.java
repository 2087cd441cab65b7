/*
 * Lets the user pick any table from all open databases in a filterable two-pane dialog and opens
 * the chosen one in an editor. run collects the tables with getAllTables, directly when every
 * database's table info is current and otherwise under a progress dialog, then opens Dialog.
 * Dialog filters by label prefix through ConnectedFilterMatcher and, while its checkbox is ticked,
 * hides tables of unconnected databases. ParentLabelProvider labels the lower pane with database,
 * catalog and schema. The window passed to init supplies the shell for the progress dialog and
 * error messages.
 */
package dbedit.ui.actions;

import dbedit.core.DataException;
import dbedit.core.DbEditCore;
import dbedit.core.IDatabase;
import dbedit.core.ITable;
import dbedit.internal.core.Database;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.DbElementLabelProvider;
import dbedit.ui.editor.table.OpenEditorAction;
import dbedit.ui.internal.DialogSettingsHelper;
import dbedit.ui.internal.SharedMessages;
import dbedit.ui.internal.Utilities;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.dialogs.FilteredList;
import org.eclipse.ui.dialogs.FilteredList.FilterMatcher;
import org.eclipse.ui.dialogs.TwoPaneElementSelector;
import org.eclipse.ui.PlatformUI;
import org.eclipse.core.text.StringMatcher;

/**
 * This class provides relevant functionality for searching for a
 * qualified name from all names in the Model.
 */
public class OpenTableAction
	extends Action
	implements IWorkbenchWindowActionDelegate {

	/**
	 * Set only by init; getAllTables uses its shell, so init must come before run whenever tables
	 * have to be loaded with progress or an error reported.
	 */
	private IWorkbenchWindow fWindow;

	/**
	 * Two-pane selector with a restrict-to-connected checkbox above its buttons and bounds
	 * remembered between openings.
	 */
	static class Dialog extends TwoPaneElementSelector {

	    /**
	     * Shared by the list and the restrict checkbox: the checkbox sets fMatchConnected and
	     * re-applies the filter so match runs again on every element.
	     */
	    class ConnectedFilterMatcher implements FilterMatcher {
	    	
	        private StringMatcher fMatcher;
	        boolean fMatchConnected;

	        public boolean match(Object element) {
	            Object database = null;
	            if(element instanceof IAdaptable) {
					database = ((IAdaptable) element).getAdapter(IDatabase.class);
	            }
	        
	            // Elements adapting to an unconnected database are rejected only while restriction
	            // is on; elements with no database adapter always reach the text match.
	            if(fMatchConnected && database != null && !((IDatabase) database).isConnected()) {
					return false;
	            }
	            return fMatcher.match(fLabelProvider.getText(element));
	        }

	    	/**
	    	 * @see org.eclipse.ui.dialogs.FilteredList$FilterMatcher#setFilter(java.lang.String, boolean, boolean)
	    	 */
	    	public void setFilter(String pattern, boolean ignoreCase,
				boolean ignoreWildCards) {
				// A '*' is appended so, with wildcards honoured, typed text matches label
				// prefixes, e.g. "cust" matches "customers" and "customer_orders" but not
				// "old_customers".
				fMatcher= new StringMatcher(pattern + '*', ignoreCase, ignoreWildCards);
	    	}
	    }
	    
		Button btnRestrict;
	    private ILabelProvider fLabelProvider;
	    public Dialog(OpenTableAction action, Shell parent, ILabelProvider elementRenderer,
	            ILabelProvider qualifierRenderer) {
	        super(parent, elementRenderer, qualifierRenderer);
	        // Kept so the matcher filters on the same text the upper list shows.
	        fLabelProvider = elementRenderer;
	    }
	    
	    protected void handleEmptyList() {
	        super.handleEmptyList();
	        validateCurrentSelection();
	        btnRestrict.setEnabled(false);
	    }

	    public void create() {
	    	super.create();
	    	// Bounds are stored under the class name, restored on create and saved on close, so
	    	// the dialog reopens at its last size and position.
	    	DialogSettingsHelper.loadBounds(getShell(), getClass().getName());	        
	    }
	    
	    public boolean close() {
	    	DialogSettingsHelper.saveBounds(getShell(), getClass().getName());
	    	return super.close();
	    }

	    /**
	     * Assigned in createFilteredList; the checkbox listener relies on the list having been
	     * created before it is clicked.
	     */
	    ConnectedFilterMatcher fMatcher;

	    protected Control createButtonBar(Composite parent) {
	        // Wraps the standard buttons in a new composite so the restrict checkbox sits above
	        // them in one column.
	        Composite control = new Composite(parent, SWT.NONE);
	        GridLayout layout = new GridLayout();
	        layout.marginHeight = 0;
	        layout.marginWidth = 10;
	        control.setLayout(layout);
	        control.setLayoutData(new GridData(GridData.FILL_BOTH));
	        btnRestrict = new Button(control, SWT.CHECK);
	        btnRestrict.setText(ActionMessages.getString("OpenTableAction.restrict.label")); //$NON-NLS-1$
	        btnRestrict
	                .addSelectionListener(new SelectionAdapter() {
	                    public void widgetSelected(SelectionEvent evt) {
	                        fMatcher.fMatchConnected = btnRestrict
	                                .getSelection();
	                        // Setting the same filter again forces the list to rerun match with
	                        // the new flag.
	                        fFilteredList.setFilter(fFilteredList.getFilter());
	                    }
	                });
	        super.createButtonBar(control);
	        Dialog.applyDialogFont(control);
	        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "dbedit.ui.openTableDialog"); //$NON-NLS-1$
	        return control;
	    }

	    protected FilteredList createFilteredList(Composite parent) {
	        FilteredList list = super.createFilteredList(parent);
	        list
	                .setFilterMatcher(fMatcher = new ConnectedFilterMatcher());
	        return list;
	    }
	}

	/**
	 * This class renders the parent qualified name of a table
	 * (bottom-left side of the FilteredList)
	 */
	private static class ParentLabelProvider
		extends dbedit.ui.DbElementLabelProvider {

		public ParentLabelProvider(OpenTableAction action) {

		}

		/**
		 * Builds "database - catalog.schema", dropping empty parts; e.g. database label DB with
		 * catalog c and schema s gives "DB - c.s", schema s alone gives "DB - s", and neither
		 * gives just "DB".
		 */
		public String getText(Object element) {
			if(element instanceof ITable) {
				ITable table = (ITable) element;
				String schemaName = table.getSchemaName();
				String catalogName = table.getCatalogName();
				StringBuffer sb = new StringBuffer();
				if(catalogName != null && catalogName.length() > 0) {
					sb.append(catalogName);
				}
				if(schemaName != null && schemaName.length() > 0) {
					if(sb.length() > 0) {
						sb.append('.');
					}
					sb.append(schemaName);
				}
				// canonical to all table labelproviders to differentiate table
				// from a user defined name '-'.
				if(sb.length() > 0) {
					sb.insert(0, " - "); //$NON-NLS-1$
				}
				sb.insert(0, super.getText(table.getDatabase()));
				return sb.toString();
			} else {
				//in theory, this method is only called on ITable objects, but being
				// defensive here leads to safer code
				return super.getText(element);
			}
		}

		/**
		 * Tables show their database's icon in the lower pane.
		 */
		public Image getImage(Object element) {
			if(element instanceof ITable) {
				return super.getImage(((ITable) element).getDatabase());
			} else {
				//in theory, this method is only called on Table objects, but being
				// defensive here leads to safer code
				return super.getImage(element);
			}
		}

	}

	public void run() {
        openDialog();
	}
	
	private void openDialog() {
		Dialog dialog =
			new Dialog(
				this,
				Display.getCurrent().getActiveShell(),
				new DbElementLabelProvider(),
				new ParentLabelProvider(this));
		// Case is ignored, and with an empty filter nothing is shown until the user types.
		dialog.setIgnoreCase(true);
		dialog.setMatchEmptyString(false);
		dialog.setTitle(ActionMessages.getString("OpenTableAction.title")); //$NON-NLS-1$
		dialog.setMessage(ActionMessages.getString("OpenTableAction.message")); //$NON-NLS-1$
		dialog.setEmptyListMessage(ActionMessages.getString("OpenTableAction.empty_message")); //$NON-NLS-1$
		dialog.setStatusLineAboveButtons(true);

		Object[] elements = getAllTables();

		// Null means no database is open, so the empty-list message is replaced to say there are
		// no entries.
		if (elements == null) {
			dialog.setEmptyListMessage(
				SharedMessages.getString("no_entries_message")); //$NON-NLS-1$
		}
		dialog.setElements(elements);
		
		// open dialog and get results
		if (dialog.open() == Dialog.OK) {
			// Only the first result is opened, and only when it is a table.
			Object element = dialog.getFirstResult();
			if (element instanceof ITable) {
				OpenEditorAction.openEditor((ITable)element, true);
			}
		}
	}
	
	private Object[] getAllTables() {
		// One-slot arrays let the anonymous runnable hand back the table list and the last error,
		// since it can only reach final locals.
		final Object[][] allTables = new Object[1][];

		final IDatabase[] databases =
			DbEditCore.getDataspace().getRoot().getDatabases();
		// No databases opened.
		if (databases.length == 0)
			return null;

		// Any database with stale table info moves loading into a forked progress dialog; if all
		// are current the runnable runs on the calling thread with a null monitor, hence its null
		// checks.
		boolean upToDate = true;

		for (int i = 0; i < databases.length; i++) {
			Database database = (Database) databases[i];
			if (!database.isTableInfoUpToDate()) {
				upToDate = false;
			}
		}

		final Throwable[] ex = new Throwable[1];

		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor mon) {
				if (mon != null)
					mon.beginTask(SharedMessages.getString("view.read_tables"), -1); //$NON-NLS-1$
				for (int i = 0; i < databases.length; i++) {
					IDatabase database = databases[i];
					ITable[] tables = null;
					try {
						// Cancelling stops before the next database; tables read so far are still
						// returned.
						if (mon != null && mon.isCanceled()) {
							break;
						}
						tables = database.getAllTables(mon);
					} catch (DataException e) {
						// A failing database is skipped and the rest are still read; only the last
						// error is kept and shown afterwards.
						ex[0] = e;
					}
					if (tables != null)
						allTables[0] =
							Utilities.addAll(tables, allTables[0]);
				}
				if (mon != null)
					mon.done();
			}
		};

		try {
			if (upToDate)
				op.run(null);
			else
				new ProgressMonitorDialog(fWindow.getShell()).run(
					true,
					true,
					op);
		} catch (Exception e) {
			// Failures from running the operation itself are only logged, and whatever tables were
			// collected are still returned.
			DbEditPlugin.logError(
				SharedMessages.getString("Internal_Error"), //$NON-NLS-1$
				e);
		}
		if (ex[0] != null) {
			DbEditPlugin.handleError(
				fWindow.getShell(),
				SharedMessages.getString("get_all_tables_error"), //$NON-NLS-1$
				ex[0]);
		}

		// Null when nothing was collected, which openDialog passes on to the dialog.
		return allTables[0];
	}

	public void dispose() {
	}

	public void init(IWorkbenchWindow window) {
		fWindow = window;
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#run(IAction)
	 */
	public void run(IAction action) {
		run();
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// do nothing
	}
}
