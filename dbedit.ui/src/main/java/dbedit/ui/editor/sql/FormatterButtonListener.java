/*
 * Reformats the page's formatter preview viewer in place whenever the attached button is selected.
 */
package dbedit.ui.editor.sql;

import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class FormatterButtonListener extends SelectionAdapter {

	final SQLEditorPreferencePage page;

	FormatterButtonListener(SQLEditorPreferencePage page) {
		this.page = page;
	}

	public void widgetSelected(SelectionEvent evt) {
		// Only the preview's text changes; no preference value is written.
		page.formatterPreview.doOperation(ISourceViewer.FORMAT);
	}
}
