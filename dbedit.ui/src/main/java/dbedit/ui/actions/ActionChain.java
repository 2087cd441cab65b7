package dbedit.ui.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

/**
 * A chain of actions run one after the other on a selection given by the caller, for example
 * the refresh of the containers after a table was dropped.
 */
public class ActionChain {

	private IAction[] fActions;

	/**
	 * @param actions run in this order; selection listener actions get the chain's selection
	 */
	public ActionChain(IAction[] actions) {
		fActions= actions;
	}

	/**
	 * Hands the selection to every selection listener action of the chain. A selection that is
	 * not structured counts as empty.
	 */
	public void setSelection(ISelection selection) {
		IStructuredSelection structured= selection instanceof IStructuredSelection
			? (IStructuredSelection) selection : StructuredSelection.EMPTY;
		for (int i= 0; i < fActions.length; i++) {
			if (fActions[i] instanceof BaseSelectionListenerAction)
				((BaseSelectionListenerAction) fActions[i]).selectionChanged(structured);
		}
	}

	/**
	 * Runs the enabled actions of the chain in order.
	 */
	public void run() {
		for (int i= 0; i < fActions.length; i++) {
			if (fActions[i].isEnabled())
				fActions[i].run();
		}
	}
}
