/*
 * Looks up each view, editor, wizard and preference page id in the workbench's registries and
 * fails with the id whenever a lookup gives null. It also checks that a file named a.sql opens in
 * the SQL editor by default.
 */
package dbedit.tests;

import static dbedit.tests.CoreChecks.check;

import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/** Checks of the UI plug-in's descriptors: the workbench lists its parts. */
public class PluginChecks {

	public void checkRegistriesListPlugInParts() {
		IWorkbench workbench = PlatformUI.getWorkbench();
		for (String id : new String[] {"dbedit.ui.views.TablesView", "dbedit.ui.views.InstantSQLView", "dbedit.ui.views.LogView"}) {
			check(workbench.getViewRegistry().find(id) != null, "view " + id);
		}
		check(workbench.getEditorRegistry().findEditor("dbedit.ui.editor.table.TableEditor") != null, "table editor");
		// If no default editor is found, getId throws, and the harness reports that exception as
		// the failure.
		check("dbedit.ui.editor.sql.SQLEditor".equals(workbench.getEditorRegistry().getDefaultEditor("a.sql").getId()), "SQL editor for .sql");
		for (String id : new String[] {"dbedit.ui.wizard.NewSchemaWizard", "dbedit.ui.wizard.NewTableWizard", "dbedit.ui.wizard.NewSQLEditorWizard"}) {
			check(workbench.getNewWizardRegistry().findWizard(id) != null, "new wizard " + id);
		}
		check(workbench.getImportWizardRegistry().findWizard("dbedit.ui.wizard.TableImportWizard") != null, "import wizard");
		check(workbench.getExportWizardRegistry().findWizard("dbedit.ui.wizard.TableExportWizard") != null, "export wizard");
		// Preference paths list page ids from the root joined by slashes, so each entry also
		// checks that the page is nested under its parent.
		for (String path : new String[] {"dbedit.ui.DbEditPreferencePage", "dbedit.ui.DbEditPreferencePage/dbedit.ui.editor.table.TableEditorPreferencePage",
				"dbedit.ui.DbEditPreferencePage/dbedit.ui.editor.sql.SQLEditorPreferencePage",
				"dbedit.ui.DbEditPreferencePage/dbedit.ui.editor.sql.SQLEditorPreferencePage/dbedit.ui.editor.sql.SyntaxExtensionsPreferencePage"}) {
			check(workbench.getPreferenceManager().find(path) != null, "preference page " + path);
		}
	}
}
