package dbedit.ui.editor.sql;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.graphics.RGB;

/*
 * The SQL comment scanner.
 * 
 * Provides syntax highlighting for SQL comments and TODO tasks within them.
 */
public class SQLCommentScanner extends AbstractSQLScanner {

	/**
	 * Erkennt Todo
	 */
	private class TaskRule implements IRule {

		private IToken token;

		public TaskRule(IToken token) {
			this.token = token;
		}

		public IToken evaluate(ICharacterScanner scanner) {
		      // Zeichen lesen
			int c = scanner.read();
			int i = 0;
			int j = 0;
			
			// Test solange, bis Zeilenende erreicht ist
			while (c != '\r' && c != '\n') {
				// At end of input with nothing read, EOF ends scanning. Otherwise the text read so
				// far is returned first.
				if (c == ICharacterScanner.EOF) {
					// Wenn einziges, dann returne Ende
					if (j == 0)
						return Token.EOF;
					// sonst stoppe Erkennung zuerst
					scanner.unread();						
					break;
				}   
				// Teste TODO
				if (c == TASK[i]) {
					// Beginnt TODO nach anderem Text, diesen zuerst abschließen
					if (j > 0 && i == 0) {
						scanner.unread();
						break;
					}
					i++;
					if (i >= TASK.length) 
						return token;
				}
                else               					
				{
					// Passt das Zeichen als neuer Anfang von TODO, vorherigen Text zuerst abschließen
					if (i > 0 && c == TASK[0]) {
						scanner.unread();
						break;
					}
					i = 0;
				}
				c = scanner.read();
				j++;
			}
				
			// Wenn kein Todo, dann returne default-token
			return fDefaultReturnToken;
		}
	}
	
	private static final char[] TASK = "TODO".toCharArray(); //$NON-NLS-1$

	public SQLCommentScanner(IPreferenceStore store) {
		super(new String[] {"color_comment", "color_task"}, new String[] {"style_comment", "style_task"}); //$NON-NLS-1$ //$NON-NLS-2$
		
		Assert.isNotNull(store);

		// Black unless a colour preference is set.
		RGB defaultRGB = new RGB(0,0,0);

		Token comment = new Token(new TextAttribute(getColor(store, "color_comment", defaultRGB), null, getStyle(store, "style_comment")));	//$NON-NLS-1$ //$NON-NLS-2$
		Token task = new Token(new TextAttribute(getColor(store, "color_task", defaultRGB), null, getStyle(store, "style_task")));	//$NON-NLS-1$ //$NON-NLS-2$

		// Colour and style keys map to the same token, so a change to either preference updates
		// it.
		addToken("color_comment", comment); //$NON-NLS-1$
		addToken("color_task", task); //$NON-NLS-1$
		addToken("style_comment", comment); //$NON-NLS-1$
		addToken("style_task", task); //$NON-NLS-1$

		setRules(new IRule[] {
			new TaskRule(task),
		});
		
		setDefaultReturnToken(comment);
	}
}
