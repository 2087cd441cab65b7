/*
 * Sets or clears a bold or italic bit in the style preference of the syntax element selected in
 * the page's syntax list, stores the result in the working copy and repaints the preview.
 */
package dbedit.ui.editor.sql;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

final class StyleButtonListener extends SelectionAdapter {

	final SQLEditorPreferencePage page;

	StyleButtonListener(SQLEditorPreferencePage page) {
		this.page = page;
	}

	public void widgetSelected(SelectionEvent evt) {
		// merge style information
		String key = (String) ((IStructuredSelection) page.syntaxColors
				.getSelection()).getFirstElement();
		// Maps a color key to its style key by replacing the five-character prefix, so
		// "color_keyword" becomes "style_keyword".
		key = new StringBuffer("style")
				.append(key.substring(5)).toString();
		int value = page.workingCopy.getInt(key);
		boolean selected = ((Button) evt.widget).getSelection();
		// The button's data must hold an Integer bit mask, or this cast fails.
		int mask = ((Integer) evt.widget.getData()).intValue();
		if (selected) {
			value |= mask;
		} else {
			// Only the mask bit is set or cleared, so the other style bits are kept.
			value &= ~mask;
		}
		// and apply immediately
		page.workingCopy.setValue(key, value);
		// The preview is repainted at once, so the change shows before anything is saved.
		page.syntaxPreview.invalidateTextPresentation();
	}
}
