/*
 * Declares the message, type and overlay state that an SQL editor annotation exposes, plus the
 * workbench's standard error and task annotation type ids.
 */
package dbedit.ui.editor.sql;

public interface ISQLAnnotation {

	public static final String ANNOTATION_TYPE_ERROR= "org.eclipse.ui.workbench.texteditor.error"; //$NON-NLS-1$
	public static final String ANNOTATION_TYPE_TASK= "org.eclipse.ui.workbench.texteditor.task"; //$NON-NLS-1$

	public static final String UNDEFINED= "undefined"; //$NON-NLS-1$


	abstract String getMessage();
	
	abstract String getType();
	
	abstract boolean isOverlayed();
}
