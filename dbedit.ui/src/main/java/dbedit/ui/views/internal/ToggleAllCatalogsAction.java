/*
 * Flips the view_show_all_catalogs preference, then runs the given action chain with the database
 * of the first selected tree element as its selection.
 */
package dbedit.ui.views.internal;

import dbedit.ui.DbEditPlugin;
import dbedit.ui.actions.ActionChain;
import dbedit.ui.actions.DbElementSelectionAction;
import dbedit.ui.views.TablesView;
import dbedit.ui.views.ViewsMessages;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.PlatformUI;

public class ToggleAllCatalogsAction extends DbElementSelectionAction {
    private TablesView fView;
    private ActionChain fChain;
    
    public ToggleAllCatalogsAction(TablesView view, ActionChain chain) {
        super(view.getTreeViewer(), ViewsMessages.getString("ToggleAllCatalogsAction.0")); //$NON-NLS-1$
        fView = view;
        fChain = chain;

        PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "dbedit.ui.view_show_all_catalogs");
        
        IPreferenceStore store = DbEditPlugin.getDefault().getPreferenceStore();
        // The check mark starts from the stored preference value.
        setChecked(store.getBoolean("view_show_all_catalogs"));
    }
    
    public void run() {
        // toggle value
        IPreferenceStore store = DbEditPlugin.getDefault().getPreferenceStore();
        // The preference store holds the setting; each run reads the current value back and stores
        // its negation.
        store.setValue("view_show_all_catalogs", 
                !store.getBoolean("view_show_all_catalogs"));
        
        // The chain gets a one-element selection holding the database, or an empty selection when
        // getDatabaseFromElement returns null for the first selected element.
        Object database = getDatabaseFromElement(fView.getSelection().getFirstElement());
        fChain.setSelection(
                database != null ?
                new StructuredSelection(database) : StructuredSelection.EMPTY);
        fChain.run();
    }
}
