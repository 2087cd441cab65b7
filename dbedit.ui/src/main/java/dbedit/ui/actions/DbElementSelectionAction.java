package dbedit.ui.actions;

import dbedit.core.IContainer;
import dbedit.core.IDatabase;
import dbedit.core.IDbElement;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.views.TablesView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.actions.SelectionProviderAction;

/**
 * Abstract SelectionProviderAction that provide utility methods
 * to work with IDbElements and their context like connections.
 */
public abstract class DbElementSelectionAction extends SelectionProviderAction {

	/**
	 * Constructs an DbElementSelectionAction for the given selection provider. 
	 * @param provider
	 * @param text
	 */
	protected DbElementSelectionAction(ISelectionProvider provider, String text) {
		super(provider, text);
	}
	/**
	 * Static cache of the IDatabase class, shared by all subclasses and instances.
	 */
	static Class databaseClass;

	
	/**
	 * Returns the database of the connection
	 * the given object belongs to or null if object is not
	 * contained in a connection.
	 */
	public IDatabase getDatabaseFromElement(Object element) {
		// Non-adaptable objects, null included, yield null.
		if (element instanceof IAdaptable) {
			IAdaptable adaptable= (IAdaptable)element;
			
			Class adapterClass= databaseClass;
			if (adapterClass == null) {
				try {
					adapterClass= Class.forName("dbedit.core.IDatabase");
				} catch (ClassNotFoundException ex) {
					throw new NoClassDefFoundError(ex.getMessage());
				}
				databaseClass= adapterClass;						
			}
			
			return (IDatabase)adaptable.getAdapter(adapterClass);
		}
		return null;
	}

	/**
	 * Returns the first selected element or null
	 * if selection is empty.
	 * @return IDbElement 
	 */
	public IDbElement getSelectedElement() {
		Object element= getStructuredSelection().getFirstElement();
		return element instanceof IDbElement ? (IDbElement)element : null;
	}

	/**
	 * Returns an array of elements selected. These elements are
	 * part of current selection if they are of the same type. Elements
	 * of any other type are ignored.
	 * @param elementType is the type of elements expected. If null,the 
	 * type is fetched from the first element.
	 */	
	public IDbElement[] getSelectedElementsOfSameType(Class elementType) {
		Object[] elements= getStructuredSelection().toArray();
		List dbelements= new ArrayList();
		// collect elements of same type
		for (int i= 0; i < elements.length; i++) {
			Object element= elements[i];
			if (element instanceof IDbElement) {
				// With no type given, the first IDbElement's concrete class becomes the filter.
				// Later elements are kept only if their class is assignable to it. Example: [text,
				// TableX, ViewY] keeps TableX, and keeps ViewY only if its class extends TableX's.
				if (elementType == null)
					elementType= element.getClass();						
				if (elementType.isAssignableFrom(element.getClass()))
					dbelements.add(element);
			}
		}
		// Returns an empty array, never null, when nothing matches.
		return (IDbElement[])dbelements.toArray(new IDbElement[dbelements.size()]);
	}

	/**
	 * Returns an array of elements selected. These elements are
	 * part of current selection if they are of the same type. Elements
	 * of any other type are ignored.
	 */	
	public IDbElement[] getSelectedElementsOfSameType() {
		return getSelectedElementsOfSameType(null);
	}

	/**
	 * Refreshes all given elements and their parents in the
	 * tables view.
	 */
	public void refreshElementsAndParents(Object[] elements) {
		TablesView part= DbEditPlugin.findTablesView();
		// Nothing is refreshed when no tables view is open.
		if (part == null)
			return;
			
		TreeViewer viewer= part.getTreeViewer();
		
		List parents= new ArrayList();
		for (int i= 0; i < elements.length; i++) {
			if (elements[i] instanceof IDbElement) {
				IContainer parent= ((IDbElement)elements[i]).getContainer();
				// stop at containers of type 16
				while (parent != null && parent.getType() != 16 && !parents.contains(parent)) {
					parents.add(parent);
					parent= parent.getContainer();
				}
				viewer.refresh(elements[i]);
			}
		}
		// Parents are refreshed after all elements, and each only once.
		int n= parents.size();
		for (int i= 0; i < n; i++) 
			viewer.refresh(parents.get(i));
	}	
}
