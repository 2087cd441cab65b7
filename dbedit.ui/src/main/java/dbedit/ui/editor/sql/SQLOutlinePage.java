/*
 * Outline page showing the SQL editor's parsed statements as a tree of Node objects. createControl
 * builds the tree viewer, a collapse-all toolbar button, a clipboard-backed Copy action bound to
 * the global copy command, and a context menu with the editor's Execute action and Copy. Input
 * supplied before the control exists is kept and applied on creation, and later updates preserve
 * the tree's expansion. The page is its own selection provider and adapter: it forwards
 * database-provider requests to the editor and supports Show In between editor text and the tree.
 */
package dbedit.ui.editor.sql;

import dbedit.core.dom.Node;
import dbedit.ui.Images;
import dbedit.ui.actions.CollapseAllAction;
import dbedit.ui.actions.CopyAction;
import dbedit.ui.views.TablesView;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.SelectionListenerAction;
import org.eclipse.ui.part.IShowInSource;
import org.eclipse.ui.part.IShowInTarget;
import org.eclipse.ui.part.IShowInTargetList;
import org.eclipse.ui.part.ShowInContext;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

public class SQLOutlinePage extends ContentOutlinePage 
	implements IAdaptable, ISelectionProvider, CopyAction.ICopyTarget {

	private SQLEditor fEditor;
	private Node fInput;
	private OutlineViewer fViewer;

	private Clipboard fClipboard;
	private SelectionListenerAction fCopyAction;
	private ExecuteAction fExecuteAction;	

	/**
	 * Exposes Node children and parents; anything that is not a Node has no children. The input
	 * node's children form the top level, so the root itself is not shown.
	 */
	private class SQLContentProvider implements ITreeContentProvider {

		/* (non-Javadoc)
		 * Method declared on ITreeContentProvider.
		 */
		public Object[] getChildren(Object element) {
			if (element instanceof Node)
				return ((Node) element).getChildren();
			return null;
		}

		/* (non-Javadoc)
		 * Method declared on IContentProvider.
		 */
		public void dispose() {
		}

		/* (non-Javadoc)
		 * Method declared on IStructuredContentProvider.
		 */
		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}

		/* (non-Javadoc)
		 * Method declared on ITreeContentProvider.
		 */
		public Object getParent(Object element) {
			if (element instanceof Node)
				return ((Node) element).getParent();
			return null;
		}

		/* (non-Javadoc)
		 * Method declared on ITreeContentProvider.
		 */
		public boolean hasChildren(Object element) {
			if (element instanceof Node && ((Node) element).hasChildren())
				return true;
			return false;
		}

		/* (non-Javadoc)
		 * Method declared on IContentProvider.
		 */
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	private static class SQLLabelProvider extends LabelProvider {

		final SQLOutlinePage outlinePage;
		
		SQLLabelProvider(SQLOutlinePage page) {
			outlinePage = page;
		}
		
		/* (non-Javadoc)
		 * Method declared on ILabelProvider.
		 */
		public Image getImage(Object element) {
			// Chooses the icon by node type. Types 5 and 6 share the drop icon, and unlisted types
			// get no icon.
			if (!(element instanceof Node))
				return null;

			Node node = (Node) element;
			switch (node.getType()) {
			case 1:
				return Images.getImage("icons/full/clcl16/cmd_select.gif");
			case 3:
				return Images.getImage("icons/full/clcl16/cmd_insert.gif");
			case 2:
				return Images.getImage("icons/full/clcl16/cmd_create.gif");
			case 5:
				return Images.getImage("icons/full/clcl16/cmd_drop.gif");
			case 4:
				return Images.getImage("icons/full/clcl16/cmd_update.gif");
			case 7:
				return Images.getImage("icons/full/clcl16/cmd_alter.gif");
			case 6:
				return Images.getImage("icons/full/clcl16/cmd_drop.gif");
			}
			return null;	
		}

		/* (non-Javadoc)
		 * Method declared on ILabelProvider.
		 */
		public String getText(Object element) {
			if (element instanceof Node) {
				Node node = (Node) element;
				return node.getValue();
			}
			// Non-Node elements fall back to LabelProvider, which uses toString, or an empty
			// string for null.
			return super.getText(element);
		}
	}

	private static class OutlineViewer extends TreeViewer {
		
		final SQLOutlinePage outlinePage;
		
		public OutlineViewer(SQLOutlinePage page, Composite parent, int style) {
			super(parent, style);
			outlinePage = page;
		}
		
		protected void createTreeItem(Widget parent, Object element, int index) {
			super.createTreeItem(parent, element, index);
		}
	}
	
	public SQLOutlinePage(SQLEditor editor) {
		super();
		fEditor = editor;
	}

	/* (non-Javadoc)
	 * Method declared on ContentOutlinePage
	 */
	public void createControl(Composite parent) {
		fViewer = new OutlineViewer(this, parent, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		// The page listens to the viewer, so viewer selection changes reach listeners added
		// through this page, including the copy action registered below.
		fViewer.addSelectionChangedListener(this);
		fViewer.setContentProvider(new SQLContentProvider());
		fViewer.setLabelProvider(new SQLLabelProvider(this));
		
		// fViewer must already be assigned, because the collapse action is built around it.
		registerToolbarActions();
		
		// setup clipboard support
		fClipboard = new Clipboard(parent.getDisplay());
		
		// global copy action working on the outline selection
		fCopyAction = new CopyAction(fClipboard, this);
		// Makes the workbench Copy command act on the outline selection while this page's action
		// bars are active.
		getSite().getActionBars().setGlobalActionHandler(ActionFactory.COPY.getId(), fCopyAction);
		addSelectionChangedListener(fCopyAction);

		fExecuteAction = (ExecuteAction) fEditor.getAction("Execute");
		
		MenuManager menuManager = new MenuManager();
		// Each time the menu opens it is emptied and refilled by fillMenu.
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillMenu(manager);
			}
		});
		Menu menu = menuManager.createContextMenu(fViewer.getControl());
		fViewer.getControl().setMenu(menu);
		
		// The site's selection provider is this page, which delegates to the viewer;
		// getShowInSource reads this selection back.
		getSite().setSelectionProvider(this);
		
		// Applies any input passed to update before the control existed.
		if (fInput != null)
			fViewer.setInput(fInput);
	}

	public void setInput(Node input) {
		update(input);
	}
	
	public void update(Node input) {
		// The input is stored even when there is no live viewer, so createControl can apply it
		// later.
		fInput = input;
		if (fViewer == null || fViewer.getControl().isDisposed())
			return;
		
		// Expansion is captured before the new input is set and reapplied afterwards. Elements are
		// matched by equality, so only nodes equal to previously expanded ones reopen.
		Object[] exp = fViewer.getExpandedElements();
		fViewer.setInput(fInput);
		fViewer.setExpandedElements(exp);
	}

	/* (non-Javadoc)
	 * Method declared on Page
	 */
	public void setFocus() {
		if (fViewer != null)
			fViewer.getControl().setFocus();
	}
	
	/* (non-Javadoc)
	 * Method declared on Page
	 */
	public void dispose() {
		
		// Tells the editor first that its outline is gone. Then it frees the clipboard's native
		// resource, and finally the base class disposes the page.
		fEditor.outlineClosed();

		if (fClipboard != null)
			fClipboard.dispose();

		super.dispose();
	}
	
	/* (non-Javadoc)
	 * Method declared on Page
	 */
	public Control getControl() {
		return fViewer != null ? fViewer.getControl() : null;
	}

	private void registerToolbarActions() {
		IToolBarManager tbManager = getSite().getActionBars().getToolBarManager();
		tbManager.add(new CollapseAllAction(fViewer));
	}

	protected void fillMenu(IMenuManager manager) {
		manager.add(fExecuteAction);
		manager.add(new Separator());
		manager.add(fCopyAction);
	}


	/* (non-Javadoc)
	 * Method declared on ISelectionProvider
	 */
	public void setSelection(ISelection selection) {
		if (fViewer != null)
			fViewer.setSelection(selection);
	}

	/* (non-Javadoc)
	 * Method declared on ISelectionProvider
	 */
	public ISelection getSelection() {
		if (fViewer == null)
			return StructuredSelection.EMPTY;
		return fViewer.getSelection();
	}

	// --- IAdaptable, ISelectionProvider

	static Class activeDatabaseProviderClass;
	static Class showInSourceClass;
	static Class showInTargetClass;
	static Class showInTargetListClass;
		
	/**
	 * On first use, each adapter Class is looked up by name and cached in a static field shared by
	 * all pages; a missing class becomes NoClassDefFoundError. Requests are checked in order: the
	 * active database provider goes to the editor, then Show In source, target and target list.
	 * Any other adapter yields null.
	 */
	public Object getAdapter(Class adapter) {
		Class activeProviderClass = activeDatabaseProviderClass;
		if (activeProviderClass == null) {
			try {
				activeProviderClass = Class.forName("dbedit.ui.IActiveDatabaseProvider"); //$NON-NLS-1$
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			activeDatabaseProviderClass = activeProviderClass;
		}
		if (activeProviderClass.equals(adapter)) {
			return fEditor.getAdapter(adapter);
		}

		Class showInSourceType = showInSourceClass;
		if (showInSourceType == null) {
			try {
				showInSourceType = Class.forName("org.eclipse.ui.part.IShowInSource"); //$NON-NLS-1$
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			showInSourceClass = showInSourceType;
		}
		if (showInSourceType.equals(adapter))
			return getShowInSource();

		Class showInTargetType = showInTargetClass;
		if (showInTargetType == null) {
			try {
				showInTargetType = Class.forName("org.eclipse.ui.part.IShowInTarget"); //$NON-NLS-1$
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			showInTargetClass = showInTargetType;
		}
		if (showInTargetType.equals(adapter))
			return getShowInTarget();

		Class showInTargetListType = showInTargetListClass;
		if (showInTargetListType == null) {
			try {
				showInTargetListType = Class.forName("org.eclipse.ui.part.IShowInTargetList"); //$NON-NLS-1$
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			showInTargetListClass = showInTargetListType;
		}
		if (showInTargetListType.equals(adapter))
			return new IShowInTargetList() {
				public String[] getShowInTargetIds() {
					return new String[] {TablesView.VIEW_ID};
				}
			};
		
		return null;
	}
	
	private IShowInTarget getShowInTarget() {
		return new IShowInTarget() {
			public boolean show(ShowInContext context) {
				ISelection selection = context.getSelection();
		 		// Handles only text selections. The selection offset is mapped to the node the
		 		// editor reports there, and that node is then selected in the tree. Any other case
		 		// returns false.
		 		if (selection instanceof ITextSelection) {
		 			ITextSelection textSelection = (ITextSelection) selection;
		 			int offset = textSelection.getOffset();
		 			Node element = fEditor.getElementAt(offset);
					if (element != null) {
						SQLOutlinePage.this.setSelection(new StructuredSelection(element));
						return true;
					}
				}
				return false;
			}
		};
	}
	
	private IShowInSource getShowInSource() {
		return new IShowInSource() {
			public ShowInContext getShowInContext() {
				// No input object is passed; the context carries only the selection of the site's
				// current provider, which is this page once the control exists.
				return new ShowInContext(null, getSite().getSelectionProvider().getSelection());
			}
		};
	}

	// --- ICopyTarget
	
	public String copy(Object obj) {
		// Returns the editor document's text for the node's source range. A range outside the
		// document, or a non-Node object, gives null.
		if (obj instanceof Node) {
			Node node = (Node) obj;
			int pos  = node.getSourcePosition();
			int len  = node.getSourceLength();
			try {
				return fEditor.getViewer().getDocument().get(pos, len);
			} catch (BadLocationException e) {}
		}
		return null;
	}
}
