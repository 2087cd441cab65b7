/*
 * Builds the starting layout of the DbEdit perspective around the editor area: a left folder
 * holding the tables view, a placeholder for the instant SQL view, and two placeholder folders for
 * views that stay hidden until opened. It then adds the action sets and the wizard, view and
 * perspective shortcuts for the menus.
 */
package dbedit.ui;

import dbedit.ui.views.InstantSQLView;
import dbedit.ui.views.LogView;
import dbedit.ui.views.TablesView;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IPlaceholderFolderLayout;

public class DbEditPerspectiveFactory
implements IPerspectiveFactory {

	/** PERSPECTIVE_ID */
	public static final String PERSPECTIVE_ID =
		DbEditPerspectiveFactory.class.getName();

	/**
	 * @see org.eclipse.ui.IPerspectiveFactory#createInitialLayout(IPageLayout)
	 */
	public void createInitialLayout(IPageLayout layout) {
		// A ratio of 0.3 gives this left folder 30% of the space the editor area held.
		IFolderLayout left =
			layout.createFolder(
				"folder1",
				IPageLayout.LEFT,
				0.3f,
				layout.getEditorArea());

		left.addView(TablesView.VIEW_ID);
		left.addPlaceholder(IPageLayout.ID_PROJECT_EXPLORER);

		// Relative to the editor area as it stands after the left folder is taken, so when opened
		// this view takes 95% of that space.
		layout.addPlaceholder(InstantSQLView.VIEW_ID, IPageLayout.LEFT, 0.95f, layout.getEditorArea());

		// Here 0.7 keeps the top 70% for the editor area.
		IPlaceholderFolderLayout bottom =
			layout.createPlaceholderFolder(
				"folder2",
				IPageLayout.BOTTOM,
				0.7f,
				layout.getEditorArea());

		bottom.addPlaceholder(IPageLayout.ID_PROP_SHEET);
		bottom.addPlaceholder(LogView.VIEW_ID);
		bottom.addPlaceholder("org.eclipse.search.ui.views.SearchView");
		bottom.addPlaceholder(IPageLayout.ID_BOOKMARKS);
		bottom.addPlaceholder(IPageLayout.ID_TASK_LIST);

		// This folder is placed by the id "folder1", so it must be created after that folder; 0.6
		// keeps the top 60% for the tables folder.
		IPlaceholderFolderLayout outline =
			layout.createPlaceholderFolder(
				"folder3",
				IPageLayout.BOTTOM,
				0.6f,
				"folder1");
		outline.addPlaceholder(IPageLayout.ID_OUTLINE);

		layout.addActionSet("dbedit.ui.ActionSet");
		layout.addActionSet("dbedit.ui.SQLActionSet");

		layout.addNewWizardShortcut("dbedit.ui.wizard.NewSchemaWizard");
		layout.addNewWizardShortcut("dbedit.ui.wizard.NewTableWizard");
		layout.addNewWizardShortcut("dbedit.ui.wizard.NewSQLEditorWizard");
		layout.addShowViewShortcut(TablesView.VIEW_ID);
		layout.addShowViewShortcut(InstantSQLView.VIEW_ID);
		layout.addShowViewShortcut(LogView.VIEW_ID);
		layout.addShowViewShortcut("org.eclipse.search.ui.views.SearchView");
		layout.addShowViewShortcut(IPageLayout.ID_PROP_SHEET);
		layout.addShowViewShortcut(IPageLayout.ID_TASK_LIST);
		layout.addShowViewShortcut(IPageLayout.ID_PROJECT_EXPLORER);
		layout.addShowViewShortcut(IPageLayout.ID_OUTLINE);
		layout.addPerspectiveShortcut("org.eclipse.ui.resourcePerspective");
	}

}
