/*
 * Check-box action that shows or hides the filter ruler of the table editor. The visibility lives
 * in the plug-in preference store under one key, so run flips that preference and update applies
 * it to the ruler, the checked state and the icon, then lays out the ruler's parent. setRuler must
 * be called first; until then run returns and update disables the action.
 */
package dbedit.ui.editor.table;

import dbedit.ui.DbEditPlugin;
import dbedit.ui.Images;
import dbedit.ui.editor.table.internal.TableEditorMessages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

/**
 * <p>Toggles the visibility of the condition (filter) ruler of the
 * table editor.</p> */
public class EditConditionAction extends Action {

	private Composite fRuler;
	
    private static final String PREFERENCE_KEY= "table_editor_ruler_visible";

    /**
     * Creates the action; the ruler is hidden by default.
     */
    public EditConditionAction() {
        
        super(TableEditorMessages.getString("EditConditionAction.label"));

        setToolTipText(TableEditorMessages.getString("EditConditionAction.tooltip"));
		setImageDescriptor(Images.getEnabledImageDescriptor("filter_state.gif"));
		setActionDefinitionId("dbedit.ui.editcondition");
		PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "dbedit.ui.editorFilter");
    	
        IPreferenceStore store = DbEditPlugin.getDefault().getPreferenceStore();
		// Only sets the default, so a value already stored keeps the ruler's earlier visibility.
		store.setDefault(PREFERENCE_KEY, false);
    }

	/**
	 * @see org.eclipse.jface.action.Action#getStyle()
	 */
	public int getStyle() {
		return IAction.AS_CHECK_BOX;
	}

	public void setRuler(Composite ruler) {
		fRuler = ruler;
		update();
	}
	
	public void run() {
		if (fRuler == null)
			return;
		IPreferenceStore store = DbEditPlugin.getDefault().getPreferenceStore();
		store.setValue(PREFERENCE_KEY, !store.getBoolean(PREFERENCE_KEY));
		update();
		fRuler.getParent().layout();
	}
	
	protected void update() {
		if (fRuler == null || fRuler.isDisposed()) {
			setEnabled(false);
			return;
		}
		IPreferenceStore store = DbEditPlugin.getDefault().getPreferenceStore();
		boolean rulerVisible = store.getBoolean(PREFERENCE_KEY);
		fRuler.setVisible(rulerVisible);
		setChecked(rulerVisible);
		
		StyledText text = getTextWidget();
		// A disposed text widget stops the update before the icon, focus and layout steps.
		if (text != null && text.isDisposed())
			return;
		// The enabled icon marks a non-empty filter, the disabled icon an empty or missing one.
		if (text != null && text.getText().length() > 0)
			setImageDescriptor(Images.getEnabledImageDescriptor("filter_state.gif"));
		else
			setImageDescriptor(Images.getDisabledImageDescriptor("filter_state.gif"));
		
		// Focus goes to the filter text whenever the ruler is enabled, even if it was just hidden.
		if (fRuler.isEnabled() && text != null)
			text.setFocus();
		fRuler.getParent().layout();
	}

	private StyledText getTextWidget() {
		Control[] children = fRuler.getChildren();
		for (int i = 0; i < children.length; i++)
			if (children[i] instanceof StyledText)
				return (StyledText)children[i];
		return null;
	}
}
