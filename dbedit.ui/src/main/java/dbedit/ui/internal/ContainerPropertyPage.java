/*
 * Shows, for one database element, a read-only combo of the database's type names above a
 * type-mapping viewer, and stores the viewer's three configuration strings on the element as user
 * data. The combo is filled only after the page is built, through a task queued with asyncExec.
 * The fTypes array lines up index for index with the combo items, which lets a combo choice select
 * the matching IType in the viewer. performOk writes only the strings that differ from the stored
 * ones and then refreshes the element and its containers in the tables view after a delay. Restore
 * Defaults sets a flag that makes performOk clear all stored values instead.
 */
package dbedit.ui.internal;

import dbedit.core.DataException;
import dbedit.core.IColumn;
import dbedit.core.IContainer;
import dbedit.core.IDatabase;
import dbedit.core.IDbElement;
import dbedit.core.ITable;
import dbedit.core.IType;
import dbedit.internal.core.CoreUtilities;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.views.TablesView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.dialogs.PropertyPage;
import org.eclipse.ui.PlatformUI;

public class ContainerPropertyPage extends PropertyPage {

	private Combo fDDLName;
	private TypeMappingViewer fViewer;
	/**
	 * Types in the same order as the combo items; null until the deferred task has run, while the
	 * combo is still empty.
	 */
	private IType[] fTypes;
	/**
	 * Set by performDefaults and not reset anywhere in this class, so once Restore Defaults is
	 * pressed every later performOk clears the stored values.
	 */
	private boolean fDefaultsPerformed;

	/**
	 * Constructor for ContainerPropertyPage.
	 */
	public ContainerPropertyPage() {
		super();
	}
	
