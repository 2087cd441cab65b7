/*
 * Loads keyword help text from an XML resource beside this class and serves it by keyword. While
 * the object is constructed, the field initializer parses the resource into a map from each
 * keyword element's name attribute to its memento node. Each getter looks up that node and returns
 * the text of one named child element. Lookups are exact string matches, and a missing keyword or
 * child gives null.
 */
package dbedit.ui.editor.sql;

import dbedit.ui.DbEditPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.IMemento;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;

/**
 * Read special descriptions for SQL syntax keywords embedded in XML
 * file, residing in the same package.
 */
public class SQLKeywordDescriptions {

	private static final String ELEMENT_KEYWORD = "keyword";
	private static final String ATTRIBUTE_NAME = "name";
	private static final String ELEMENT_SHORT_DESC = "shortDescription";
	private static final String ELEMENT_DESC = "description";
	private static final String ELEMENT_SYNTAX = "syntax";
	
	private static final String DESCRIPTIONS_FILE_NAME = "sqlSyntaxDescriptions.xml";
	
	/**
	 * Filled during construction. If the resource is absent or cannot be parsed, the map stays
	 * empty and every getter returns null.
	 */
	private final Map descriptions = readDescriptions();

	public String getShortDescription(String keyword) {
		IMemento descriptionNode = (IMemento) descriptions.get(keyword);
		if (descriptionNode == null) {
			return null;
		}
		IMemento shortDescNode = descriptionNode.getChild(ELEMENT_SHORT_DESC);
		return shortDescNode != null ? shortDescNode.getTextData() : null;
	}

	public String getDescription(String keyword) {
		IMemento descriptionNode = (IMemento) descriptions.get(keyword);
		if (descriptionNode == null) {
			return null;
		}
		IMemento descNode = descriptionNode.getChild(ELEMENT_DESC);
		return descNode != null ? descNode.getTextData() : null;
	}

	public String getSyntax(String keyword) {
		IMemento descriptionNode = (IMemento) descriptions.get(keyword);
		if (descriptionNode == null) {
			return null;
		}
		IMemento syntaxNode = descriptionNode.getChild(ELEMENT_SYNTAX);
		return syntaxNode != null ? syntaxNode.getTextData() : null;
	}
	
	/**
	 * Keys come verbatim from the name attribute. If two keyword elements share a name, the later
	 * one replaces the earlier in the map.
	 */
	private Map readDescriptions() {
		Map descriptions = new HashMap();
		
		// The name is relative, so Class.getResourceAsStream resolves it inside this class's
		// package.
		InputStream is = getClass().getResourceAsStream(DESCRIPTIONS_FILE_NAME);
		if (is == null) {
			return descriptions;
		}
		
		IMemento xml = null;
		try {
			xml = XMLMemento.createReadRoot(new InputStreamReader(is));
		} catch (WorkbenchException e) {
			DbEditPlugin.logError("Unable to load syntax descriptions", e);
			return descriptions;
		} finally {
			// Runs whether parsing succeeded or failed; a close error is ignored because parsing
			// is over by then.
			try { is.close(); } catch (IOException e) {}
		}
		
		IMemento[] descriptionNodes = xml.getChildren(ELEMENT_KEYWORD);
		for (int i = 0; i < descriptionNodes.length; i++) {
			IMemento descriptionNode = descriptionNodes[i];
			String name = descriptionNode.getString(ATTRIBUTE_NAME);
			descriptions.put(name, descriptionNode);
		}
	
		return descriptions;
	}
	
}
