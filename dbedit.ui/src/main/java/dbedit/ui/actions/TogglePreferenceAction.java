package dbedit.ui.actions;

import dbedit.ui.DbEditPlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * A general purpose toggle action.
 * Its checked state is initialized from the associated boolean preference,
 * and running it inverts that preference.
 */
public class TogglePreferenceAction extends Action
{
	private String fPreferenceKey;

	public TogglePreferenceAction(String name, String preferenceKey)
	{
		super(name);
		fPreferenceKey = preferenceKey;
		
		IPreferenceStore store = DbEditPlugin.getDefault().getPreferenceStore();
		// The checked state is read only here, at construction.
		setChecked(store.getBoolean(preferenceKey ));
	}

	/**
	 * @see org.eclipse.jface.action.IAction#run()
	 */
	public void run()
	{
		togglePreference();
	}

	/**
	 * Inverts the boolean preference associated with this toggle action.
	 */
	protected void togglePreference()
	{

		IPreferenceStore store =
			DbEditPlugin.getDefault().getPreferenceStore();
		// The stored value is inverted, not the checked state. The two agree only while nothing
		// else writes the preference.
		boolean isActive = !store.getBoolean(fPreferenceKey);
		store.setValue(fPreferenceKey, isActive);
	}
}
