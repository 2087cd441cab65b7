package dbedit.ui.editor.sql;

import dbedit.core.IDbElement;
import dbedit.core.ITable;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Allows the SQL editor to receive dropped database elements and text
 */
final class EditorDropListener extends DropTargetAdapter {

	final SQLEditor editor;

	EditorDropListener(SQLEditor editor) {this.editor = editor;}

	/**
	 * While dragging within 100 pixels of an edge, the reveal point moves 10 characters toward
	 * that edge so the text scrolls. It is clamped to the document bounds. Off the characters
	 * nothing is revealed.
	 */
	public void dragOver(DropTargetEvent event) {
		StyledText textw = editor.getViewer().getTextWidget();
		Rectangle rect = textw.getBounds();
		Point pt = textw.toControl(new Point(event.x, event.y));

		int i = textw.getOffsetAtPoint(pt);
		if (i == -1)
			return;
		if (pt.x > rect.width - rect.x - 100 || pt.y > rect.height - rect.y -100)
			i = i < textw.getCharCount() - 10 ? i + 10 : textw.getCharCount() - 1;
		else if (pt.x < rect.x + 100 || pt.y < rect.y +100)
			i = i >= 10 ? i - 10 : 0;
		editor.getViewer().revealRange(i, 100);
	}

	public void drop(DropTargetEvent event) {
		if (event.data instanceof IDbElement[]) {
			IDbElement[] elements = (IDbElement[])event.data;
			for (int i = 0; i < elements.length; i++) {
				if (elements[i] == null)
					continue;
				// Elements whose user data under key KEY_QUERY is not a String insert nothing.
				Object query = elements[i].getUserData(ITable.KEY_QUERY);
				if (query instanceof String) {
					StyledText textw = editor.getViewer().getTextWidget();
					// Element text goes in at the current caret.
					int start = textw.getSelectionRange().x;
					textw.insert(((String)query));
					textw.setCaretOffset(start + ((String)query).length());
				}
			}
		} else if (event.data instanceof String) {
			StyledText textw = editor.getViewer().getTextWidget();
			Point pt = new Point(event.x, event.y);
			pt = textw.toControl(pt);
			// Plain text goes in at the drop point, not at the caret; off the characters at the caret.
			int i = textw.getOffsetAtPoint(pt);
			if (i != -1)
				textw.setCaretOffset(i);
			textw.insert(((String)event.data));
		}
	}
}
