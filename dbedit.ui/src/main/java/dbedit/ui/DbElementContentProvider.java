/*
 * Supplies the children of database metadata elements to a JFace tree viewer, walking down from
 * the root through databases, catalogs, schemas and tables to columns, indexes and key references.
 * A bitmask filter decides which element kinds appear; its bits use the same values as the element
 * type codes that internalGetChildren and hasChildren switch on. Root children are read directly,
 * and other children come from the deferred manager or a blocking fetch. The deferred manager
 * exists only after inputChanged, when the provider was built with deferred set and the viewer is
 * an AbstractTreeViewer. Background fetches enable the optional ProgressView's cancel button while
 * they run.
 */
package dbedit.ui;

import dbedit.core.DataException;
import dbedit.core.ICatalog;
import dbedit.core.IColumn;
import dbedit.core.IDataRoot;
import dbedit.core.IDatabase;
import dbedit.core.IDbElement;
import dbedit.core.IForeignKeyRef;
import dbedit.core.IIndex;
import dbedit.core.IKeyRef;
import dbedit.core.IPrimaryKeyRef;
import dbedit.core.ISchema;
import dbedit.core.ITable;
import dbedit.ui.internal.SharedMessages;
import dbedit.ui.internal.Utilities;
import dbedit.ui.views.ProgressView;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.progress.IDeferredWorkbenchAdapter;
import org.eclipse.ui.progress.IElementCollector;
import org.eclipse.ui.progress.WorkbenchJob;

public class DbElementContentProvider implements ITreeContentProvider
{
	/**
	 * Created in inputChanged; while null, every non-root fetch runs synchronously through
	 * internalGetChildren.
	 */
	private DeferredTreeContentManager fManager;
	/**
	 * Bitmask of element kinds to show; each bit equals the type code it enables, e.g. 0x20 (32)
	 * databases, 0x100 (256) tables, 0x200 columns.
	 */
	private int fTypeFilter;
	private boolean fDeferred;
	private ProgressView fProgressView;
	public static final QualifiedName UPDATE_IDENTIFIER = new QualifiedName("dbedit", "identifier");

	/**
	 * Only MODE_FLAT is ever assigned in this class, by the constructor; MODE_HIERARCHY is
	 * reachable only if fMode is changed elsewhere.
	 */
	public final static int MODE_FLAT = 1;
	public final static int MODE_HIERARCHY = 2;
	private int fMode;
	
	public DbElementContentProvider(ProgressView progressView, int typeFilter)
	{
		super();
		fProgressView = progressView;
		fTypeFilter = typeFilter;
		fMode = MODE_FLAT;
	}
	
	/**
	 * Cancels pending deferred fetches; inputChanged calls it before replacing the manager.
	 */
	void cancelJobs()
	{
		if (fManager  != null)
			fManager.cancel(null);
	}
	
	/**
	 * Builds a provider with no progress view; deferred only takes effect once inputChanged
	 * receives an AbstractTreeViewer.
	 */
	public DbElementContentProvider(int typeFilter, boolean deferred)
	{
		this(null, typeFilter);
		fDeferred = deferred;
	}

	public DbElementContentProvider()
	{
		// 8160 is 0x1FE0, the sum of the bits 0x20 through 0x1000, so every kind from databases
		// down to foreign keys is shown, without deferral.
		this(null, 8160);
	}

	private final static Object[] EMPTY = new Object[0];


