/*
 * Shows the editor input's element as a tree of columns in the outline, filling it on a background
 * thread, and can hide table columns in the active TableEditor to match the outline selection.
 * createControl builds the viewer, providers, clipboard copy, context menu and toolbar actions,
 * then starts the deferred load; setInput must have stored an input first, since the worker
 * dereferences fInput. Viewer selection goes to page listeners, and one of them calls
 * updateEditorSelection, which acts only while the filter toggle is checked or when that toggle
 * forces it. The page also listens on the plugin preference store so the column-details preference
 * switches type display, and dispose removes that listener and frees the clipboard.
 */
package dbedit.ui.editor.table;

import dbedit.core.IColumn;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.DbElementContentProvider;
import dbedit.ui.DbElementLabelProvider;
import dbedit.ui.Images;
import dbedit.ui.actions.CopyAction;
import dbedit.ui.actions.GotoReferenceAction;
import dbedit.ui.editor.IDbElementEditorInput;
import dbedit.ui.editor.table.internal.TableEditorMessages;
import dbedit.ui.internal.ToggleDetailsAction;
import dbedit.ui.views.internal.DbElementSorter;
import dbedit.ui.views.internal.SelectAllAction;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.SelectionListenerAction;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

public class TableOutlinePage extends ContentOutlinePage implements IPropertyChangeListener {


	private IDbElementEditorInput fInput;
	
	private IAction fFilterColumnAction;
	private DbElementLabelProvider fLabelProvider;

	private Clipboard fClipboard;
	private SelectionListenerAction fCopyAction;
	
	private IAction fGotoReferenceAction;
	private IAction fGotoReferrerAction;

	/**
	 * Toolbar toggle whose state lives in the plugin preference store under PREFERENCE_KEY, so
	 * sorting survives across pages; the constructor applies the stored value at once, so
	 * page.treeViewer must already exist.
	 */
	private static class SortAction extends Action {
		private ViewerSorter fSorter;
		private static final String PREFERENCE_KEY= "outline_sort_columns"; //$NON-NLS-1$
		final TableOutlinePage page;
		public SortAction(TableOutlinePage page) {
			this.page = page;
			setImageDescriptor(Images.getEnabledImageDescriptor("alphab_sort_co.gif")); //$NON-NLS-1$
			setToolTipText(TableEditorMessages.getString("TableOutlinePage.0")); //$NON-NLS-1$
			IPreferenceStore store = DbEditPlugin.getDefault().getPreferenceStore();
			boolean value= store.getBoolean(PREFERENCE_KEY);
			setChecked(value);
			valueChanged(value);
		}
		
		public void run() {
			IPreferenceStore store = DbEditPlugin.getDefault().getPreferenceStore();
			// The new state is the negated stored preference, which keeps preference and sorter in
			// step; the DbElementSorter is created on first enable and then reused.
			boolean value= !store.getBoolean(PREFERENCE_KEY);
			store.setValue(PREFERENCE_KEY, value);
			valueChanged(value);
		}
		
		protected void valueChanged(boolean enabled) {
			if (enabled) {
				if (fSorter == null)
					fSorter= new DbElementSorter();
				page.treeViewer.setSorter(fSorter);
			} else {
				page.treeViewer.setSorter(null);
			}
		}
	}

	/**
	 * When checked, applies the current outline selection; when unchecked, passes an empty
	 * selection, which packs every table column back to visible.
	 */
	private static class FilterColumnAction extends Action {
		final TableOutlinePage page;
		public FilterColumnAction(TableOutlinePage page) {
			this.page = page;
			setImageDescriptor(Images.getEnabledImageDescriptor("filter.gif")); //$NON-NLS-1$
			setToolTipText(TableEditorMessages.getString("TableOutlinePage.1")); //$NON-NLS-1$
			setChecked(false);
		}
		
		public void run() {
			page.updateEditorSelection(isChecked() ? page.getSelection() : StructuredSelection.EMPTY, true);
		}
	}

	/**
	 * Shared by all pages and used only to number worker thread names.
	 */
	private static int fUpdaterCount;
	/**
	 * Per-page sequence number; each updater takes the next value and gives up if a later one was
	 * issued meanwhile.
	 */
	private int fNextIssued;

