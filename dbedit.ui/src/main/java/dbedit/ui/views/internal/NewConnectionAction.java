/*
 * Toolbar action that opens the connection configuration dialog with a new entry and, when the
 * dialog is confirmed with OK, connects to the selected database straight away.
 */
package dbedit.ui.views.internal;

import dbedit.core.IDatabase;
import dbedit.ui.Images;
import dbedit.ui.actions.ActionMessages;
import dbedit.ui.internal.ConfigureConnectionsAction;
import dbedit.ui.internal.ConnectionConfigDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class NewConnectionAction extends Action {
    private Shell fShell;
    /**
     * Created once in the constructor and reused by every run.
     */
    private ConnectionConfigDialog fDialog;
    
    public NewConnectionAction(Shell shell) {
        super(ActionMessages.getString("NewConnectionAction.label"));
        fShell = shell;
        
        setImageDescriptor(Images.getEnabledToolImageDescriptor("newconnection_wiz.gif"));
        
        fDialog = createDialog();
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.action.IAction#run()
     */
    public void run() {
        // Non-blocking, so open returns at once and newEntry can start a blank entry in the
        // already open dialog.
        fDialog.setBlockOnOpen(false);
        fDialog.open();
        fDialog.newEntry();
    }
    
    private ConnectionConfigDialog createDialog() {
        return new ConnectionConfigDialog(fShell, fShell.toString()) {
            // The dialog's own handling runs first, so the return code and selected favorite
            // reflect the pressed button. Cancel, or OK with no selection, opens nothing. A
            // connected database is reopened and any other is opened, each passed as a one-element
            // array.
            protected void buttonPressed(int buttonId) {
                super.buttonPressed(buttonId);
                
                if (getReturnCode() != Window.OK)
                    return;
                
                IDatabase database = getSelectedFavorite();
                if (database == null)
                    return;
                
                // directly open the connection
                if (database.isConnected())
                    ConfigureConnectionsAction.reopenConnection(
                            new IDatabase[] {database});
                else
                    ConfigureConnectionsAction.openConnection(
                            new IDatabase[] {database});
            }
        };
    }
}
