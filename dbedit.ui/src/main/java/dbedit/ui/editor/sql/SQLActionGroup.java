/*
 * Groups the SQL editor actions: a statement-selection action built on the source viewer, plus up
 * to three execute actions filed by their execute style.
 */
package dbedit.ui.editor.sql;

import dbedit.ui.actions.AbstractExecuteAction;
import dbedit.ui.actions.SelectStatementAction;

import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.actions.ActionGroup;

public class SQLActionGroup extends ActionGroup {
	
	private SelectStatementAction fSelectStatementAction;
	private AbstractExecuteAction fExecuteAction;
	private AbstractExecuteAction fExecuteReuseAction;
	private AbstractExecuteAction fExecutePersistAction;

	public SQLActionGroup(ISourceViewer sourceViewer) {
		fSelectStatementAction = new SelectStatementAction(sourceViewer);
	}
	
	public void addExecuteAction(AbstractExecuteAction action) {
		// Ausführungsstil: 1 = ausführen, 2 = wiederverwenden, 3 = persistent
		switch (action.getExecuteStyle()) {
			case 1: fExecuteAction = action;  break;
			case 2: fExecuteReuseAction = action; break;
			case 3: fExecutePersistAction = action; break;
		}
	}
}
