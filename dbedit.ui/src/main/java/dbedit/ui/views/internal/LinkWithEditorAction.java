package dbedit.ui.views.internal;

import dbedit.ui.DbEditPlugin;
import dbedit.ui.Images;
import dbedit.ui.views.TablesView;
import dbedit.ui.views.ViewsMessages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PlatformUI;

/**
 * This class is used, to make the current db element in the current table
 * - if existent - the current selection in the tables view when the active
 * editor is changed.
 */

public class LinkWithEditorAction extends Action {
	/**
	 * The key used to store this action's state in a preferences store
	 */
	public static final String PREF_SYNCHRONIZE_VIEW = "synchronize_view";

	public LinkWithEditorAction() {
		super(ViewsMessages.getString("action_link_editor"));
		setImageDescriptor(Images.getImageDescriptor("icons/full/clcl16/synced.gif"));
		setToolTipText(ViewsMessages.getString("SyncWithEditorAction.tooltip"));
		// The checked state starts from the stored preference.
		setChecked(isLinkingEnabled());
		PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "dbedit.ui.link_editor");
	}

	public void run() {
		TablesView view = DbEditPlugin.findTablesView();

		// When no tables view is open, nothing is stored and no view is changed.
		if (view == null)
			return;
		// Store the setting first so it persists, then apply it to the open view.
		setLinkingEnabled(isChecked());
		view.setLinkEnabled(isChecked());
	}

   /**
    * Returns whether linking is enabled in the preferences store
    */
   public static boolean isLinkingEnabled() {
	  IPreferenceStore	store = DbEditPlugin.getDefault().getPreferenceStore();
	  // Returns false when nothing has been stored and no default is set.
	  return store.getBoolean(PREF_SYNCHRONIZE_VIEW);
   }

   protected void setLinkingEnabled(boolean value) {
	  DbEditPlugin.getDefault().getPreferenceStore().setValue(PREF_SYNCHRONIZE_VIEW, value);
   }
}
