/*
 * Shows a tree of the dataspace's databases, their children and their tables, with a tab strip of
 * shortcuts to connected databases above it. The layout places that strip over the tree. Tab
 * clicks, selection and double-click events are passed to an action group. Config, dataspace state
 * and preference events keep the tree, the tabs and the filters in step. createPartControl builds
 * the tree before the strip and registers the listeners last, and dispose removes them and saves
 * the sorter and filter state to the preference store.
 */
package dbedit.ui.views;

import dbedit.core.ConfigChangedEvent;
import dbedit.core.DataException;
import dbedit.core.DbEditCore;
import dbedit.core.ICatalog;
import dbedit.core.IConfigListener;
import dbedit.core.IDatabase;
import dbedit.core.IDbElement;
import dbedit.core.IStateChangeListener;
import dbedit.core.ITable;
import dbedit.core.StateChangeEvent;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.DbEditPreferencePage;
import dbedit.ui.DbElementContentProvider;
import dbedit.ui.DbElementLabelProvider;
import dbedit.ui.IActiveDatabaseProvider;
import dbedit.ui.Images;
import dbedit.ui.editor.IDbElementEditorInput;
import dbedit.ui.internal.DbElementTransfer;
import dbedit.ui.internal.Utilities;
import dbedit.ui.views.internal.DbElementFilter;
import dbedit.ui.views.internal.DbElementSorter;
import dbedit.ui.views.internal.FilterConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionContext;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.part.IShowInTarget;
import org.eclipse.ui.part.ShowInContext;
import org.eclipse.ui.views.properties.PropertySheet;

