/*
 * Lets the user pick one database element from a tree rooted at a given element, narrowed by a
 * filter text field, and returns that element. The inner content provider drops tables with no
 * primary-key column and keeps only the columns that match fColumnFilter. The viewer filter then
 * hides elements whose database is not connected, unless closed connections are shown, and, while
 * filter text is set, elements whose names do not start with the matching parts of that text.
 * Events from the text field go through handleEvent, which refreshes the tree on each edit and
 * moves focus into the tree on Down. OK or a double click stores the tree selection as the result,
 * which getSelectedElement reads back.
 */
package dbedit.ui.internal;

import dbedit.core.DataException;
import dbedit.core.ICatalog;
import dbedit.core.IColumn;
import dbedit.core.IContainer;
import dbedit.core.IDatabase;
import dbedit.core.IDbElement;
import dbedit.core.ISchema;
import dbedit.core.ITable;
import dbedit.ui.DbElementContentProvider;
import dbedit.ui.DbElementLabelProvider;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionDialog;
import org.eclipse.ui.model.WorkbenchViewerSorter;

/**
 * Displays a tree of the Database elements to the user, and returns the
 * resulting selection.
 */
public class DbElementSelectionDialog extends SelectionDialog implements Listener {

	private boolean fAllowNewContainerName;
	private CLabel fStatusMessage;
	private boolean fShowClosedConnections;
	private IDbElement fInitialSelection;
	Text fFilterTextField;
	TreeViewer fViewer;
	private String fEmtpyMessage;
	/**
	 * Passed to the content provider and tested bit by bit in filterListElement to decide which
	 * name levels the filter text is matched against.
	 */
	private int fTypeFilter;
	/**
	 * Bit mask tested against the COLUMN_FILTER constants; while it is still zero, no column
	 * passes getTableChildren.
	 */
	private int fColumnFilter;
	/**
	 * Lower-cased and trimmed text of the filter field, kept up to date by the Modify branch of
	 * handleEvent.
	 */
	String fFilterText;
	/**
	 * True only while a Modify event is being handled, because handleEvent resets it at the start
	 * of every event.
	 */
	boolean fTextChanged;

	private static final int SIZING_SELECTION_PANE_HEIGHT= 250;
	private static final int SIZING_SELECTION_PANE_WIDTH= 300;

	public static final int COLUMN_FILTER_PRIMARY_KEY= 1;
	public static final int COLUMN_FILTER_FOREIGN_KEY= 2;
		
	/**
	 * Constructs the dialog setting up the content providers.
	 * 
	 * @param parentShell  the parent shell of the dialog.
	 * @param message  the label to show in the selection tree.
	 * @param initialRoot  the root of the displayed tree.
	 * @param allowNewContainerName  stored with the dialog.
	 * @param typeFilter  a bit-wise or of element type filter flags
	 */	
	public DbElementSelectionDialog(Shell parentShell, String title, IDbElement initialRoot, boolean allowNewContainerName, int typeFilter, String message) {
		super(parentShell);
		setTitle(title);
		fInitialSelection= initialRoot;
		fAllowNewContainerName= allowNewContainerName;
		fTypeFilter= typeFilter;
		// A null message falls back to the shared default text.
		message= message != null ? message : SharedMessages.getString("DbElementSelectionDialog.msg");
		setMessage(message);
		setShellStyle(getShellStyle() | SWT.RESIZE);		
	}