	/**
	 * @see PreferencePage#createContents(Composite)
	 */
	protected Control createContents(Composite parent) {
		Composite control= new Composite(parent, SWT.NULL);
		control.setLayout(new GridLayout(2, false));
		Label label= new Label(control, SWT.NULL);
		label.setText(SharedMessages.getString("TablePropertyPage.ddl_label")); //$NON-NLS-1$
		fDDLName= new Combo(control, SWT.BORDER | SWT.READ_ONLY);
		GridData data= new GridData(GridData.GRAB_HORIZONTAL);
		fDDLName.setLayoutData(data);
		fDDLName.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				typeSelectionChanged();
			}
		});
		
		fViewer= createTypeMappingViewer(control);
		data= new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		data.horizontalSpan= 2;
		fViewer.getControl().setLayoutData(data);
								
		// The content provider returns the three column strings only when the input is an IColumn;
		// any other element gives an empty list.
		fViewer.setInput(getElement());
		// The cast picks the overload of setSelection that takes an IType, so the viewer starts
		// with no type selected.
		fViewer.setSelection((IType)null);
		
		Dialog.applyDialogFont(control);
		
		PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "dbedit.ui.tablePropertyPage"); //$NON-NLS-1$
		// Queued rather than run inline, so the page is returned and shown before getSortedTypes,
		// which goes through DbEditPlugin.confirmOpenConnection with the shell, runs.
		addTypesDeferred(parent);
		
		return control;
	}
	
	private void addTypesDeferred(final Composite parent) {
		parent.getDisplay().asyncExec(new Runnable() {
			public void run() {
				// getSortedTypes returns an empty array when the connection is not confirmed or
				// reading fails, which leaves the combo with no items.
				fTypes= getSortedTypes(parent);
				String[] ddlNames= new String[fTypes.length];
				for (int i= 0; i < ddlNames.length; i++) {
					ddlNames[i]= fTypes[i].getName();
				}
				fDDLName.setItems(ddlNames);
				fDDLName.getParent().layout();
			}
		});	
	}
	
	private IType[] getSortedTypes(Composite parent) {		
		IDatabase database= getElement().getAdapter(IDatabase.class);
		try {
			// Types are read only when the confirmation returns Dialog.OK; any other answer falls
			// through to the empty array.
			if (DbEditPlugin.confirmOpenConnection(database, parent.getShell(), false) == Dialog.OK) {				
				IType[] types= database.getTypes();
				// Sorts the returned array in place with a Collator for the default locale, not
				// String.compareTo: "int" sorts before "VARCHAR" here, whereas plain code-point
				// order would put "VARCHAR" first because 'V' is lower than 'i'.
				Arrays.sort(types, new Comparator() {
					Collator collator= Collator.getInstance();
					public int compare(Object o1, Object o2) {
						return collator.compare(((IType)o1).getName(), ((IType)o2).getName());
					}
				});
				return types;
			}
		} catch (DataException e) {
			DbEditPlugin.logError("Cannot retrieve the database types", e);
		}
		return new IType[0];
	}
	
	protected void typeSelectionChanged() {
		// -1 means nothing is selected, which is always the case while the combo has no items.
		int ddlIndex= fDDLName.getSelectionIndex();								
		if (ddlIndex == -1)
			return;
		// The index is valid for fTypes because the combo items were built from that array in the
		// same order.
		fViewer.setSelection(fTypes[ddlIndex]);						
	}
	
	protected TypeMappingViewer createTypeMappingViewer(Composite parent) {
		TypeMappingViewer viewer= new TypeMappingViewer(parent);
		viewer.setContentProvider(new IStructuredContentProvider() {
			public Object[] getElements(Object inputElement) {
				if (!(inputElement instanceof IColumn))
					return new Object[0];
					
				// Each string becomes one row, shown as-is by the plain LabelProvider, which uses
				// toString.
				Object[] elements= new Object[3];
				IColumn column= (IColumn)inputElement;
				elements[0]= column.getCompleteName(false);
				elements[1]= column.getTypeName();
				elements[2]= CoreUtilities.getTypeString(column.getDataType());
				return elements;
			}
			public void dispose() {}
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
		});
		viewer.setLabelProvider(new LabelProvider());
		return viewer;
	}	
	/**
	 * @see PreferencePage#performDefaults()
	 */
	protected void performDefaults() {
		// The viewer is reset and then refreshed so it shows the defaults at once; the stored user
		// data is only cleared later, in performOk.
		fViewer.resetToDefaults();
		fDefaultsPerformed= true;
		fViewer.refresh();
		super.performDefaults();	
	}

	/**
	 * @see IPreferencePage#performOk()
	 */
	public boolean performOk() {
		IDbElement dbElement= getElement().getAdapter(IDbElement.class);				
		// Set when any of the three strings differs from what is stored. Unless defaults were
		// restored, key KEY_CHANGED is set only then.
		boolean changed= false;
		// user data keys 516, 517 and 518 hold the three configuration strings
		StringBuffer dtOverrideValue= new StringBuffer();
		StringBuffer assEditorValue= new StringBuffer();
		StringBuffer editorConfigValue= new StringBuffer();
		fViewer.createUserDataString(dtOverrideValue, assEditorValue, editorConfigValue);
		Object data= dbElement.getUserData(516);
		// getNewValue turns a blank buffer into null, so an empty setting is compared and stored
		// as null. For example, stored null and new null are equal through ==, so nothing is
		// written; stored "x" and new null count as a change.
		String dtOverrideValueString= getNewValue(dtOverrideValue);
		if (!equalsConfig(data, dtOverrideValueString)) {
			dbElement.setUserData(516, dtOverrideValueString, false);
			changed= true;
		}
		
		Object editor= dbElement.getUserData(517);
		String assEditorValueString= getNewValue(assEditorValue);
		if (!equalsConfig(editor, assEditorValueString)) {
			dbElement.setUserData(517, assEditorValueString, false);
			changed= true;
		}		
		
		Object config= dbElement.getUserData(518);
		String editorConfigValueString= getNewValue(editorConfigValue);
		if (!equalsConfig(config, editorConfigValueString)) {
			dbElement.setUserData(518, editorConfigValueString, false);
			changed= true;
		}		
		
		// After Restore Defaults the three keys and key KEY_CHANGED end up null, whatever was written
		// above.
		if (fDefaultsPerformed) {
			dbElement.setUserData(516, null, false);
			dbElement.setUserData(517, null, false);
			dbElement.setUserData(518, null, false);
			dbElement.setUserData(ITable.KEY_CHANGED, null, true);
		} else {
			if (changed)
				dbElement.setUserData(ITable.KEY_CHANGED, new Boolean(true), true);	
		}	
		// Runs in both branches, so the tables view is refreshed even when nothing changed.
		updateElementAndParents(dbElement);	
		return true;	
	}
	
	/**
	 * Updates the given object and its parents in the tables view.
	 */
	public void updateElementAndParents(final Object element) {
		// Runs on the UI thread 500 ms later; if no tables view is open at that point, nothing is
		// updated.
		fViewer.getControl().getDisplay().timerExec(500, new Runnable() {
			public void run() {
				TablesView view= DbEditPlugin.findTablesView();
				if (view == null)
					return;					
				doUpdateElementAndParents(view.getTreeViewer(), element);
			}
		});
	}
	
	private void doUpdateElementAndParents(TreeViewer viewer, Object element) {
		List parents= new ArrayList();
		if (!(element instanceof IDbElement))
			return;
		IContainer parent= ((IDbElement)element).getContainer();
		// Walks up the container chain and stops at null, at a container whose getType() returns
		// 16 (that container is not added), or at a container already collected, which also ends
		// the loop if the chain leads back on itself.
		while (parent != null && parent.getType() != 16 && !parents.contains(parent)) {
			parents.add(parent);
			parent= parent.getContainer();
		}
		// The element is updated first, then its containers from the nearest outward; a null
		// property array asks JFace for a full label update.
		viewer.update(element, null);
		int n= parents.size();
		for (int i= 0; i < n; i++) {
			viewer.update(parents.get(i), null);
		}		
	}	

	/**
	 * Equal values count as equal, and so does a missing stored value against a blank new
	 * one. Any other pair counts as a change.
	 */
	private boolean equalsConfig(Object config, String newValue) {
		if (config == newValue || (config != null && config.equals(newValue)))
			return true;
		if (config == null && newValue != null && newValue.trim().length() == 0)
			return true;
		return false;
	}	
			
	private String getNewValue(StringBuffer sb) {
		String s= sb.toString();
		// Returns the untrimmed buffer text when it is not blank, so "  a " is stored with its
		// spaces while "   " becomes null.
		return s.trim().length() > 0 ? s : null;
	}
		
}