	private TreeViewer treeViewer;

	
	/*
	 * Computes the outline elements on a worker thread, then sets the
	 * viewer input on the UI thread unless a newer update was issued.
	 */
	private void setInputDeferred() {
				
		Runnable updater = new Runnable() {
				
			public void run() {
				// Example: updaters 1 and 2 start close together; when 1 finishes getElements,
				// fNextIssued is 2, so 1 returns and only 2 sets the input.
				final int current= ++fNextIssued;
				Control control= treeViewer.getControl();
				IStructuredContentProvider cp= (IStructuredContentProvider) treeViewer.getContentProvider();
				if (cp == null) {
					return;
				}
				
					cp.getElements(fInput.getElement()); // initialize before posting to main thread

				if (current < fNextIssued || control.isDisposed()) {
					return;
				}

				// syncExec blocks the worker until the UI thread has set the input; the content
				// provider is checked again there because it may have been removed while the
				// worker ran.
				control.getDisplay().syncExec(new Runnable() {
					public void run() {
						if (treeViewer.getContentProvider() != null) {
							treeViewer.setInput(fInput.getElement());
						}
					}
				});
			}
		};
		String name= new StringBuffer("OutlineUpdater-").append(++fUpdaterCount).toString(); //$NON-NLS-1$
		new Thread(updater, name).start();
	}
	
	protected TreeViewer getTreeViewer() {
		return treeViewer;
	}

	
	/*
	 * @see ContentOutlinePage#getControl()
	 */
	public Control getControl() {
		// Returns null until createControl has built the viewer.
		if (treeViewer == null) {
			return null;
		}
		return treeViewer.getControl();
	}

	/**
	 * @see IPage#setFocus
	 */
	public void setFocus() {
		// Assumes createControl has already run.
		treeViewer.getControl().setFocus();
	}

	/**
	 * @see ISelectionProvider#getSelection
	 */
	public ISelection getSelection() {
		if (treeViewer == null) {
			return StructuredSelection.EMPTY;
		}
		return treeViewer.getSelection();
	}

	/**
	 * @see IPage#createControl
	 */
	public void createControl(Composite parent) {
		
		// SWT.MULTI lets several columns be selected, which the column filter relies on.
		treeViewer= new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL) {
			// compares with the arguments swapped
			protected boolean equals(Object elementA, Object elementB) {
				return super.equals(elementB, elementA);
			}
		};

		
		// The page itself relays viewer selection to its own listeners, which include the copy
		// action and the filter listener below.
		treeViewer.addSelectionChangedListener(this);
		treeViewer.setContentProvider(new DbElementContentProvider(512, true));
		fLabelProvider = new DbElementLabelProvider();
		// Initial state comes from the preference; later changes arrive through propertyChange.
		fLabelProvider.setShowColumnTypes(DbEditPlugin.getDefault().getPreferenceStore().getBoolean(PREF_COLUMN_DETAILS));
		treeViewer.setLabelProvider(fLabelProvider);
		// Started only after the content provider is set, because the worker returns early without
		// one.
		setInputDeferred();
		fClipboard = new Clipboard(parent.getDisplay());
		fCopyAction = new CopyAction(fClipboard);
		getSite().getActionBars().setGlobalActionHandler(ActionFactory.COPY.getId(), fCopyAction);
		getSite().getActionBars().setGlobalActionHandler(ActionFactory.SELECT_ALL.getId(), new SelectAllAction(treeViewer));
		addSelectionChangedListener(fCopyAction);
		