	public Object[] getChildren(Object parent)
	{
		IDbElement parentElement = null;

		// Unwraps the deferred wrapper first, so the viewer can hand back either the wrapper or
		// the raw element.
		if (parent instanceof DeferredDbElement)
			parentElement = ((DeferredDbElement) parent).element;
		if (parent instanceof IDbElement)
			parentElement = (IDbElement) parent;

		if (parentElement == null)
			return new Object[0];

		// Root children bypass the deferred manager; if reading them throws, the exception is only
		// printed and control falls through to the generic path below.
		if (parentElement instanceof IDataRoot)
		{
			try
			{
				return getRootChildren((IDataRoot) parentElement);
			}
			catch (DataException ex)
			{
				ex.printStackTrace();
			}
		}

		// The Eclipse deferred manager normally schedules a background job and returns a
		// placeholder at once; a null result falls back to a blocking fetch.
		if (fManager != null)
		{
			Object[] children = fManager.getChildren(new DeferredDbElement(parentElement));
			if (children != null)
				return children;
		}

		return internalGetChildren(parentElement, new NullProgressMonitor());
	}

	protected Object[] getRootChildren(IDataRoot root) throws DataException
	{
		// With the database bit set, the databases themselves are the top level; otherwise each
		// database's children are spliced into one flat list, e.g. databases holding 2 and 3
		// children give 5 entries, the first database's first.
		if ((fTypeFilter & 0x20) > 0) {
			return root.getDatabases();
		}

		Object[] children = new Object[0];
		IDatabase[] databases = root.getDatabases();
		for (int i = 0; i < databases.length; i++) {
			Object[] tmp = getDatabaseChildren(databases[i]);
			Object[] tmp1 = new Object[children.length + tmp.length];
			System.arraycopy(children, 0, tmp1, 0, children.length);
			System.arraycopy(tmp, 0, tmp1, children.length, tmp.length);
			children = tmp1;
		}

		return children;
	}

	protected Object[] getDatabaseChildren(IDatabase database)
		throws DataException
	{
		IDbElement[] elements = new IDbElement[0];

		// Falls back step by step: catalogs if enabled, then schemas if no catalogs were taken,
		// then tables directly.
		if ((fTypeFilter & 0x40) > 0)
			elements = database.getCatalogs();

		if (elements.length == 0 && (fTypeFilter & 0x80) > 0)
			elements = database.getSchemas();

		// Tables are listed under the database only when it has neither catalogs nor schemas at
		// all, whatever the filter says about those kinds.
		if (
			elements.length == 0
				&& (fTypeFilter & 0x100) > 0
				&& database.getCatalogs().length == 0
				&& database.getSchemas().length == 0)
		{
			elements = database.getTables(null, "%");
		}

		// Persisted queries are always included, whatever the filter.
		return Utilities.addAll(database.getPersistedQueries(), elements);
	}


	protected Object[] getCatalogChildren(ICatalog catalog, IProgressMonitor monitor) throws DataException
	{
		Object[] children = new Object[0];

		if ((fTypeFilter & 0x80) > 0)
			children = catalog.getSchemas();

		// When schemas are filtered out or the catalog has none, tables of the catalog's default
		// schema are shown instead.
		if (children.length == 0
			&& (fTypeFilter & 0x100) > 0)
		{
			children = catalog.getDefaultSchema().getTables(monitor);
		}

		return children;
	}

	protected Object[] getSchemaChildren(ISchema schema, IProgressMonitor monitor) throws DataException
	{
		// Any mode other than the two constants yields no children.
		switch(fMode)
		{
			case MODE_FLAT: return getFlatSchemaChildren(schema, monitor);
			case MODE_HIERARCHY: return getHierarchySchemaChildren(schema, monitor);
		}
		return new Object[0];
	}

	protected Object[] getFlatSchemaChildren(ISchema schema, IProgressMonitor monitor) throws DataException
	{
		Object[] children = new Object[0];

		if ((fTypeFilter & 0x100) > 0)
			children = schema.getTables(monitor);

		return children;
	}

	protected Object[] getHierarchySchemaChildren(ISchema schema, IProgressMonitor monitor) throws DataException
	{
		// Hierarchy mode shows fixed folder labels as plain strings instead of database elements.
		return new Object[] {"Tables","Indexes","Views","Aliases","Procedures","UserTypes"};
	}

