/*
 * Action that requests cancellation of a running job: run sets the canceled flag on the monitor
 * that getMonitor supplies from the map handed to the superclass, then calls update; a null
 * monitor only skips the flag.
 */
package dbedit.ui.editor.table;

import dbedit.ui.Images;
import dbedit.ui.actions.ProgressAction;
import dbedit.ui.editor.table.internal.TableEditorMessages;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.PlatformUI;

public class CancelAction extends ProgressAction {

	public CancelAction(Map monitors) {
		super(
			TableEditorMessages.getString("CancelAction.label"),
			monitors,
			Images.getImageDescriptor("icons/full/clcl16/stop.gif")
		);
		setToolTipText(TableEditorMessages.getString("CancelAction.tooltip"));
		PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "dbedit.ui.tableEditor_cancel");
	}

	public void run() {
		IProgressMonitor monitor = getMonitor();
		if (monitor != null) {
			monitor.setCanceled(true);
		}
		update();
	}
}