public class TablesView extends ProgressView
		implements IConfigListener, IPropertyChangeListener, ISelectionChangedListener,
		IDoubleClickListener,IActiveDatabaseProvider,IStateChangeListener {
		
	/**
	 * Replaces the tree label of each ITable with formatTableLabel's text and leaves every other
	 * element's text unchanged.
	 */
	private static class RowCountDecorator extends LabelProvider implements ILabelDecorator {
		
		final TablesView tablesView;
		
		RowCountDecorator(TablesView view) {
			tablesView = view;
		}
		
		public String decorateText(String text, Object element) {
			if (!(element instanceof ITable))
				return text;
			return tablesView.formatTableLabel((ITable) element);
		}

		public Image decorateImage(Image image, Object element) {
			// A null image from a JFace decorator means the image is not decorated.
			return null;
		}				
	}
	
	/**
	 * Lays out the view's wrapper composite: the shortcut strip sits on top at the tab folder's
	 * preferred height, and the tree fills the rest below it, separated by fGap pixels.
	 */
	private static class RulerLayout extends Layout {
		protected int fGap;
		
		final TablesView tablesView;
		
		public RulerLayout(TablesView view, int gap) {
			tablesView = view;
			fGap= gap;
		}
		/* (non-Javadoc)
		 * @see org.eclipse.swt.widgets.Layout#computeSize(org.eclipse.swt.widgets.Composite, int, int, boolean)
		 */
		protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
			Control[] children= composite.getChildren();
			// Child 0 is the tree because createPartControl creates it before the strip. The
			// preferred size is the tree's, plus the strip height and gap when the strip shows.
			Point s= children[0].computeSize(-1, -1, flushCache);
			if(tablesView.fShortcutRuler != null && tablesView.fShortcutRuler.isVisible())
				s.y+=tablesView.fShortcutRuler.getBounds().height + fGap;
			return s;
		}
		/* (non-Javadoc)
		 * @see org.eclipse.swt.widgets.Layout#layout(org.eclipse.swt.widgets.Composite, boolean)
		 */
		protected void layout(Composite composite, boolean flushCache) {
			Rectangle clArea= composite.getClientArea();
			// This uses the flag recorded by the strip's overridden setVisible rather than
			// isVisible, which also depends on the ancestors being visible.
			if(tablesView.fShortcutRuler != null && tablesView.fShortcutRulerVisible) {
				// With a 300-pixel client area, a 24-pixel tab folder and a gap of 0, the strip
				// gets y 0..24 and the tree starts at y 24 with a height of 276.
				int rulerHeight= tablesView.fTabFolder.computeSize(0, 0).y;
				tablesView.fShortcutRuler.setBounds(0, 0, clArea.width, rulerHeight);
				tablesView.getTreeViewer().getTree().setBounds(0, rulerHeight + fGap, 
						clArea.width, clArea.height - rulerHeight - fGap);
			} else {
				tablesView.getTreeViewer().getTree().setBounds(0, 0, clArea.width, clArea.height);
			}
		}
	}
	
	/**
	 * Hides catalogs whose name differs from their database's catalog name. Any element that is
	 * not a catalog passes.
	 */
	private static class CatalogFilter extends ViewerFilter {
		
		final TablesView tablesView;
		
		CatalogFilter(TablesView view) {
			tablesView = view;
		}
		
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			if (!(element instanceof ICatalog)) {
				return true;
			}
			ICatalog catalog = (ICatalog)element;
			return catalog.getName().equals(catalog.getDatabase().getCatalogName());
		}
	}
	
	// tree of database elements
	TreeViewer fTreeViewer;
	
	// container of the shortcut tab folder
	private Composite fShortcutRuler;
	
	/**
	 * Holds the last value passed to the strip's setVisible. RulerLayout reads it.
	 */
	boolean fShortcutRulerVisible;
	
	// tab folder of databases
	private CTabFolder fTabFolder;
	
	/**
	 * Receives the tab, key, double-click and context-menu events and keeps the filter state. Much
	 * of this class delegates to it, so it must exist before readState and before any shortcut is
	 * removed or selected.
	 */
	TablesViewActionGroup fActionGroup;
	
	private SortActionGroup fSortActionGroup;
	private DbElementLabelProvider fLabelProvider;
	private CatalogFilter fCatalogFilter;
	
	public static final String OPEN_MENU_ID = "open"; //$NON-NLS-1$
	
	public final static String VIEW_ID = TablesView.class.getName();

	// preference key of the sorter type
	private static final String KEY_SORTER = "sorter"; //$NON-NLS-1$

	public TablesView() {
	}

	/**
	 * Builds the strip: a flat tab folder whose first tab is the home tab, marked with data "x",
	 * followed by one tab per connected database. A context menu with a single remove item acts on
	 * the selected tab.
	 */
	private Control createShortCutRuler(Composite parent) {
		fShortcutRuler = new Composite(parent, SWT.NONE) {
			public void setVisible(boolean visible) {
				super.setVisible(visible);
				fShortcutRulerVisible = visible;
			}
		};
		fTabFolder = new CTabFolder(fShortcutRuler, SWT.FLAT);
		fTabFolder.setSelectionBackground(
				new Color[] { fTabFolder.getDisplay().getSystemColor(SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW) }, 
				new int[] {  });
		// Zero margins and spacing keep the strip exactly as tall as the tab folder, which
		// RulerLayout relies on.
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = layout.verticalSpacing =
			layout.marginHeight = layout.marginWidth = 0;
		fShortcutRuler.setLayout(layout);
		fTabFolder.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		CTabItem home = new CTabItem(fTabFolder, SWT.NONE);
		home.setData("x"); //$NON-NLS-1$
		home.setImage(Images.getImage("icons/full/clcl16/tabhome.gif")); //$NON-NLS-1$
		home.setToolTipText(ViewsMessages.getString("TablesView.home")); //$NON-NLS-1$
		
		Menu menu = new Menu(fShortcutRuler);
		MenuItem item = new MenuItem(menu, SWT.NONE);
		item.setText(ViewsMessages.getString("TablesView.remove")); //$NON-NLS-1$
		fTabFolder.setMenu(menu);
		
		Listener listener = new Listener() {
			// One listener serves both sources. The menu item removes the selected tab's shortcut
			// by its data. A left-button mouse-up on the folder passes the now selected tab on.
			public void handleEvent(Event event) {
				if (event.widget instanceof MenuItem) {
					CTabItem item = fTabFolder.getSelection();
					if (item != null) {
						removeShortCut((String) item.getData());
					}
				} else if (event.widget instanceof CTabFolder) {
					if (event.button == 1) {
						handleShortCutSelected(fTabFolder.getSelection());
					}
				}
			}
		};
		item.addListener(SWT.Selection, listener);
		fTabFolder.addListener(SWT.MouseUp, listener);
		
		// The tab folder must exist first, because addShortCut creates its tabs in it.
		addOpenDatabases();
		
		return fShortcutRuler;
	}

	public void configurationChanged(ConfigChangedEvent evt) {
		// Type 3 falls through to the refresh of type 1 only when the changed field is "name".
		// Type 2 also drops the configuration's shortcut. All other types are ignored.
		switch (evt.getType()) {
			case 3:
				if (!"name".equals(evt.getField())) //$NON-NLS-1$
					return;
			case 1:
				refreshTreeViewer();
				break;
			case 2:
				removeShortCut(evt.getConfiguration().getName());
				refreshTreeViewer();
				break;
		}
	}	
	
	protected void addOpenDatabases() {
		// Adds a tab for each connected database without selecting it. The strip is shown only if
		// the preference allows it and at least one database is connected.
		IDatabase[] dbs = DbEditCore.getDataspace().getRoot().getDatabases();
		boolean visible = false;
		for (int i = 0; i < dbs.length; i++) {
			if (dbs[i].isConnected()) {
				addShortCut(dbs[i], false);
				visible = true;
			}
		}
		setShortRulerVisible(DbEditPreferencePage.showShortcutRow() && visible);
	}
	
	/**
	 * Matches the configuration name against the tab texts. A null database is reported as having
	 * no shortcut.
	 */
	public boolean hasShortCut(IDatabase db) {
		if (db == null)
			return false;
		String name = db.getConfiguration().getName();
		CTabItem[] items = fTabFolder.getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].getText().equals(name))
				return true;
		}
		return false;
	}
	
	/**
	 * Add the name of the given database to the shortcut bar.
	 * Does not add duplicates (if a name of a database exists in the bar)
	 * 
	 * @param db
	 */
	public void addShortCut(IDatabase db, boolean sel) {
		// A duplicate, a null database or a disabled shortcut-row preference adds nothing.
		if (db == null || hasShortCut(db))
			return;
		if (!DbEditPreferencePage.showShortcutRow()) {
			return;
		}
		CTabItem item = new CTabItem(fTabFolder, SWT.NONE);
		item.setText(db.getName());
		item.setToolTipText(db.getName() + " - " + db.getConfiguration().getUrl()); //$NON-NLS-1$
		// The database name is stored as both text and data. The remove menu passes the data to
		// removeShortCut, which matches tab texts, and handleShortCutSelected looks the database
		// up by the text.
		item.setData(db.getName());
		setShortRulerVisible(true);
		// When asked to select, the tab is both selected and passed on, because setSelection on a
		// CTabFolder does not itself fire the listener above.
		if (sel) {
			fTabFolder.setSelection(item);
			handleShortCutSelected(item);
		}
	}
	
	/**
	 * Removes the shortcut for the given name.
	 * Selects the first item if the removed item is selected
	 * @param name
	 */
	public void removeShortCut(String name) {
		if (name == null) {
			return;
		}
		// If the tab being removed is selected, the first tab (the home tab) becomes selected
		// beforehand, so the action group moves to the root. Once only one tab remains, the strip
		// is hidden.
		CTabItem[] items = fTabFolder.getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].getText().equals(name)) {
				CTabItem item = items[i];
				if (item.equals(fTabFolder.getSelection())) {
					fTabFolder.setSelection(items[0]);
					handleShortCutSelected(items[0]);
				}
				item.setData(null);
				item.dispose();
				if (fTabFolder.getItemCount() <= 1) {
					setShortRulerVisible(false);
				}
			}
		}
		// The action group is told of the removal with the database looked up by this name,
		// whether or not a tab matched.
		fActionGroup.
			handleRemoveShortCut(DbEditCore.getDataspace().getRoot().getDatabase(name));
	}
		
	public void setShortRulerVisible(boolean visible) {
		fShortcutRuler.setVisible(visible);
		// Re-laying out the parent lets RulerLayout give the freed or needed height to the tree.
		fShortcutRuler.getParent().layout();
	}
	
	public void dispose() {
		// Unregisters every listener added in createPartControl and createTree. State is saved
		// before super.dispose, while the viewer and its sorter still exist.
		fActionGroup.dispose();
		fTreeViewer.removeSelectionChangedListener(this);
		fTreeViewer.removeDoubleClickListener(this);
		DbEditCore.getConfigManager().removeConfigListener(this);
		DbEditCore.getDataspace().removeStateChangeListener(this);
		DbEditPlugin.getDefault().getPreferenceStore().
				removePropertyChangeListener(this);
		saveState(DbEditPlugin.getDefault().getPreferenceStore());
		super.dispose();
	}
	
	/**
	 *  Save the state of the filter actions and the sorter.
	 */
	private void saveState(IPreferenceStore store) {
		fActionGroup.saveFilterState(store);
		// Without a sorter only the filter state is saved, and the stored sorter key keeps its
		// last value.
		if (fTreeViewer.getSorter() == null) {
			return;
		}
		int sortType = ((DbElementSorter)fTreeViewer.getSorter()).getType();
		store.setValue(KEY_SORTER, sortType);
	}

	/**
	 *  Read the state of the sorter and the filter actions.
	 */
	private void readState(IPreferenceStore store) {
		int sortType = store.getInt(KEY_SORTER);
		// getInt returns 0 for a missing key, so an unsaved preference falls back to sorter type
		// BY_NAME.
		sortType = (sortType == 0) ? DbElementSorter.BY_NAME : sortType;
		// The sorter type comes from the store, and the second argument is a fixed value.
		fTreeViewer.setSorter(new DbElementSorter(sortType, 8704));
		fActionGroup.restoreFilterState(store);
	}

	/**
	 * Creates the tree viewer and wires it up. The order matters: the action group is created
	 * before readState restores filters into it, and the input is set only after the sorter and
	 * filters are in place.
	 */
	private Control createTree(Composite parent) {
		
		fTreeViewer = new TreeViewer(parent, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL) {
			/**
			 * Overriding implementation of method to provide symmetrical comparison.
			 */
		    protected boolean equals(Object firstElement, Object secondElement) { 
				// Comparing in both orders makes element equality symmetric, so two elements match
				// if either one's equals accepts the other.
				if (super.equals(secondElement, firstElement))
					return true;
				return super.equals(firstElement, secondElement);
			}
		};
		// Registers the viewer as the site's selection provider, so other workbench parts receive
		// this tree's selection.
		getSite().setSelectionProvider(fTreeViewer);
		
        GridData grid= new GridData();
        grid.horizontalAlignment= GridData.FILL;
        grid.verticalAlignment= GridData.FILL;
        grid.grabExcessHorizontalSpace= true;
        grid.grabExcessVerticalSpace= true;
		fTreeViewer.getControl().setLayoutData(grid);
		
		fTreeViewer.getControl().addKeyListener(new KeyAdapter() {

			public void keyReleased(KeyEvent evt) {
				fActionGroup.handleKeyReleased(evt);
			}
		});
		
		// mask of the element types shown in the tree
		fTreeViewer.setContentProvider(new DbElementContentProvider(8160, true));
		
		// Labels first come from DbElementLabelProvider with the row-count decorator, then pass
		// through the workbench decorators. The column-type display starts from the
		// "column_details" preference and propertyChange updates it later.
		fLabelProvider = new DbElementLabelProvider(
				new ILabelDecorator[] {new RowCountDecorator(this)});
		fLabelProvider.setShowColumnTypes(
				DbEditPlugin.getDefault().getPreferenceStore().getBoolean("column_details")); //$NON-NLS-1$
				
		fTreeViewer.setLabelProvider(new DecoratingLabelProvider(
			fLabelProvider,
			getViewSite().getWorkbenchWindow().getWorkbench().getDecoratorManager().getLabelDecorator()));
			
		FilterConfiguration filterConfiguration= new FilterConfiguration();
		fTreeViewer.addFilter(new DbElementFilter(filterConfiguration));
		// The catalog filter is installed only while "view_show_all_catalogs" is off.
		// propertyChange adds or removes it later.
		if (!DbEditPlugin.getDefault().getPreferenceStore().getBoolean(
				"view_show_all_catalogs")) { //$NON-NLS-1$
			fTreeViewer.addFilter(fCatalogFilter = new CatalogFilter(this));
		}
				
		fActionGroup = new TablesViewActionGroup(this, filterConfiguration);
		
		readState(DbEditPlugin.getDefault().getPreferenceStore());
		
		fTreeViewer.setInput(DbEditCore.getDataspace().getRoot());
		
		fSortActionGroup = new SortActionGroup(fTreeViewer);		
		
		fTreeViewer.addDoubleClickListener(this);
		fTreeViewer.addSelectionChangedListener(this);
		
		MenuManager menuManager = new MenuManager();
		// The menu is emptied before each showing and refilled by the action group for the current
		// selection, so its entries always match what is selected.
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager mgr) {
				fActionGroup.setContext(new ActionContext(
						getTreeViewer().getSelection()));
				fActionGroup.fillContextMenu(mgr);
			}
		});
		Menu menu= menuManager.createContextMenu(fTreeViewer.getControl());
		fTreeViewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuManager, fTreeViewer);
		
        return fTreeViewer.getControl();
	}

	protected void handleShortCutSelected(final CTabItem item) {
		if (item == null || item.isDisposed()) {
			return;
		}		
		// The home tab, data "x", leads to the dataspace root. Any other tab leads to the database
		// named by its text, looked up in the root.
		boolean home = "x".equals(item.getData()); //$NON-NLS-1$
		fActionGroup.handleShortCutSelected(home ?
				DbEditCore.getDataspace().getRoot() : 
				DbEditCore.getDataspace().getRoot().getDatabase(item.getText()));
	}

	/**
	 * @return the tree viewer
	 */
	public TreeViewer getTreeViewer() {
		return fTreeViewer;
	}
	
	/**
	 * Records the visible expanded elements before the refresh and re-expands them afterwards, so
	 * the refresh does not collapse the tree.
	 */
	public void refreshTreeViewer() {
		TreeViewer viewer = getTreeViewer();
		if (viewer != null) {
			Object[] expanded = viewer.getVisibleExpandedElements();
			viewer.refresh();
			viewer.setExpandedElements(expanded);
		}
	}

	/**
	 * Selects and reveals obj. If it adapts to a database that is not the tree input, the tab
	 * whose data is that database's name is selected first. A JobChangeListener with a 10-second
	 * limit then reapplies the selection after update jobs finish.
	 */
	public void setSelection(Object obj) {
		if (obj == null)
			return;
		if (obj instanceof IAdaptable && fTabFolder.getItemCount() > 0) {
			IDatabase item = ((IAdaptable)obj).getAdapter(IDatabase.class);
			if (item != null && fTreeViewer.getInput() != item) {
				CTabItem[] items = fTabFolder.getItems();
				for (int i = 0; i < items.length; i++) {
					// Tab data and the database name are compared with ==, as the tab data was set
					// from db.getName() in addShortCut.
					if (items[i].getData() == item.getName()) {
						fTabFolder.setSelection(items[i]);
						handleShortCutSelected(items[i]);
						break;
					}
				}
			}
		}
		ISelection selection = new StructuredSelection(obj);
		fTreeViewer.setSelection(selection, true);
		addJobChangeListener(selection, 10000);
	}
	
	/**
	 * Reapplies a wanted selection after a background job carrying the content provider's
	 * UPDATE_IDENTIFIER property finishes, since the element may only then be in the tree.
	 */
	private class JobChangeListener implements IJobChangeListener {

		private long removeTime;
		private ISelection selection;
		
		public JobChangeListener(ISelection selection, long timout) {
			this.selection = selection;
			// The deadline is checked only when some unrelated job finishes. For example, with a
			// limit of 10000 ms, a non-update job ending 11 seconds later removes the listener.
			removeTime = System.currentTimeMillis() + timout;
		}
		
		private boolean shouldAddAgain(ISelection selection) {
			return !(fTreeViewer.getSelection().equals(selection));
		}
		
		public void done(IJobChangeEvent evt) {
			if (!isOurJob(evt.getJob())) {
				if (System.currentTimeMillis() > removeTime) {
					removeJobChangeListener();
				}
				return;
			}
			// Each listener handles at most one update job. If the selection still differs
			// afterwards, a new listener with a 2000 ms limit waits for the next update job.
			fTreeViewer.setSelection(selection, true);
			removeJobChangeListener();
			if (shouldAddAgain(selection)) {
				addJobChangeListener(selection, 2000);
			}
		}

		public void aboutToRun(IJobChangeEvent evt) {
		}

		public void awake(IJobChangeEvent evt) {
		}

		public void running(IJobChangeEvent evt) {
		}

		public void scheduled(IJobChangeEvent evt) {
		}

		public void sleeping(IJobChangeEvent evt) {
		}
		
		/**
		 * Only jobs that carry the content provider's UPDATE_IDENTIFIER property count as updates.
		 */
		private boolean isOurJob(Job job) {
			if (job.getProperty(DbElementContentProvider.UPDATE_IDENTIFIER) != null) {
				return true;
			}
			return false;
		}
		
		private void removeJobChangeListener() {
			Job.getJobManager().removeJobChangeListener(this);
		}
	}
	
	private void addJobChangeListener(ISelection selection, long timout) {
		Job.getJobManager().addJobChangeListener(new JobChangeListener(selection, timout));
	}

	/**
	 * Main workhorse to set up the view
	 */
	public void createPartControl(Composite parent) {
		// Builds the view in order: the status line, then a wrapper composite with RulerLayout,
		// the tree (child 0) and the strip. The action bars, help, listeners and drag source are
		// set up after these exist.
		createStatusLine(parent);
		parent = new Composite(parent, SWT.NONE);
		parent.setLayout(new RulerLayout(this, 0));
		Control treeControl = createTree(parent);
		createShortCutRuler(parent);
		parent.layout();
		// The action group starts with an empty selection context, so the action bars are filled
		// before any selection is made.
		fActionGroup.setContext(new ActionContext(StructuredSelection.EMPTY));
		fSortActionGroup.fillActionBars(getViewSite().getActionBars());
		fActionGroup.fillActionBars(getViewSite().getActionBars());
		PlatformUI.getWorkbench().getHelpSystem().setHelp(treeControl, "dbedit.ui.TablesView");
		DbEditCore.getConfigManager().addConfigListener(this);
		DbEditCore.getDataspace().addStateChangeListener(this);
		DbEditPlugin.getDefault().getPreferenceStore().
				addPropertyChangeListener(this);
		initDragAndDrop();
	}
	
	public void setFocus() {
		if (!fTreeViewer.getTree().isDisposed())
			fTreeViewer.getTree().setFocus();
	}

	/**
	 * With nothing selected, the viewer's input stands in as the selection, so the actions see the
	 * root or the shown database. Without a viewer or an input, the result is empty.
	 */
	public IStructuredSelection getSelection() {
		TreeViewer viewer = getTreeViewer();
		if (viewer == null || viewer.getSelection().isEmpty()) {
			if (viewer != null && viewer.getInput() != null)
				return new StructuredSelection(viewer.getInput());
			else
				return StructuredSelection.EMPTY;
		}
		return (IStructuredSelection) viewer.getSelection();
	}
	
	/**
	 * Adds the row count only when the table's user data is a List containing int.class. For
	 * example, "ORDERS" with 42 rows becomes "ORDERS  (42)". Otherwise the plain name is returned.
	 */
	protected String formatTableLabel(final ITable tab) {
		String text = tab.getName();
		
		Object ud = tab.getUserData();
		List noids = (ud instanceof List) ? ((List) ud) : null;
		if (noids == null || noids.indexOf(int.class) == -1) {
			return text;
		}
		
		StringBuffer label = new StringBuffer();
		label.append(text);
		label.append("  ("); //$NON-NLS-1$
		label.append(tab.getRowCount());
		label.append(")"); //$NON-NLS-1$
		
		return label.toString();
	}
	
	/**
	 * For one selected element of type 32, the element is cast to IDatabase and the status shows
	 * its name and URL. Type 512 uses the label provider's text, and any other type shows the
	 * name. With several elements or none, the status shows the count and a message, for example
	 * "3" followed by the elements-selected text.
	 */
	protected void formatStatus(IStructuredSelection sel) {
		int n = sel.size();
		StringBuffer text = null;
		if (n == 1) {
			Object obj = sel.getFirstElement();
			// A single selected object that is not an IDbElement leaves the status line unchanged.
			if (!(obj instanceof IDbElement))
				return;
			IDbElement elem = (IDbElement) obj;
			text = new StringBuffer();
			switch (elem.getType()) {
			case 32:
				text.append(elem.getName());
				text.append(" - "); //$NON-NLS-1$
				text.append(((IDatabase) elem).getConfiguration().getUrl());
				break;
			case 512:
				text.append(fLabelProvider.getText(elem));
				break;
			default:
				text.append(elem.getName());
				break;
			}
		} else {
			text = new StringBuffer();
			text.append(n);
			text.append(ViewsMessages.getString("TablesView._elements_selected")); //$NON-NLS-1$
		}
		getViewSite().getActionBars().getStatusLineManager().
			setMessage(text.toString());
	}
	
	/**
	 * Makes the tree a drag source offering both plain text and DbElementTransfer. The data is
	 * built when a drop target asks for it, not when the drag starts.
	 */
	private void initDragAndDrop() {
		int operations = DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK | DND.DROP_DEFAULT;
		final Transfer[] transfers = new Transfer[] {
				TextTransfer.getInstance(),
				DbElementTransfer.getInstance()
		};
		
		DragSourceListener dragSourceListener = new DragSourceAdapter() {
			public void dragSetData(DragSourceEvent evt) {
				StringBuffer data = new StringBuffer();
				List selections = new ArrayList(((IStructuredSelection) fTreeViewer.getSelection()).toList());
				int n = selections.size();
				for (int i = 0; i < n; i++) {
					Object sel = selections.get(i);
					if (sel instanceof ITable) {
						Object tab = ((IDbElement) sel).getUserData(ITable.KEY_QUERY);
						if (tab instanceof String) {
							data.append(tab);
							data.append('\n');
						}
					}
				}
				// As text, the Strings that selected tables hold under user-data key KEY_QUERY are
				// dragged, one per line (nothing without them); otherwise the whole selection is
				// passed as an element array.
				if (TextTransfer.getInstance().isSupportedType(evt.dataType)) {
					evt.data = data.toString();
					// If no selected table holds such a String, doit is false and the text drop is
					// refused.
					evt.doit = data.length() > 0;
				} else {
					evt.data = (IDbElement[]) selections.toArray(new IDbElement[selections.size()]);
				}
			}
		};
		
		Control control = fTreeViewer.getControl();
		DragSource dragSource = new DragSource(control, operations);
		dragSource.setTransfer(transfers);
		dragSource.addDragListener(dragSourceListener);
	}

	/**
	 * When linking is turned on, selects the element of the active editor's input, if it is a
	 * database element editor. Turning linking off does nothing here.
	 */
	public void setLinkEnabled(boolean enabled) {
		if (enabled) {
			IEditorPart editor = DbEditPlugin.getActiveEditor();
			if (editor == null)
				return;
			IEditorInput input = editor.getEditorInput();
			if(input instanceof IDbElementEditorInput) {
				setSelection(((IDbElementEditorInput) input).getElement());
			}
		}
		
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.util.IPropertyChangeListener#propertyChange(org.eclipse.jface.util.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		String name = evt.getProperty();
		if ("column_details".equals(name)) { //$NON-NLS-1$
			fLabelProvider.setShowColumnTypes((Boolean) evt.getNewValue());
		} else if ("shortcut_row".equals(name)) { //$NON-NLS-1$
			boolean show = ((Boolean) evt.getNewValue()).booleanValue();
			// Showing the row is ignored while at most the home tab exists, so the strip never
			// appears empty. Hiding it always applies.
			if (show && fTabFolder.getItemCount() < 2)
				return;
			setShortRulerVisible(show);
		} else if ("view_show_all_catalogs".equals(name)) { //$NON-NLS-1$
			boolean showAll = ((Boolean) evt.getNewValue()).booleanValue();
			if (showAll) {
				fTreeViewer.removeFilter(fCatalogFilter);
			} else {
				// The filter is created once, on first need, and reused on later toggles.
				fTreeViewer.addFilter((fCatalogFilter == null) ?
						fCatalogFilter = new CatalogFilter(this) : fCatalogFilter);
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
	 */
	public Object getAdapter(Class adapter) {
		if (IActiveDatabaseProvider.class.equals(adapter))
			return this;
		if (IShowInTarget.class.equals(adapter))
			return getShowInTarget();
		return super.getAdapter(adapter);
	}

	/* (non-Javadoc)
	 * @see dbedit.ui.IActiveDatabaseProvider#getActiveDatabase()
	 */
	public IDatabase getActiveDatabase() {
		if (Utilities.isUIThread(fTreeViewer.getTree().getDisplay())) { 
			Object first = getSelection().getFirstElement();
			return (first instanceof IAdaptable) 
				? ((IAdaptable) first).getAdapter(IDatabase.class)
				: null;
		}
		final IDatabase[] result = new IDatabase[1];
		fTreeViewer.getTree().getDisplay().syncExec(new Runnable() {
			public void run() {
				Object first = getSelection().getFirstElement();
				result[0] = (first instanceof IAdaptable) 
					? ((IAdaptable) first).getAdapter(IDatabase.class)
					: null;
			}
		});
		return result[0];
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IDoubleClickListener#doubleClick(org.eclipse.jface.viewers.DoubleClickEvent)
	 */
	public void doubleClick(DoubleClickEvent evt) {
		fActionGroup.handleDoubleClick(evt.getSelection());
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
	 */
	public void selectionChanged(SelectionChangedEvent evt) {
		// Forwards the selection to an open Properties view with this view as the source part. The
		// status line is then updated.
		IViewPart part = getSite().getPage().findView("org.eclipse.ui.views.PropertySheet"); //$NON-NLS-1$
		if (part instanceof PropertySheet) {
			// pass this view as the source part of the selection
			((PropertySheet) part).selectionChanged(TablesView.this, evt.getSelection());
		}
		formatStatus((IStructuredSelection) evt.getSelection());
	}
	
	/**
	 * Accepts a structured selection's first element. Failing that, it accepts a text selection
	 * whose text names a table. It returns false when nothing is found.
	 */
	private IShowInTarget getShowInTarget() {
		return new IShowInTarget() {
		
			public boolean show(ShowInContext context) {
				ISelection selection = context.getSelection();
				Object obj = (selection instanceof IStructuredSelection) 
					? ((IStructuredSelection) selection).getFirstElement() : null;
				if (obj == null && selection instanceof ITextSelection) {
					obj = findElement(((ITextSelection) selection).getText());
				}
				if (obj == null)
					return false;
				setSelection(obj);
				
				return true;
			}
		};
	}

	/**
	 * Searches every database's tables for one whose complete name equals the trimmed text, and
	 * returns the first match. The first DataException is reported and ends the search with null.
	 */
	private Object findElement(String text) {
		IDatabase[] dbs = DbEditCore.getDataspace().getRoot().getDatabases();
		text = text.trim();
		for (int i = 0; i < dbs.length; i++) {
			try {
				ITable[] tabs = dbs[i].getAllTables(null);
				for (int j = 0; j < tabs.length; j++) {
					if (text.equals(tabs[j].getCompleteName(true)))
						return tabs[j];
				}
			} catch (DataException e) {
				DbEditPlugin.handleError(getSite().getShell(),
						ViewsMessages.getString("TablesView.0"),
						e);
				return null;
			}
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see dbedit.ui.views.ProgressView#enableControls(boolean)
	 */
	protected void enableControls(boolean enable) {
			if (fSortActionGroup != null) { 
				fSortActionGroup.setEnabled(enable);
			}
			fActionGroup.setEnabled(enable);
			Control control = getTreeViewer().getControl();
			if (control != null)
				control.setEnabled(enable);
			if (fShortcutRuler != null)
				fShortcutRuler.setEnabled(enable);
			enableWindow(enable);
	}
	
	private void enableWindow(boolean enable) {
		IWorkbenchWindow pWin = getSite().getWorkbenchWindow();
		ToolBarManager tbm = (ToolBarManager) ((WorkbenchWindow) pWin).getToolBarManager();
		Control tb = null;
		if (tbm != null)
			tb = tbm.getControl();
		if (tb != null && !tb.isDisposed())
			tb.setEnabled(enable);
		Menu m = null;
		MenuManager mm = ((WorkbenchWindow) pWin).getMenuManager();
		if (mm != null) {
			m = mm.getMenu();
			mm = null;
		}
		if (m != null)
			m.setEnabled(enable);
		// Every shell of the display except this view's own shell is switched, skipping disposed
		// ones.
		Shell[] shells = getSite().getShell().getDisplay().getShells();
		Shell thisShell = getSite().getShell();
		for (int i = 0; i < shells.length; i++) {
			Shell s = shells[i];
			if (s != thisShell && s != null && !s.isDisposed()) {
				s.setEnabled(enable);
			}
		}
	}
	
	/**
	 * Runs doStateChanged on the UI thread, directly when already there, otherwise through a
	 * blocking syncExec. A DataException is caught inside and reported afterwards through the
	 * one-element array.
	 */
	public void stateChanged(final StateChangeEvent evt) {
		final DataException[] ex = new DataException[1];
		if (Utilities.isUIThread(getSite().getShell())) {
			try {
				doStateChanged(evt);
			} catch (DataException e) {
				ex[0] = e;
			}
		} else {
			getSite().getShell().getDisplay().syncExec(new Runnable() {
				public void run() {
					try {
						doStateChanged(evt);
					} catch (DataException e) {
						ex[0] = e;
					}
				}
			});
		}
		if (ex[0] != null) {
			DbEditPlugin.handleError(
					getSite().getShell(),
					ViewsMessages.getString("TablesView.1"),
					ex[0]);
		}
	}
	
	private void doStateChanged(final StateChangeEvent evt) throws DataException {
		switch (evt.getType()) {
		case StateChangeEvent.TYPE_DATABASE_OPENED: {
			IDatabase db = (IDatabase) evt.getElement();
			// The database is refreshed before its tree node so the viewer reads its new
			// connection state.
			db.refresh();
			getTreeViewer().refresh(db);
			// A shortcut is added on connect, and selected, only when the auto-shortcut preference
			// is set and the tree is visible. It follows the refresh: the selected tab's tree reads
			// the database's children, which a refresh after it would read again, both reads adding
			// the catalog.
			if (DbEditPreferencePage.autoShortcut() && fTreeViewer.getControl().isVisible()) {
				addShortCut(db, true);
			}
			break;
		}
		case StateChangeEvent.TYPE_DATABASE_CLOSED: {
			IDatabase db = (IDatabase) evt.getElement();
			// The shortcut is removed before the refresh, so the tab selection falls back to the
			// home tab first.
			removeShortCut(db.getName());
			db.refresh();
			getTreeViewer().refresh(db);
			break;
		}
		}
	}
}