	protected Object[] getTableChildren(ITable table, IProgressMonitor monitor)
		throws DataException
	{
		Object[] children = new Object[0];

		// A cancellation before any work returns the shared empty array.
		if (monitor.isCanceled())
			return EMPTY;

		if ((fTypeFilter & 0x200) > 0)
		{
			monitor.subTask("Getting columns...");
			IColumn[] columns = table.getColumns();
			if (monitor.isCanceled())
				return columns;
			// Each column is asked for its unique, foreign key and primary key status, with
			// progress reported between checks; a cancel at any check returns the full column
			// array with later checks skipped.
			for (int i = 0; i < columns.length; i++) {
				monitor.worked(1);
				monitor.subTask("Checking for index...");
				columns[i].isUnique();
				if (monitor.isCanceled()) return columns;
				monitor.worked(1);
				monitor.subTask("Checking for foreign key...");
				columns[i].isForeignKey();
				if (monitor.isCanceled()) return columns;
				monitor.worked(1);
				monitor.subTask("Checking for primary key...");
				columns[i].isPrimaryKey();
				if (monitor.isCanceled()) return columns;
				monitor.worked(1);
			}
			children = columns;
		}

		boolean showIndexe = (fTypeFilter & 0x400) > 0;
		boolean showPk = (fTypeFilter & 0x800) > 0;
		boolean showFk = (fTypeFilter & 0x1000) > 0;

		// Index and key children appear only for kinds named in the table's user data, a List of
		// Class objects; any other user data leaves just the columns.
		if (showIndexe | showPk | showFk)
		{
			Object data = table.getUserData();

			List list = data instanceof List ? (List) data : null;

			if (list == null)
				return children;

			Object[] indexes = new Object[0];
			Object[] primaryKeys = new Object[0];
			Object[] foreignKeys = new Object[0];

			// Each matching class replaces the array for its kind rather than appending, so a
			// duplicate class only refetches the same data; the else-if chain lets one class fill
			// at most one kind.
			for (int i = 0, n = list.size(); i < n; i++)
			{
				Class clazz = (Class) list.get(i);

				if (showIndexe && getIndexClass().isAssignableFrom(clazz))
				{
					indexes = table.getIndexes();
				}
				else if (showPk && getPrimaryKeyRefClass().isAssignableFrom(clazz))
				{
					primaryKeys = table.getPrimaryKeyRefs();
				}
				else if (showFk && getForeignKeyRefClass().isAssignableFrom(clazz))
				{
					foreignKeys = table.getForeignKeyRefs();
				}
			}

			// Concatenates in fixed order: columns, indexes, primary keys, foreign keys. For
			// example, 3 columns, 1 index, no primary keys and 2 foreign keys give 6 entries, with
			// the foreign keys at offsets 4 and 5.
			Object[] tmp =
				new Object[
					children.length + indexes.length + primaryKeys.length + foreignKeys.length];

			System.arraycopy(children, 0, tmp, 0, children.length);
			System.arraycopy(indexes, 0, tmp, children.length, indexes.length);
			System.arraycopy(
				primaryKeys,
				0,
				tmp,
				children.length + indexes.length,
				primaryKeys.length);
			System.arraycopy(
				foreignKeys,
				0,
				tmp,
				children.length + indexes.length + primaryKeys.length,
				foreignKeys.length);

			children = tmp;
		}

		return children;
	}

	protected Object[] getIndexChildren(IIndex index) throws DataException
	{
		return index.getColumns();
	}

	protected Object[] getPrimaryKeyChildren(IPrimaryKeyRef primaryKey) throws DataException
	{
		return primaryKey.getChildren(null);
	}

	protected Object[] getForeignKeyChildren(IForeignKeyRef foreignKeyRef) throws DataException
	{
		return foreignKeyRef.getChildren(null);
	}

	protected Object[] getReftableChildren(IKeyRef.IRefTable reftable)
	{
		return reftable.getColumnPairs();
	}

