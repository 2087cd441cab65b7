package dbedit.ui.editor.table;

import dbedit.ui.DbEditPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Assert;

/**
 * Wrapper class around the dbedit.ui.cellEditors extension point.
 */
public class CellEditorDescriptor {

	private IConfigurationElement fElement;

	/**
	 * Filled on the first call to getContributedCellEditors and never rebuilt, so contributions
	 * added later are not seen.
	 */
	private static CellEditorDescriptor[] fDescriptors;

	private static final String ATTRIBUTE_ID= "id";
	private static final String ATTRIBUTE_CLASS= "class";
	private static final String ATTRIBUTE_NAME= "name";
	private static final String ATTRIBUTE_DESCRIPTION= "description";
	private static final String ATTRIBUTE_EDIT_AS_TEXTFIELD= "editAsTextField";

	private static final String EXTENSION_POINT_ID= "dbedit.ui.cellEditors"; //$NON-NLS-1$
	private static final String TAG_CELL_EDITOR= "cellEditor"; //$NON-NLS-1$

	private CellEditorDescriptor(IConfigurationElement element) {
		Assert.isNotNull(element);
		fElement= element;
	}

	/**
	 * @return ICellEditor The cell editor contained in this descriptor
	 */
	public ICellEditor createCellEditor() {
		// Returns null if the extension can't be created or its class is not an ICellEditor; both
		// cases are reported to handleError, and callers must handle null.
		ICellEditor editor= null;
		try {
			editor= (ICellEditor) fElement.createExecutableExtension(ATTRIBUTE_CLASS);
		} catch (CoreException e) {
			DbEditPlugin.handleError("Couldn't create extension " + EXTENSION_POINT_ID, e);
		} catch (ClassCastException e) {
			DbEditPlugin.handleError("Couldn't create extension " + EXTENSION_POINT_ID, e);
		}
		return editor;
	}

	/**
	 * Returns the id.
	 * 
	 * @return String
	 */
	public String getId() {
		return fElement.getAttribute(ATTRIBUTE_ID);
	}

	/**
	 * Returns the name.
	 * 
	 * @return String
	 */
	public String getName() {
		return fElement.getAttribute(ATTRIBUTE_NAME);
	}

	/**
	 * Return the description.
	 * 
	 * @return String
	 */
	public String getDescription() {
		return fElement.getAttribute(ATTRIBUTE_DESCRIPTION);
	}

	/**
	 * @return boolean
	 */
	public boolean isEditAsTextField() {
		// Boolean.valueOf is true only for "true", ignoring case; a missing attribute gives false.
		return Boolean.valueOf(fElement.getAttribute(ATTRIBUTE_EDIT_AS_TEXTFIELD)).booleanValue();
	}

 	/**
 	 * Keeps only elements tagged cellEditor, in registry order; other elements are skipped.
 	 */
 	private static CellEditorDescriptor[] createDescriptors(IConfigurationElement[] elements) {
		List list= new ArrayList(elements.length);
		for (int i= 0; i < elements.length; i++) {
			IConfigurationElement element= elements[i];
			if (TAG_CELL_EDITOR.equals(element.getName())) {
				CellEditorDescriptor descriptor= new CellEditorDescriptor(element);
		 		list.add(descriptor);
			}
		}
		return (CellEditorDescriptor[]) list.toArray(new CellEditorDescriptor[list.size()]);
	}

	/**
	 * Returns the cell editor with the given id contributed by a plug-in.
	 * 
	 * @return CellEditorDescriptor The cell editor with given id, or <code>null</code>.
	 */
	public static CellEditorDescriptor getCellEditorById(String id) {
		// A null id never matches, even a descriptor that has no id.
		if (id == null)
			return null;

		CellEditorDescriptor[] descriptors= getContributedCellEditors();
		// If ids are duplicated, the first contribution wins.
		for (int i= 0; i < descriptors.length; i++) {
			if (id.equals(descriptors[i].getId()))
				return descriptors[i];
		}
		return null;
	}

	/**
	 * Returns all cell editors contributed by plug-ins.
	 * 
	 * @return CellEditorDescriptor[] The cell editor contributed by plug-ins
	 */
	public static CellEditorDescriptor[] getContributedCellEditors() {
		if (fDescriptors == null) {
			IExtensionRegistry registry= Platform.getExtensionRegistry();
			IConfigurationElement[] elements = registry.getConfigurationElementsFor(EXTENSION_POINT_ID);
			fDescriptors= createDescriptors(elements);
		}
		return fDescriptors;
	}
}
