/*
 * Annotation access for the SQL editor: SQL annotations report their own type, and all others get
 * the marker default. Every annotation counts as multi-line and never as temporary.
 */
package dbedit.ui.editor.sql;

import org.eclipse.jface.text.source.Annotation;
import org.eclipse.ui.texteditor.DefaultMarkerAnnotationAccess;

public class SQLAnnotationAccess extends DefaultMarkerAnnotationAccess {

	public SQLAnnotationAccess() {
	}

	/**
	 * @see org.eclipse.jface.text.source.IAnnotationAccessExtension#getType(Annotation)
	 */
	public Object getType(Annotation annotation) {
		// Checked first, so an ISQLAnnotation's own type wins over the marker-based lookup.
		if (annotation instanceof ISQLAnnotation)
			return ((ISQLAnnotation) annotation).getType();
		else
			return super.getType(annotation);
	}

	/**
	 * @see org.eclipse.jface.text.source.IAnnotationAccessExtension#isMultiLine(Annotation)
	 */
	public boolean isMultiLine(Annotation annotation) {
		return true;
	}

	/**
	 * @see org.eclipse.jface.text.source.IAnnotationAccessExtension#isTemporary(Annotation)
	 */
	public boolean isTemporary(Annotation annotation) {
		return false;
	}
}