	/*
	 * @see Window#configureShell(Shell)
	 */
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(shell, "dbedit.ui.selection_dialog"); //$NON-NLS-1$
	}
	
	/*
	 * @see Dialog#createDialogArea(Composite)
	 */
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea= (Composite) super.createDialogArea(parent);

		Label label= new Label(dialogArea, SWT.NONE);
		label.setText(getMessage());
		
		fFilterTextField= new Text(dialogArea, SWT.BORDER);
		GridData data= new GridData(GridData.FILL_HORIZONTAL);
		fFilterTextField.setLayoutData(data);
		// All three event types go to handleEvent.
		fFilterTextField.addListener(SWT.Modify, this);
		fFilterTextField.addListener(SWT.Verify, this);
		fFilterTextField.addListener(SWT.KeyDown, this);

		fViewer= new TreeViewer(dialogArea, SWT.BORDER | SWT.SINGLE);
		fViewer.getControl().addKeyListener(new KeyAdapter() {
			// Recomputed on every key press other than the jump back, from the selection at that
			// moment; an Up press moves focus to the filter field only if the first tree item was
			// already selected at the previous key press.
			boolean top;
			public void keyPressed(KeyEvent evt) {
				if (evt.keyCode == SWT.ARROW_UP && top) {
					fFilterTextField.setFocus();
					top= false;
					return;
				} else {
					Tree tree= fViewer.getTree();
					top= tree.getItemCount() > 0 && tree.getSelectionCount() > 0 && tree.getSelection()[0] == tree.getItems()[0]; 
				}
			}
		});	
		
		data= new GridData(GridData.FILL_BOTH
				| GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL);
		data.widthHint= SIZING_SELECTION_PANE_WIDTH;
		data.heightHint= SIZING_SELECTION_PANE_HEIGHT;
		fViewer.getControl().setLayoutData(data);
		
		fViewer.setContentProvider(new ContentProvider(fTypeFilter));
		DbElementLabelProvider labelProvider= new DbElementLabelProvider();
		labelProvider.setShowColumnTypes(true);		
		fViewer.setLabelProvider(labelProvider);
		fViewer.addFilter(new ViewerFilter() {
			public Object[] filter(Viewer viewer, Object parent, Object[] elements) {
				Object[] result= super.filter(viewer, parent, elements);
				// Collapses the tree only on the refresh triggered by an edit that left the filter
				// text empty.
				if (fTextChanged && (fFilterText == null || fFilterText.length() == 0)) {
					// filter text was cleared: collapse the whole tree
					fViewer.collapseAll();
				}
				return result;
			}
			public boolean select(Viewer viewer, Object parentElement,
					final Object element) {
				boolean b= element instanceof IDbElement ? filterListElement((IDbElement)element) : false;
				// The expansion is queued with asyncExec, so it runs after the current filter pass
				// has returned.
				if (b && fFilterText != null && fFilterText.length() > 0 && !fViewer.getExpandedState(element)) {
					// expand matching elements while a filter text is set
					fViewer.getControl().getDisplay().asyncExec(new Runnable() {
						public void run() {
							fViewer.setExpandedState(element, true);
						}
					});				
				}
				return b;
			}
		});
		fViewer.setSorter(new WorkbenchViewerSorter());
		fViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				okPressed();
			}
		});
		
		fViewer.setInput(fInitialSelection);
		
		// Initial selections come from SelectionDialog, and the true argument reveals them in the
		// tree.
		List list= getInitialElementSelections();
		if (list != null) {
			fViewer.setSelection(new StructuredSelection(list), true);
		}
		// Created after both the text field and the tree, because updateStatus writes to the
		// status label and enables or disables the filter field.
		fStatusMessage= new CLabel(dialogArea, SWT.NONE);
		fStatusMessage.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		updateStatus();
		Dialog.applyDialogFont(dialogArea);
		
		return dialogArea;		
	}

	public void setEmptyMessage(String message) {
		fEmtpyMessage= message;
	}

	public void setShowCloseConnections(boolean value) {
		fShowClosedConnections= value;
	}
	
	public void setColumnFilter(int filter) {
		// Only one flag at a time is accepted: any other value, including both flags together (3),
		// fails Assert.isLegal with an exception.
		Assert.isLegal(filter == COLUMN_FILTER_FOREIGN_KEY 
			|| filter == COLUMN_FILTER_PRIMARY_KEY);
		fColumnFilter= filter;
	}

	/**
	 * Shows the empty message when the initial container has no children.
	 */
	
	protected void updateStatus() {
		try {
			// A DataException while reading the children is ignored, and the status is then
			// cleared as if the container were not empty.
			if (fInitialSelection instanceof IContainer && ((IContainer)fInitialSelection).getChildren(null).length == 0) {
				fStatusMessage.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_ERROR_TSK));
				fStatusMessage.setText(fEmtpyMessage);
				// With no children there is nothing to filter, so the text field is disabled.
				fFilterTextField.setEnabled(false);
				return;
			}
		} catch (DataException e) {	}
		fStatusMessage.setText(""); //$NON-NLS-1$				
		fStatusMessage.setImage(null);
		fFilterTextField.setEnabled(true);			
	}

	/*
	 * (non-Javadoc) Method declared on Dialog.
	 */
	protected void okPressed() {
		// The tree is SWT.SINGLE, so the result list holds at most one element.
		setResult(((IStructuredSelection) fViewer.getSelection()).toList());
		super.okPressed();
	}
	/* (non-JavaDoc)
	 * Method defined in Listener.
	 */
	public void handleEvent(Event event) {
		fTextChanged= false;
		switch (event.type) {
		case SWT.KeyDown:
			// Down in the text field selects the first tree item and moves focus there.
			if (event.keyCode == SWT.ARROW_DOWN) {
				Tree tree= fViewer.getTree();
				if (tree.getItemCount() > 0) {
					tree.setSelection(new TreeItem[] {tree.getItems()[0]});
					tree.setFocus();
				}
				break;
			}
			if (event.keyCode == SWT.BS && (event.stateMask & SWT.CTRL) > 0) {
				// Setting the text fires a Modify event, which refreshes the tree through the
				// branch below.
				fFilterTextField.setText(""); //$NON-NLS-1$
				break;
			}
			break;
		case SWT.Modify:
			fTextChanged= true;
			// For example, "  Cust " becomes "cust"; the name checks in filterListElement
			// lower-case names the same way.
			fFilterText= ((Text)event.widget).getText().toLowerCase().trim();
			fViewer.refresh();
			Tree tree= fViewer.getTree();
			// Keeps an item selected after filtering, so that OK has something to return.
			if (tree.getSelectionCount() == 0 && tree.getItemCount() > 0) {
				tree.setSelection(new TreeItem[] {tree.getItems()[0]});
			}
			break;
		case SWT.Verify:
			// Stops the text widget from applying Ctrl+Backspace itself; the KeyDown branch clears
			// the whole field instead.
			if (event.keyCode == SWT.BS && (event.stateMask & SWT.CTRL) > 0) {
				event.doit= false;
			}
			break;
		}
	}
	
	protected boolean filterListElement(IDbElement element) {
		boolean val= true;
		IDatabase database= element.getAdapter(IDatabase.class);

		// An element with no database adapter, or one whose database is not connected while closed
		// connections are hidden, is always filtered out.
		if (database == null || !(fShowClosedConnections || database.isConnected()))
			return false;
			
		if (fFilterText != null && fFilterText.length() > 0) {
			// Parts are used in order, one per level whose bit is set, and only when that element
			// adapts to that level. For example, with bits 0x100 and 0x200 set and parts {"cu",
			// "na"}, a column NAME in table CUSTOMER matches both parts, while the table itself
			// has no column adapter, so only "cu" is checked for it.
			String[] parts= Utilities.splitToNames(fFilterText, (fTypeFilter & 0x20) == 0);
			// Filter text that yields no parts hides every element.
			if (parts.length == 0)
				return false;
			int index= 0;
			if ((fTypeFilter & 0x20) > 0) {
				// When bit 0x20 is set, the first part is always matched against the database
				// name.
				if (!database.getName().toLowerCase().startsWith(parts[index++]))
					val= false;
			}
			if ((fTypeFilter & 0x40) > 0 && parts.length > index) {
				ICatalog catalog= element.getAdapter(ICatalog.class);
				if (catalog != null) {
					if (!catalog.getName().toLowerCase().startsWith(parts[index++]))
						val= false;
				}
			}
			if ((fTypeFilter & 0x80) > 0 && parts.length > index) {
				ISchema schema= element.getAdapter(ISchema.class);		
				if (schema != null) {
					// A mismatch clears val but does not return, so later parts are still used and
					// the result is the same.
					if (!schema.getName().toLowerCase().startsWith(parts[index++]))
						val= false;
				}
			}
			if ((fTypeFilter & 0x100) > 0 && parts.length > index) {
				ITable table= element.getAdapter(ITable.class);		
				if (table != null) {
					if (!table.getName().toLowerCase().startsWith(parts[index++]))
						val= false;
				}
			}
			if ((fTypeFilter & 0x200) > 0 && parts.length > index) {
				IColumn column= element.getAdapter(IColumn.class);		
				if (column != null) {
					if (!column.getName().toLowerCase().startsWith(parts[index++]))
						val= false;
				}
			}
		}
		return val;
	}	
	
	/**
	 * Returns the selected element or <code>null</code> if none is selected.
	 * 
	 * @return IDbElement
	 */
	public IDbElement getSelectedElement() {
		Object[] result= getResult();
		// Null after Cancel, when nothing was selected, or when the first result is not an
		// IDbElement.
		if (result == null || result.length == 0 || !(result[0] instanceof IDbElement))
			return null;
		return (IDbElement)result[0];
	}
	
	/**
	 * Content provider that keeps only tables with a primary key and the
	 * columns matching the column filter.
	 */
	private class ContentProvider extends DbElementContentProvider {
		
		public ContentProvider(int typeFilter) {
			super(typeFilter, false);			
		}
		
		protected Object[] getDatabaseChildren(IDatabase database) throws DataException {
			return getPrimaryKeysOnly(super.getDatabaseChildren(database));
		}
		
		protected Object[] getCatalogChildren(ICatalog catalog) throws DataException {
			// Passes null to the two-argument overload of the superclass.
			return getPrimaryKeysOnly(super.getCatalogChildren(catalog, null));
		}
		
		protected Object[] getSchemaChildren(ISchema schema) throws DataException {			
			return getPrimaryKeysOnly(super.getSchemaChildren(schema, null));
		}		

		protected Object[] getTableChildren(ITable table, IProgressMonitor monitor) throws DataException {			
			// Compacts the array returned by the superclass in place; non-column children are
			// dropped here, unlike in getPrimaryKeysOnly.
			Object[] children= super.getTableChildren(table, monitor);
			int j= 0;
			for (int i= 0; i < children.length; i++) {
				if (children[i] instanceof IColumn) {
					IColumn column= (IColumn)children[i];					
					// Primary key takes precedence: a column that is both primary and foreign key
					// gets mask 1 and is dropped under COLUMN_FILTER_FOREIGN_KEY. For example,
					// with that filter, columns A (primary), B (plain) and C (foreign) give masks
					// 1, 0 and 2, so only C is kept.
					int mask= column.isPrimaryKey() ? COLUMN_FILTER_PRIMARY_KEY : column.isForeignKey() ? COLUMN_FILTER_FOREIGN_KEY : 0;
					if ((mask & fColumnFilter) > 0) {						
						children[j++]= children[i];
					}
				} 
			}
			Object[] newChildren= new Object[j];
			System.arraycopy(children, 0, newChildren, 0, j);
			return newChildren;			
		}
				
		/**
		 * Keeps only tables that have at least one primary-key column. Children that are not
		 * tables are kept.
		 */
		private Object[] getPrimaryKeysOnly(Object[] children) throws DataException {
			int j= 0;
			for (int i= 0; i < children.length; i++) {
				if (children[i] instanceof ITable) {
					// A DataException from getColumns leaves this method and the calling
					// get...Children method.
					if (hasPrimaryKey(((ITable)children[i]).getColumns())) {
						children[j++]= children[i];
					}
				} else {
					children[j++]= children[i];
				}
			}
			Object[] newChildren= new Object[j];
			System.arraycopy(children, 0, newChildren, 0, j);
			return newChildren;			
		}
		
		private boolean hasPrimaryKey(IColumn[] columns) {
			for (int i= 0; i < columns.length; i++) {
				if (columns[i].isPrimaryKey()) 
					return true;
			}
			return false;
		}
	}
}
