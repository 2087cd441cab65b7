/*
 * Builds a sort submenu of two check actions, by name and by type, for a structured viewer whose
 * sorter is a DbElementSorter. Running an action sets the sorter's type, refreshes the viewer and
 * rechecks both actions so only the chosen one stays checked. The constructor sets the initial
 * check state from the sorter's current type.
 */
package dbedit.ui.views;

import dbedit.ui.internal.SharedMessages;
import dbedit.ui.views.internal.DbElementSorter;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionGroup;

public class SortActionGroup extends ActionGroup {
	private static class SortAction extends Action {

		final SortActionGroup group;
		private StructuredViewer fViewer;
		/**
		 * 1 sorts by name, 2 by type.
		 */
		private int fType;

		public SortAction(
			SortActionGroup group,
			StructuredViewer viewer,
			String text,
			int type) {
			super(text);
			this.group = group;
			fViewer = viewer;
			fType = type;
		}

		/**
		 * The cast expects the viewer's sorter to be a DbElementSorter; any other sorter fails
		 * here.
		 */
		public void run() {
			((DbElementSorter) fViewer.getSorter()).setType(fType);
			fViewer.refresh();
			// Keeps exactly one of the two actions checked.
			group.handleChecked(fType);
		}
	}

	private SortAction fSortByNameAction;

	private SortAction fSortByTypeAction;

	// sort types: 1 = by name, 2 = by type
	public SortActionGroup(StructuredViewer viewer) {

		fSortByNameAction =
			new SortAction(
				this,
				viewer,
				SharedMessages.getString("SortActionGroup.sort.byname.label"),
				DbElementSorter.BY_NAME);

		fSortByTypeAction =
			new SortAction(
				this,
				viewer,
				SharedMessages.getString("SortActionGroup.sort.bytype.label"),
				DbElementSorter.BY_TYPE);
		// The cast runs once the actions exist, so a viewer with a different sorter class fails
		// construction.
		DbElementSorter sorter = (DbElementSorter) viewer.getSorter();
		// Without a sorter, sort by name is shown as checked.
		boolean checked = sorter != null ? (sorter.getType() == DbElementSorter.BY_NAME) : true;
		fSortByNameAction.setChecked(checked);
		fSortByTypeAction.setChecked(!checked);
	}

	public void fillActionBars(IActionBars actionBars) {
		IMenuManager menu = actionBars.getMenuManager();
		IMenuManager subMenu =
			new MenuManager(SharedMessages.getString("SortActionGroup.sort.label")); 
		subMenu.add(fSortByNameAction);
		subMenu.add(fSortByTypeAction);
		// The cast selects the add overload taking a contribution item.
		menu.add((IContributionItem) subMenu);
	}

	/**
	 * Both check states are set from one value, so a type matching neither constant leaves both
	 * unchecked.
	 */
	private void handleChecked(int type) {
		fSortByNameAction.setChecked(type == DbElementSorter.BY_NAME);
		fSortByTypeAction.setChecked(type == DbElementSorter.BY_TYPE);
	}

	/**
	 * Both actions always share one enabled state.
	 */
	public void setEnabled(boolean enabled) {
		fSortByNameAction.setEnabled(enabled);
		fSortByTypeAction.setEnabled(enabled);
	}
}
