/*
 * Opens FilterDialog on the tables view's shell for the action's FilterConfiguration, and
 * refreshes that view's tree only when the dialog closes with OK, since OK is when the dialog
 * writes the edited settings into that configuration.
 */
package dbedit.ui.views.internal;

import dbedit.ui.Images;
import dbedit.ui.views.TablesView;
import dbedit.ui.views.ViewsMessages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.ui.PlatformUI;

/**
 * This action triggers the filter dialog
 */
public class FilterAction extends Action {
   private TablesView	fPart;
   private FilterConfiguration fConfiguration;

   public FilterAction(TablesView part, FilterConfiguration configuration) {
	  super(ViewsMessages.getString("menu_action_filter_text"));
	  setImageDescriptor(Images.getEnabledImageDescriptor("filter.gif"));

	  PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "dbedit.ui.tablesview_filter");
	  fPart = part;
	  fConfiguration = configuration;
   }
   public void run() {
	  FilterDialog	dialog = new FilterDialog(fPart.getSite().getShell(), fConfiguration);

	  // Cancel skips the refresh; the dialog's Apply button refreshes the tables view it finds by
	  // itself.
	  if( dialog.open() != Dialog.OK ) return;

	  fPart.getTreeViewer().refresh();
   }

   public FilterConfiguration getFilterConfiguration() {
	  return fConfiguration;
   }
}
