/*
 * Copies an overview-ruler checkbox's state into the page's working preference copy, keyed by the
 * annotation type currently selected in the page's annotation list.
 */
package dbedit.ui.editor.sql;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

final class AnnotationOverviewListener extends SelectionAdapter {

	final SQLEditorPreferencePage page;

	AnnotationOverviewListener(SQLEditorPreferencePage page) {
		this.page = page;
	}

	public void widgetSelected(SelectionEvent evt) {
		String key = (String) ((IStructuredSelection) page.annotationColors
				.getSelection()).getFirstElement();
		// The key is the selected key plus "InOverviewRuler"; String.valueOf turns an empty
		// selection into "nullInOverviewRuler".
		page.workingCopy.setValue(new StringBuffer(String.valueOf(key)).append(
				"InOverviewRuler").toString(), ((Button) evt.widget)
				.getSelection());
	}
}
