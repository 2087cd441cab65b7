package dbedit.ui.editor.table;

import dbedit.ui.DbEditPlugin;
import dbedit.ui.Images;
import dbedit.ui.actions.ProgressAction;
import dbedit.ui.editor.table.internal.TableEditorMessages;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.PlatformUI;

/**
 * An Action to refresh a table.
 */
public class RefreshAction extends ProgressAction {

  /**
   * The four icons are passed to ProgressAction in this order and are shown while a refresh is
   * running.
   */
  public RefreshAction(Map monitors) {
    super(TableEditorMessages.getString("action_refresh_text"), monitors, new ImageDescriptor[] {  //$NON-NLS-1$
          Images.getImageDescriptor("icons/full/clcl16/refresh1.gif"),    //$NON-NLS-1$
          Images.getImageDescriptor("icons/full/clcl16/refresh2.gif"),    //$NON-NLS-1$
          Images.getImageDescriptor("icons/full/clcl16/refresh3.gif"),    //$NON-NLS-1$
          Images.getImageDescriptor("icons/full/clcl16/refresh4.gif")});  //$NON-NLS-1$
    setToolTipText(TableEditorMessages.getString("tooltip.refresh"));       //$NON-NLS-1$
    PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "dbedit.ui.tableEditor_refresh");
  }

  public void run() {
    Object ed = DbEditPlugin.getActiveEditor();
    
    // this will *usually* be a TableEditor but in case it is not, we
    // just return.
    if (ed == null || !(ed instanceof TableEditor)) {
      return;
    }

    TableEditor editor = (TableEditor)ed;
    
    // If the editor does not leave insert-row mode, the refresh is abandoned and the query is not
    // run again.
    if (!editor.resetInsertRowMode()) {
      return;
    }
    
    // Execute the query again
    editor.refreshViewer(true);
  }

  /**
   * Overridden to set the enabled state while running.
   */
  public void update() {
    // The action is enabled only when no monitor exists or the monitor was cancelled. The fRunning
    // check keeps startProcess from being called again while the animation already runs.
    IProgressMonitor monitor = getMonitor();

    // disable this Action if a monitor is running
    setEnabled(monitor == null || monitor.isCanceled());

    // start movie
    if (!isEnabled() && !fRunning) {
      startProcess();
    }
  }
}
