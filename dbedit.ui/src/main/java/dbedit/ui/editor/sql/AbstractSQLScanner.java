/*
 * Base for rule-based SQL scanners whose tokens carry text attributes tied to preference keys.
 * Subclasses register each token with addToken under its preference key. adaptToPropertyChange
 * then looks up the changed key and rebuilds that token's attribute in place, so every rule
 * holding the same Token sees the new color or style without building new rules. The two name
 * arrays decide whether a change is read as a color or as a style.
 */
package dbedit.ui.editor.sql;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.internal.editors.text.EditorsPlugin;

public abstract class AbstractSQLScanner extends RuleBasedScanner {

	/**
	 * Maps a preference key to its Token; adaptToPropertyChange ignores any key without an entry
	 * here.
	 */
	private Map fTokens= new HashMap();
	private String[] fColorPropertyNames;
	private String[] fStylePropertyNames;

	/**
	 * With this constructor both name arrays stay null, so adaptToPropertyChange never treats a
	 * change as a color or a style.
	 */
	public AbstractSQLScanner() {
	}

	public AbstractSQLScanner(String[] colorPropertyNames, String[] stylePropertyNames) {
		fColorPropertyNames= colorPropertyNames;
		fStylePropertyNames= stylePropertyNames;
	}
	
	protected void addToken(Object key, Token token) {
		fTokens.put(key, token);
	}
	
	protected Token getToken(Object key) {
		return (Token) fTokens.get(key);
	}
	
	protected int getStyle(IPreferenceStore store, String preferenceKey) {
		return store.getInt(preferenceKey);
	}

	protected Color getColor(RGB rgb) {
		return EditorsPlugin.getDefault().getSharedTextColors().getColor(rgb);
	}
	
	/**
	 * An empty stored value yields defaultRGB; otherwise StringConverter.asRGB parses the value
	 * and falls back to defaultRGB when it cannot.
	 */
	protected Color getColor(IPreferenceStore store, String preferenceKey, RGB defaultRGB) {
		String rgbValue= store.getString(preferenceKey);
		return EditorsPlugin.getDefault().getSharedTextColors().getColor(rgbValue.length() > 0 ? StringConverter.asRGB(rgbValue, defaultRGB) : defaultRGB);
	}
	
	public void adaptToPropertyChange(PropertyChangeEvent event) {
		String name= event.getProperty();
		Token token= getToken(name);
		if (token == null)
			return;
		TextAttribute att= (TextAttribute) token.getData();
		if (isColorProperty(name)) {
			// Only the foreground is replaced, parsed from the new string value; background and
			// style are copied from the current attribute.
			token.setData(new TextAttribute(getColor(StringConverter.asRGB((String) event.getNewValue())), att.getBackground(), att.getStyle()));
		} else if (isStyleProperty(name)) {
			int style= ((Integer) event.getNewValue()).intValue();
			token.setData(new TextAttribute(att.getForeground(), att.getBackground(), style));
		}
	}

	protected boolean isColorProperty(String name) {
		if (fColorPropertyNames == null)
			return false;
		for (int i= 0; i < fColorPropertyNames.length; i++) {
			if (fColorPropertyNames[i].equals(name))
				return true;
		}
		return false;
	}

	protected boolean isStyleProperty(String name) {
		if (fStylePropertyNames == null)
			return false;
		for (int i= 0; i < fStylePropertyNames.length; i++) {
			if (fStylePropertyNames[i].equals(name))
				return true;
		}
		return false;
	}

}
