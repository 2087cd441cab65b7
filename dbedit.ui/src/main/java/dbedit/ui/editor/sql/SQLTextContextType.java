/*
 * Declares an empty subclass that inherits all its template context behaviour from
 * TemplateContextType.
 */
package dbedit.ui.editor.sql;

import org.eclipse.jface.text.templates.TemplateContextType;

public class SQLTextContextType extends TemplateContextType {

}
