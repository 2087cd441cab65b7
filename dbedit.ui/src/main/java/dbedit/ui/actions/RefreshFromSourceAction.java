/*
 * Refreshes database elements from their source and then refreshes the tree viewer that shows
 * them. run takes a snapshot of the tracked selection and picks a fallback target: the database of
 * the view's first selected element, or the data root if there is none. It refreshes each selected
 * IDbElement, or the fallback if the selection is empty, in a forked, cancellable workbench-window
 * operation. DataExceptions go into one MultiStatus, which is reported once, and the viewer rows
 * are refreshed after the operation returns.
 */
package dbedit.ui.actions;

import dbedit.core.DataException;
import dbedit.core.DbEditCore;
import dbedit.core.IDatabase;
import dbedit.core.IDbElement;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.Images;
import dbedit.ui.internal.SharedMessages;
import dbedit.ui.views.TablesView;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.SelectionListenerAction;
import org.eclipse.ui.PlatformUI;

/**
 * Refresh elements from the database
 */
public class RefreshFromSourceAction extends SelectionListenerAction
{
	private TablesView fView;

	public RefreshFromSourceAction(TablesView view)
	{
		super(ActionMessages.getString("RefreshFromSourceAction.label"));
		fView = view;
		setToolTipText(SharedMessages.getString("view.refresh_connection"));
		setImageDescriptor(Images.getEnabledImageDescriptor("refresh1.gif")); //$NON-NLS-1$
		PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "dbedit.ui.refresh");
	}

	/**
	 * Only the first element counts, and a non-IDbElement yields null; getDatabaseFromElement then
	 * returns null for it, so run falls back to the data root.
	 */
	protected IDbElement getSelectedElement(IStructuredSelection sel)
	{
		Object seled = sel.getFirstElement();
		return seled instanceof IDbElement ? (IDbElement)seled : null;
	}

	/**
	 * Static cache of the IDatabase Class, shared by all instances and filled on first use in
	 * getDatabaseFromElement.
	 */
	static Class databaseClass;

	protected IDatabase getDatabaseFromElement(Object element)
	{
		if (element instanceof IAdaptable)
		{
			IAdaptable t = (IAdaptable)element;
			Class child = (databaseClass == null) ? (databaseClass = loadClass("dbedit.core.IDatabase")) : databaseClass;
			return (IDatabase)t.getAdapter(child);
		}
		return null;
	}

	/**
	 * Failures are recorded rather than thrown, so one bad element doesn't stop the loop over the
	 * rest.
	 */
	protected void refresh(IDbElement element, MultiStatus status)
	{
		try
		{
			element.refresh();
		}
		catch (DataException e)
		{
			status.add(new Status(IStatus.ERROR, "dbedit.ui", 0,
				e.toString(), e));
		}
	}

	public void run()
	{
		try
		{
			final Object[] elements = getStructuredSelection().toArray();
			IDatabase db = getDatabaseFromElement(getSelectedElement(fView.getSelection()));
			// The fallback target is used only when the snapshot is empty.
			final IDbElement element = (db == null) ? DbEditCore.getDataspace().getRoot() : db;

			// The operation is forked and cancellable; run blocks until the runnable completes,
			// and only then do the viewer refreshes below run.
			fView.getSite().getWorkbenchWindow().run(true, true, new IRunnableWithProgress()
				{
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
				{
					MultiStatus status = new MultiStatus("dbedit.ui", 4, 
						ActionMessages.getString("RefreshFromSourceAction.error"), null);

					if (elements.length == 0)
						refresh(element, status);
					else
					{
						monitor.beginTask(ActionMessages.getString("RefreshFromSourceAction.progress_refresh"),
							elements.length);
						try
						{
							for (int i = 0; i < elements.length; ++i)
							{
								// Non-IDbElement entries are skipped without a tick, so with 3
								// elements of which 1 is skipped the monitor reports 2 of 3.
								if (!(elements[i] instanceof IDbElement)) continue;
								monitor.worked(1);
								refresh(((IDbElement)elements[i]), status);
							}
						}
						finally
						{
							monitor.done();
						}
					}

					// All collected errors are shown once in a single dialog rather than one per
					// element.
					if (!status.isOK())
						DbEditPlugin.handleError(fView.getSite().getShell(), status.getMessage(), status);
				}
				});

			if (elements.length != 0)
			{
				for (int i = 0; i < elements.length; ++i)
					fView.getTreeViewer().refresh(elements[i]);
			}
			else
				fView.getTreeViewer().refresh(element);
		}
		catch (Exception e)
		{
			// Any exception, including InvocationTargetException or InterruptedException from the
			// operation, is only logged.
			DbEditPlugin.logError(SharedMessages.getString("unexpected_error"), e);
		}
	}

	/**
	 * Loads the class with the given name.
	 */
	private static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			// The checked lookup failure is turned into an Error, so callers need no throws
			// clause.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
