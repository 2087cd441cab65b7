/*
 * Copies a checkbox's state into the page's working preference copy under the annotation key
 * currently selected in the page's annotation list.
 */
package dbedit.ui.editor.sql;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

final class AnnotationTextListener extends SelectionAdapter {

	final SQLEditorPreferencePage page;

	AnnotationTextListener(SQLEditorPreferencePage page) {
		this.page = page;
	}

	public void widgetSelected(SelectionEvent evt) {
		String key = (String) ((IStructuredSelection) page.annotationColors
				.getSelection()).getFirstElement();
		// Unlike the overview listener, this uses the bare annotation key with no suffix.
		page.workingCopy.setValue(key, ((Button) evt.widget).getSelection());
	}
}
