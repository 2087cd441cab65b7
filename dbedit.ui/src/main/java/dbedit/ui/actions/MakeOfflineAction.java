/*
 * Turns the selected database elements into offline-available copies inside a cancelable progress
 * dialog. run passes the selection to changeOfflineState, which runs a SetOffLineOperation. That
 * operation sizes the job with calculateAmountOfWork and lets MarkOfflineVisitor flip the flag on
 * each selected container. It then walks up from each of those containers through its parents to
 * keep their flags consistent, and finally saves every database it touched. Errors are gathered
 * into one MultiStatus shared by the operation and its caller, shown once the dialog ends, after
 * which the elements and their parents are refreshed.
 */
package dbedit.ui.actions;

import dbedit.core.DataException;
import dbedit.core.IContainer;
import dbedit.core.IDatabase;
import dbedit.core.IDbElement;
import dbedit.core.IDbElementVisitor;
import dbedit.internal.core.AmountOfWorkCalculator;
import dbedit.internal.core.Database;
import dbedit.internal.core.DbElementVisitor;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.Images;
import dbedit.ui.internal.SharedMessages;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public class MakeOfflineAction extends DbElementSelectionAction {

    /*
     * A runnable used to on- or offline tables and schemas
     */
	private class SetOffLineOperation implements IRunnableWithProgress {
	    
	    /**
	     * Shared with changeOfflineState, which reports it after the dialog closes; failures of
	     * visits, child lookups and saves are added here instead of being thrown.
	     */
	    private MultiStatus status;
        /**
         * True marks elements offline available and false clears the flag; only the false case
         * checks children before changing a parent.
         */
        private final boolean makeAvailable;
        private final Object[] elements;
        private final String taskMessage;
        
        SetOffLineOperation(MultiStatus status, boolean makeAvailable, Object[] elements, String taskMessage) {
            this.status = status;
            this.makeAvailable = makeAvailable;
            this.elements = elements;
            this.taskMessage = taskMessage;
        }
        
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		    
		    boolean atLeastOneOffline;
			int amount;
		    final int chunkSize = 80;
			
			// Top-level budget of 100 ticks: 10 go to calculateAmountOfWork, 80 (chunkSize) to the
			// marking phase.
			monitor.beginTask(
				SharedMessages.getString("MakeOfflineAction.offline_calculating"), //$NON-NLS-1$
				100);
			
			// calculate the amount of work
			amount = calculateAmountOfWork(elements, monitor, status);

			
			monitor.setTaskName(taskMessage);
			
			try {
			    final List databases = new ArrayList();

				IProgressMonitor subMonitor = new SubProgressMonitor(monitor, chunkSize);
				// The marking phase counts in units of the catalogs, schemas and tables found
				// earlier, scaled onto 80 ticks of the parent monitor.
				subMonitor.beginTask("", amount); //$NON-NLS-1$

				final int tableSleep = 500;
				IDbElementVisitor visitor = new MarkOfflineVisitor(
                        MakeOfflineAction.this, 
				        subMonitor, 
				        tableSleep,
				        makeAvailable);

				for (int i = 0; i < elements.length; i++) {
					// Selected objects that are not containers are skipped without a status entry.
					if (elements[i] instanceof IContainer) {
					    IContainer dbElement = (IContainer)elements[i];
						// A failing visit is recorded and the parent walk below still runs for
						// that element.
						try {
							dbElement.accept(visitor);
						} catch (DataException e) {
						    status.add(
					                new Status(IStatus.ERROR, "dbedit.ui", 0, e.toString(), e)); //$NON-NLS-1$
						}
						
						// Reset for each selected element; once set it stays set for the rest of
						// this element's walk, so no higher ancestor is changed either.
						atLeastOneOffline = false;
						IContainer container = dbElement;
						// Walks from the selected element itself up through getContainer until it
						// returns null.
						while (container != null) {
							// 32 is the database element type
							boolean isDatabase = (container.getType() == 32);
							if (isDatabase) {
								// Databases are collected without duplicates so each is saved
								// once, even when several selected elements share one.
								if (!databases.contains(container))
									databases.add(container);
							}
							
							if (atLeastOneOffline == false) {
							    // if only one child is offline available the parent also has to stay online
							    if (!makeAvailable) {
									IDbElement[] dbElements = null;
									try {
										// If this throws, the error is recorded, dbElements stays
										// null, no child is checked and the container's flag is
										// still changed below.
										dbElements = container.getChildren(monitor);
										if (isDatabase) {
											// add for example persisted queries
											IDbElement[] queries = ((IDatabase)container).getPersistedQueries();
											if (queries.length > 0) {
												// Persisted queries count as children here, so an
												// offline query also keeps its database marked.
												IDbElement[] tmp = new IDbElement[dbElements.length+queries.length]; 
												System.arraycopy(dbElements, 0, tmp, 0, dbElements.length);
												System.arraycopy(queries, 0, tmp, dbElements.length, queries.length);
												dbElements = tmp;
											}
										}
									} catch (DataException e) {
									    status.add(
								                new Status(IStatus.ERROR, "dbedit.ui", 0, e.toString(), e)); //$NON-NLS-1$
									}
						
									if (dbElements != null) {
										for (int j = 0; j < dbElements.length; j++) {
											if (dbElements[j].isOffLineAvailable()) {
												atLeastOneOffline = true;
												break;
											}
										}
									}
							    }
					
								if (atLeastOneOffline == false) {
								    // When making available, every ancestor gets the flag, since
								    // atLeastOneOffline is never set on that path.
								    container.setOffLineAvailable(makeAvailable);
								}
						    }	
							container = container.getContainer();
						}
					}
				}
				subMonitor.done();
				
				// Clears any cancel request from the marking phase before the save step reuses the
				// same monitor.
				monitor.setCanceled(false);

				monitor.setTaskName(SharedMessages.getString("MakeOfflineAction.offline_saving")); //$NON-NLS-1$

				int size = databases.size();
				// Each database is saved on its own; one failure is recorded and the remaining
				// databases are still saved.
				for (int i = 0; i < size; i++) {
					try {
						Database database = (Database)databases.get(i);
						database.getLocalManager().save(database, monitor, 10);
					} catch (Exception e) {
					    status.add(
				                new Status(IStatus.ERROR, "dbedit.ui", 0, e.toString(), e)); //$NON-NLS-1$
					}
				}
			} finally {
				// Runs even if a runtime exception escapes, so the dialog's monitor is finished in
				// every case.
				monitor.done();
			}
		}
	}
	
    /*
     * A visitor that marks database objects offline so that they can be accessed without connecting
     * to the database.
     */
    private static class MarkOfflineVisitor extends DbElementVisitor {	

        /**
         * Target state; an element that already has it is left unchanged and visit returns false.
         */
        private boolean fSetMark;
        final MakeOfflineAction action;
        
        /*
         * @see DbElementVisitor.DbElementVisitor
         */
        public MarkOfflineVisitor(MakeOfflineAction action, IProgressMonitor monitor, int totalWork, boolean mark) {
            super(monitor, totalWork);
            this.action = action;
            this.fSetMark = mark;
        }
    
        /**
         * @see IDbElementVisitor#visit
         */
        public boolean visit(IDbElement element) {
			boolean canceled = false;
            switch (element.getType()) {
				// Only type 256 reports progress and checks for cancellation; after that it falls
				// through into the marking cases.
				case 256:
					if (fMonitor.isCanceled()) {
						// On cancel the switch is left without marking and the method returns
						// false.
						canceled = true;
						break;
					}
					fMonitor.worked(1);
					fMonitor.subTask(element.getCompleteName(false));
				case 32:
				case 64:
				case 128:
				case 1024:
				case 2048:
				case 4096:
					// Returns true only when the flag actually changed.
					if (fSetMark != element.isOffLineAvailable()) {
						element.setOffLineAvailable(fSetMark);
						return true;
					} else {
						return false;
					}
                // Types not listed are neither marked nor counted.
                default:
                    return false;
            }
            return !canceled;
        }
    }

	/**
	 * Creates a new <code>MakeOfflineAction</code> with the default text,
	 * tooltip and image.
	 * @param provider a selection provider
	 */
    public MakeOfflineAction(ISelectionProvider provider) {
        // Delegates so the help context is set too, then adds the tooltip and icon.
        this(provider, SharedMessages.getString("offline_action_text")); //$NON-NLS-1$
        setToolTipText(SharedMessages.getString("offline_action_tooltip")); //$NON-NLS-1$
		setImageDescriptor(Images
			.getImageDescriptor("icons/full/clcl16/offline.gif")); //$NON-NLS-1$
    }

    /**
     * Creates a new <code>MakeOfflineAction</code> with the given text.
     * @param provider a selection provider
     * @param text the action text
     */
    public MakeOfflineAction(ISelectionProvider provider, String text) {
        super(provider, text);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "dbedit.ui.makeOffline"); //$NON-NLS-1$
    }

    /**
     * Runs AmountOfWorkCalculator over the selection on 10 ticks of the given monitor and returns
     * catalogs plus schemas plus tables, the total for the marking phase; calculator problems are
     * merged into status rather than thrown.
     */
    protected int calculateAmountOfWork(Object[] elements, IProgressMonitor monitor, MultiStatus status) {
    	int amount;
    	
    	IProgressMonitor subMonitor = new SubProgressMonitor(monitor, 10);
        subMonitor.beginTask("", 100); //$NON-NLS-1$
		AmountOfWorkCalculator calculator = new AmountOfWorkCalculator(subMonitor, 100, 224);
		calculator.process(elements);
		if (calculator.getStatus() != null) {
		    status.addAll(calculator.getStatus());
		}
    	subMonitor.done();

		amount = calculator.getCatalogs() + calculator.getSchemas() + calculator.getTables();
        return amount;
    }
    
    /**
     * Runs a SetOffLineOperation forked and cancelable in a progress dialog on the active part's
     * shell. The MultiStatus created here is filled by the operation and reported in the finally
     * block, so errors show after a cancel or crash too, and the selection and its parents are
     * refreshed in every case.
     */
    protected void changeOfflineState(IStructuredSelection selection, boolean makeAvailable, String taskMessage) {
		IWorkbenchPage page= DbEditPlugin.getActivePage();
		Shell shell= page.getActivePart().getSite().getShell();
		ProgressMonitorDialog dialog= new ProgressMonitorDialog(shell);
		MultiStatus status = new MultiStatus("dbedit.ui", 0, //$NON-NLS-1$
		        SharedMessages.getString("error_details_msg"), null); //$NON-NLS-1$
		Object[] elements = selection.toArray();
		
		IRunnableWithProgress op = new MakeOfflineAction.SetOffLineOperation(status, makeAvailable, elements, taskMessage);
		try {
			dialog.run(true, true, op);
		} catch (InvocationTargetException e) {
			// An unexpected exception from the operation is unwrapped and shown on its own, apart
			// from the collected status.
			DbEditPlugin.handleError(shell, SharedMessages.getString("unexpected_error"), e.getTargetException()); //$NON-NLS-1$
		} catch (InterruptedException e) {
		} finally {
			if (!status.isOK())
				DbEditPlugin.handleError(shell, SharedMessages.getString("offline_action_error_text"), status); //$NON-NLS-1$
			
			refreshElementsAndParents(elements);
		}
    }

	/**
	 * @see dbedit.ui.actions.DbElementSelectionAction#update()
	 */
	public void update() {
		// Disabled as soon as one selected element is already offline available or belongs to a
		// known database that is not connected; otherwise, an empty selection included, enabled.
		Object[] objects = getStructuredSelection().toArray();
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] instanceof IDbElement) {
				IDbElement element = (IDbElement)objects[i];
				IDatabase database = getDatabaseFromElement(element);
				if (element.isOffLineAvailable() || (database != null && !database.isConnected())) {
					setEnabled(false);
					return;
				}
			}
		}
		setEnabled(true);
	}
	
	/**
	 * @see org.eclipse.jface.action.IAction#run()
	 */
	public void run() {
	    changeOfflineState(getStructuredSelection(), true, SharedMessages.getString("offline_action_progress")); //$NON-NLS-1$
	}
}
