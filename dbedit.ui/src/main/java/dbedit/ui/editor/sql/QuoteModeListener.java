/*
 * Asks the page to re-evaluate the modifier combo's enabled state whenever an attached quote-mode
 * button is selected.
 */
package dbedit.ui.editor.sql;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class QuoteModeListener extends SelectionAdapter {

	final SQLEditorPreferencePage page;

	QuoteModeListener(SQLEditorPreferencePage page) {
		this.page = page;
	}

	public void widgetSelected(SelectionEvent e) {
		page.handleModifiersComboEnabling();
	}
}
