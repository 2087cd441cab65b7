package dbedit.ui.internal;

import dbedit.core.DataException;
import dbedit.core.IColumn;
import dbedit.core.ITable;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.Images;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Item;
import org.eclipse.ui.PlatformUI;

/**
 * Action to show all details or the standard simple view
 */
public class ToggleDetailsAction extends Action {
	/**
	 * The checked state mirrors the boolean preference stored under fPreferenceKey.
	 */
	private TreeViewer   fViewer;
	private String       fPreferenceKey;

	/**
	 * constructor
	 * @param viewer the <code>TreeViewer</code> to interact with
	 * @param preferenceKey the preference key to use for the appropriate setting
	 */
	public ToggleDetailsAction(TreeViewer viewer, String preferenceKey) {
		super(SharedMessages.getString("ToggleDetailsAction.label")); //$NON-NLS-1$
		fViewer = viewer;
		fPreferenceKey = preferenceKey;
		// get initial value from store and force the state
		IPreferenceStore store = DbEditPlugin.getDefault().getPreferenceStore();
		setChecked(store.getBoolean(fPreferenceKey));
		setImageDescriptor(Images.getEnabledImageDescriptor("types.gif")); //$NON-NLS-1$
		setToolTipText(SharedMessages.getString("ToggleDetailsAction.tooltip")); //$NON-NLS-1$

		// The help id is "dbedit.ui." plus the key, so key "details" gives "dbedit.ui.details".
		PlatformUI.getWorkbench().getHelpSystem().setHelp(this, new StringBuffer("dbedit.ui.").append(fPreferenceKey).toString()); //$NON-NLS-1$
	}

	/**
	 * update simple/detailed viewer
	 */
	protected void updateColumns(Object[] elements) {
		// The DataException is caught inside, so redraw is turned back on even when a lookup
		// fails. Elements after the failing one are not updated.
		fViewer.getControl().setRedraw(false);
		try {
			for (int i = 0; i < elements.length; i++) {
				if (elements[i] instanceof ITable) {
					Object[] columns = ((ITable)elements[i]).getColumns();
					for (int j = 0; j < columns.length; j++)
						fViewer.update(columns[j], null);
				} else if (elements[i] instanceof IColumn)
					fViewer.update((IColumn)elements[i], null);
			}
		} catch (DataException e) { DbEditPlugin.logError("Couldn't get columns", e); } //$NON-NLS-1$ 
		fViewer.getControl().setRedraw(true);
	}

	public void run() {
		// toggle value in preferences
		IPreferenceStore store = DbEditPlugin.getDefault().getPreferenceStore();
		// The stored value is flipped before the labels are refreshed.
		store.setValue(fPreferenceKey, !store.getBoolean(fPreferenceKey));

		// show the busy cursor while the viewer is updated
		BusyIndicator.showWhile(fViewer.getControl().getDisplay(), new Runnable() {
			public void run() {
				// Only visible expanded elements are refreshed. If none are expanded, the data of
				// the top-level tree items is used instead.
				Object[] elements = fViewer.getVisibleExpandedElements();
				if (elements.length == 0) {
					// no expanded elements, fall back to the top level items
					Object[] items = fViewer.getTree().getItems();
					elements = new Object[items.length];
					for (int i = 0; i < items.length; i++)
						elements[i] = ((Item)items[i]).getData();
				}
				ToggleDetailsAction.this.updateColumns(elements);
			}
		});
	}
}