	/**
	 * Parents are resolved from the element's container, so wrapped and raw elements report the
	 * same parent.
	 */
	public Object getParent(Object element)
	{
		if (element instanceof DeferredDbElement)
			element = ((DeferredDbElement) element).element;

		if (element instanceof IDbElement)
			return ((IDbElement) element).getContainer();

		return null;
	}

	/**
	 * Class objects are looked up once by name and shared across all instances; a lookup failure
	 * surfaces as NoClassDefFoundError.
	 */
	private static Class databaseClassCache;
	private static Class indexClassCache;
	private static Class primaryKeyRefClassCache;
	private static Class foreignKeyRefClassCache;
	
	private Class getIndexClass() {
		if (indexClassCache == null) {
			try {
				indexClassCache = Class.forName("dbedit.core.IIndex");
			}
			catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
		return indexClassCache;
	}
	private Class getPrimaryKeyRefClass() {
		if (primaryKeyRefClassCache == null) {
			try {
				primaryKeyRefClassCache = Class.forName("dbedit.core.IPrimaryKeyRef");
			}
			catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
		return primaryKeyRefClassCache;
	}
	private Class getForeignKeyRefClass() {
		if (foreignKeyRefClassCache == null) {
			try {
				foreignKeyRefClassCache = Class.forName("dbedit.core.IForeignKeyRef");
			}
			catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
		return foreignKeyRefClassCache;
	}
	
	/**
	 * An element can have children only if it adapts to a database that is connected, or the
	 * element is available offline; type 512, the value of the column filter bit, is always
	 * treated as a leaf.
	 */
	private boolean checkChildrenAvailable(IDbElement element)
	{
		if (databaseClassCache == null) {
			try {
				databaseClassCache = Class.forName("dbedit.core.IDatabase");
			}
			catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
		
		IDatabase database = (IDatabase) element.getAdapter(databaseClassCache);

		if (database != null
			&& element.getType() != 512
			&& (element.isOffLineAvailable() || database.isConnected()))
		{
			return true; 
		}
		
		return false;
	}
	
	public boolean hasChildren(Object element)
	{
		if (element instanceof DeferredDbElement)
			element = ((DeferredDbElement) element).element;

		if (!(element instanceof IDbElement))
			return false;

		IDbElement dbElement = (IDbElement) element;
		
		if (!checkChildrenAvailable(dbElement))
			return false;

		// Each case checks the filter bits for the kinds its fetch method could return: 0x1c0 is
		// catalogs, schemas or tables, 0x180 schemas or tables, 0x1e00 columns, indexes, primary
		// or foreign keys.
		switch (dbElement.getType())
		{

			case 32 : // database
				if ((fTypeFilter & 0x1c0) > 0)
					return true;
				break;

			case 64 : // catalog
				if ((fTypeFilter & 0x180) > 0) 
					return true;
				break;

			case 128 : // schema
				if ((fTypeFilter & 0x100) > 0)
					return true;
				break;

			case 256 : // table
				if ((fTypeFilter & 0x1e00) > 0)
					return true;
				break;

			// From index type on, children are decided by data instead of the filter, so these
			// cases query the element, and that can reach the database.
			case 1024 : // index
				if (((IIndex)element).getColumns().length > 0)
					return true;
				break;
				
			case 2048 : // primary key reference
				if (((IPrimaryKeyRef)element).getReferenceTables().length > 0)
					return true;
				break;
					
			case 4096 : // foreign key reference
				if (((IForeignKeyRef)element).getReference() != null)
					return true;
				break;
					
			case 16384 : // referenced table
				if (((IKeyRef.IRefTable)element).getColumnPairs().length > 0) 
					return true;
		}

		return false;
	}

	public Object[] getElements(Object inputElement)
	{
		return getChildren(inputElement);
	}

	public void dispose()
	{}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{
		cancelJobs();

		// A new manager is built on each input change; without deferral, or with another viewer
		// type, any existing manager is kept.
		if (fDeferred && viewer instanceof AbstractTreeViewer)
			fManager =
				new DeferredTreeContentManager(
					this,
					this,
					(AbstractTreeViewer) viewer);
	}

	public void doneFetching()
	{
		if (fProgressView != null)
			fProgressView.setCancelEnabled(false);
	}

	public void startFetching()
	{
		if (fProgressView != null)
			fProgressView.setCancelEnabled(true);
	}

	private static class DeferredTreeContentManager
		extends org.eclipse.ui.progress.DeferredTreeContentManager
	{
		final DbElementContentProvider provider;
		AbstractTreeViewer treeViewer;

		public DeferredTreeContentManager(
			DbElementContentProvider provider,
			ITreeContentProvider contentProvider,
			AbstractTreeViewer viewer)
		{
			super(contentProvider, viewer);

			this.provider = provider;
			treeViewer = viewer;
		}

		/**
		 * Hands the children to a UI-thread job, since tree widgets may only be touched from the
		 * display thread.
		 */
		protected void addChildren(
			final Object parent,
			final Object[] children,
			IProgressMonitor monitor)
		{
			WorkbenchJob updateJob = new WorkbenchJob("Adding children")
			{
				public IStatus runInUIThread(IProgressMonitor updateMonitor)
				{
					// The viewer may be closed by the time the job runs, so a disposed control
					// cancels the update.
					if (treeViewer.getControl().isDisposed())
						return Status.CANCEL_STATUS;
					// Redraw is suspended so adding many children repaints the tree once.
					treeViewer.getControl().setRedraw(false);
					treeViewer.add(parent, children);
					treeViewer.getControl().setRedraw(true);
					return Status.OK_STATUS;
				}
			};

			// Tags the job with a fresh marker under UPDATE_IDENTIFIER; marking it system keeps it
			// out of the progress UI.
			updateJob.setProperty(UPDATE_IDENTIFIER, new Object());
			updateJob.setSystem(true);
			updateJob.schedule();
		}
	}

	private class DeferredDbElement implements IDeferredWorkbenchAdapter
	{
		private IDbElement element;

		public DeferredDbElement(IDbElement element)
		{
			this.element = element;
		}

		/**
		 * Matches both the raw element and another wrapper around an equal element, so the manager
		 * can pair wrappers with the viewer's items; hashCode delegates to the element to stay
		 * consistent.
		 */
		public boolean equals(Object obj)
		{
			if (obj == element)
				return true;

			if (obj instanceof DeferredDbElement)
				obj = ((DeferredDbElement)obj).element;

			if (!(obj instanceof IDbElement))
				return false;

			IDbElement element = (IDbElement)obj;

			return element.equals(this.element);
		}

		public int hashCode()
		{
			return element.hashCode();
		}

		/**
		 * Called by the manager's background job with the wrapper as object; the cancel button
		 * stays enabled only while the fetch runs.
		 */
		public void fetchDeferredChildren(
			Object object,
			IElementCollector collector,
			IProgressMonitor monitor)
		{
			try
			{
				startFetching();
				Object[] elements = ((DeferredDbElement) object).getElements(monitor);
				collector.add(elements, monitor);
				collector.done();
			}
			catch (OperationCanceledException ex)
			{
				// A cancelled fetch shows a text node under the parent rather than leaving it
				// empty.
				collector.add(new Object[] { "Search Canceled..." }, monitor);
			}
			catch (Exception ex)
			{
				DbEditPlugin.logError("", ex);
			}
			finally
			{
				doneFetching();
			}
		}

		/**
		 * Reporting false tells the Eclipse deferred manager the fetch can be done in a single
		 * pass.
		 */
		public boolean isContainer()
		{
			return false;
		}

		/**
		 * Each call creates a rule that conflicts only with itself, since the anonymous class
		 * keeps identity equality, so fetch jobs for different parents never block one another.
		 */
		public ISchedulingRule getRule(Object object)
		{
			return new ISchedulingRule()
			{
				public boolean contains(ISchedulingRule rule)
				{
					if (this.equals(rule))
						return true;
					return false;
				}
				public boolean isConflicting(ISchedulingRule rule)
				{
					if (this.equals(rule))
						return true;
					return false;
				}
			};
		}

		public Object[] getElements(IProgressMonitor monitor)
		{
			return fetchChildrenInBackground(element, monitor);
		}

		public Object[] getChildren(Object o)
		{
			return fetchChildren(((DeferredDbElement) o).element);
		}

		public ImageDescriptor getImageDescriptor(Object object)
		{
			return null;
		}

		public String getLabel(Object o)
		{
			return element.getName();
		}

		public Object getParent(Object o)
		{
			return element.getContainer();
		}
	}

	private Object[] fetchChildrenInBackground(IDbElement element, IProgressMonitor monitor)
	{
		try {
			return internalGetChildren(element, monitor);
		} finally {
			monitor.done();
		}
	}

	/**
	 * Dispatches on the element's type code; unknown types give an empty array.
	 */
	private Object[] internalGetChildren(IDbElement parentElement, IProgressMonitor monitor) {
		try {
			
			if (monitor != null)
				monitor.beginTask(SharedMessages.getString("view.read_elements"), 4);
			
			Object[] children;
			switch (parentElement.getType()) {
				case 16 : // root
					children = getRootChildren((IDataRoot) parentElement);
					break;
				case 32 : // database
					children = getDatabaseChildren((IDatabase) parentElement);
					break;
				case 64 : // catalog
					children = getCatalogChildren((ICatalog) parentElement, monitor);
					break;
				case 128 : // schema
					children = getSchemaChildren((ISchema) parentElement, monitor);
					break;
				case 256 : // table
					children = getTableChildren((ITable) parentElement, monitor);
					break;
				case 1024 : // index
					children = getIndexChildren((IIndex) parentElement);
					break;
				case 2048 : // primary key reference
					children = getPrimaryKeyChildren((IPrimaryKeyRef) parentElement);
					break;
				case 4096 : // foreign key reference
					children = getForeignKeyChildren((IForeignKeyRef) parentElement);
					break;
				case 16384 : // referenced table
					children = getReftableChildren((IKeyRef.IRefTable) parentElement);
					break;
				default :
					return new Object[0];
			}
			return children;	
		}
		catch (Throwable ex)
		{
			IWorkbenchPage page = DbEditPlugin.getActivePage();

			if (page == null)
			{
				DbEditPlugin.logError(
					SharedMessages.getString("view_tree_unable_display"),
					ex);
			}
			else
			{
				DbEditPlugin.handleError(
					page.getWorkbenchWindow().getShell(),
					SharedMessages.getString("view_tree_unable_display"),
					ex);
			}
		}
		finally
		{
			if (monitor != null)
				monitor.done();
		}
		
		return new Object[] {};
	}

	/**
	 * Runs the fetch forked and cancelable in the active workbench window, blocking the caller
	 * until it ends; the one-element array carries the result out of the anonymous runnable.
	 */
	protected Object[] fetchChildren(final IDbElement element)
	{
		IRunnableContext context = DbEditPlugin.getActiveWorkbenchWindow();

		final Object[] result = new Object[1];
		IRunnableWithProgress op = new IRunnableWithProgress()
		{
			public void run(IProgressMonitor monitor)
				throws InvocationTargetException,
					InterruptedException
			{
				result[0] = internalGetChildren(element, monitor);
			}
		};

		try
		{
			context.run(true, true, op);
		}
		catch (InvocationTargetException ex)
		{
			ex.printStackTrace();

			return new Object[0];
		}
		catch (InterruptedException ex)
		{
			// An interrupted fetch shows a text node instead of children.
			return new Object[] { "Interrupted" };
		}

		return (Object[]) result[0];
	}
}
