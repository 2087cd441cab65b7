package dbedit.ui.editor.sql;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.swt.graphics.RGB;

/*
 * The SQL string scanner.
 * 
 * Colours the string literal partitions as a whole.
 */
public class SQLStringScanner extends AbstractSQLScanner {

	public SQLStringScanner(IPreferenceStore store) {
		super(new String[] {"color_string"}, new String[] {"style_string"}); //$NON-NLS-1$ //$NON-NLS-2$

		Assert.isNotNull(store);

		// Black unless a colour preference is set.
		RGB defaultRGB = new RGB(0,0,0);

		Token string = new Token(new TextAttribute(getColor(store, "color_string", defaultRGB), null, getStyle(store, "style_string")));	//$NON-NLS-1$ //$NON-NLS-2$

		// Both keys map to the one token, so a change to either preference updates it.
		addToken("color_string", string); //$NON-NLS-1$
		addToken("style_string", string); //$NON-NLS-1$

		setDefaultReturnToken(string);
	}
}
