/*
 * Toolbar action bound to the boolean preference assist_show_all_catalogs: its checked state is
 * read from the plugin preference store when built, and each run inverts the stored value.
 */
package dbedit.ui.editor.sql;

import dbedit.ui.DbEditPlugin;
import dbedit.ui.Images;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PlatformUI;

public class ToggleAllCatalogsAction extends Action {
  
  public ToggleAllCatalogsAction() {
    super("All Catalogs in Content Assist");
    setToolTipText("Show All Catalogs in Content Assist");
    setImageDescriptor(Images.getEnabledToolImageDescriptor("toggle_catalogs.gif"));
    PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "dbedit.ui.assist_show_all_catalogs");
    IPreferenceStore store = DbEditPlugin.getDefault().getPreferenceStore();
    setChecked(store.getBoolean("assist_show_all_catalogs"));
  }
  
  public void run() {
    IPreferenceStore store = DbEditPlugin.getDefault().getPreferenceStore();
    // The new value is the inverse of what the store holds, not of isChecked, so the store alone
    // decides the result.
    store.setValue("assist_show_all_catalogs", !store.getBoolean("assist_show_all_catalogs"));
  }
}