		MenuManager menuManager= new MenuManager();
		// Removing all items on each show makes fillMenu rebuild the menu, so its entries match
		// the current selection.
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillMenu(manager);
			}
		});
		Menu contextMenu = menuManager.createContextMenu(treeViewer.getControl());
		treeViewer.getControl().setMenu(contextMenu);

		addSelectionChangedListener(new ISelectionChangedListener() {
			// Starts as an empty selection so that repeated events with an equal selection are
			// skipped.
			private ISelection fSelection= new StructuredSelection(new Object[0]); // dummy
			public void selectionChanged(SelectionChangedEvent event) {
				ISelection selection = event.getSelection();
				if (fSelection.equals(selection)) {
					return;
				}
				fSelection = selection;
				updateEditorSelection(selection, false);
			}
		});

		// Runs after the viewer exists because SortAction touches it, and it assigns
		// fFilterColumnAction, which updateEditorSelection reads.
		registerToolbarActions();
		DbEditPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(this);
	}

	public void dispose() {
		DbEditPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(this);
		if (fClipboard != null) {
			fClipboard.dispose();
		}
	}
	
	protected void updateEditorSelection(ISelection selection, boolean force) {
		// Selection changes are ignored unless the filter is on; force lets the toggle itself
		// apply or clear the filter.
		if (!force && !fFilterColumnAction.isChecked()) {
			return;
		}
		// hides the editor's table columns that are not selected in the outline
		if (!(selection instanceof IStructuredSelection)) {
			return;
		}
		TableEditor editor = getEditor();
		if (editor == null) {
			return;
		}

		Object[] selected = ((IStructuredSelection)selection).toArray();
		List names = new ArrayList();
		TableColumn[] columns = editor.getViewer().getTable().getColumns();
		// Table column 0 is never matched or resized; only columns from index 1 are compared with
		// the selected IColumn names.
		for (int i = 1; i < columns.length; i++) {
			String name = columns[i].getText();
			for (int j = 0; j < selected.length; j++) {
				if (selected[j] instanceof IColumn) {
					String colName = ((IColumn)selected[j]).getName();
					if (name.equals(colName)) {
						names.add(colName);
					}
				}
			}
		}
		for (int i = 1; i < columns.length; i++) {
			String name = columns[i].getText();
			// Example: table columns [x, ID, NAME, AGE] with NAME selected gives names = [NAME],
			// so NAME is packed and ID and AGE get width 0; with no IColumn selected, names is
			// empty and all are packed.
			if (names.contains(name) || names.isEmpty()) {
				columns[i].pack();
				continue;
			}
			columns[i].setWidth(0);
		}
	}
	
	public void selectColumn(ISelection selection) {
		TableEditor editor = getEditor();
		if (editor == null) {
			return;
		}
		editor.selectColumn(selection);
	}

	protected TableEditor getEditor() {
		// Uses whichever editor is active in the workbench page, returning null if it is not a
		// TableEditor.
		IEditorPart editor = getSite().getWorkbenchWindow().getActivePage().getActiveEditor();
		if (!(editor instanceof TableEditor)) {
			return null;
		}
		return (TableEditor)editor;
	}

	protected void fillMenu(IMenuManager manager) {
		// Both goto actions are built once on the first menu show and reused.
		if (fGotoReferenceAction == null) {
			ILabelProvider labelProvider = new DbElementLabelProvider();
			fGotoReferenceAction = new GotoReferenceAction(getSite(), labelProvider, true);
			fGotoReferrerAction = new GotoReferenceAction(getSite(), labelProvider, false);
		}
		ISelection selection = getSelection();
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection structSelection = (IStructuredSelection)selection;
			Object o= structSelection.getFirstElement();
			// Only a single selected column gets goto entries: a primary key gets the referrer
			// action, a foreign key the reference action, and a column that is both gets both.
			if (structSelection.size() == 1 && o instanceof IColumn) {
				IColumn column = (IColumn)o;
				if (column.isPrimaryKey()) {
					manager.add(fGotoReferrerAction);				
				}
				if (column.isForeignKey()) {
					manager.add(fGotoReferenceAction);
				}
			}
		}
		
		manager.add(new Separator());
		manager.add(fCopyAction);
		// Passes the outline selection on to the active editor's selectColumn.
		manager.add(new Action(TableEditorMessages.getString("TableOutlinePage.2")) { //$NON-NLS-1$
			public void run() {
				selectColumn(getSelection());
			}
		});
		
	}

	/**
	 * Only stores the input; the tree is filled when createControl starts the deferred load.
	 */
	public void setInput(IDbElementEditorInput input) {
		fInput = input;		
	}

	private static final String PREF_COLUMN_DETAILS= "outline_details"; //$NON-NLS-1$

	private void registerToolbarActions() {
		IToolBarManager toolBarManager = getSite().getActionBars().getToolBarManager();		
		toolBarManager.add(new SortAction(this));
		toolBarManager.add(fFilterColumnAction = new FilterColumnAction(this));
		toolBarManager.add(new ToggleDetailsAction(treeViewer, PREF_COLUMN_DETAILS));

	}	
	
	public void propertyChange(PropertyChangeEvent event) {
		if (PREF_COLUMN_DETAILS.equals(event.getProperty())) {
			// The new value is cast to Boolean, so the preference must be stored as a boolean.
			Boolean value= ((Boolean) event.getNewValue());
			fLabelProvider.setShowColumnTypes(value.booleanValue());
		}
	}
}
