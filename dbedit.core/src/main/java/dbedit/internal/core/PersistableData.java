package dbedit.internal.core;

import dbedit.core.DataException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * One element of an XML document, used to store the configurations and the offline cache. Values
 * are kept as attributes of the element, text data as its text content.
 */
public class PersistableData {

	private Document document;
	private Element element;

	private PersistableData(Document document, Element element) {
		this.document = document;
		this.element = element;
	}

	/**
	 * Parses the XML read from the reader and returns its root element. The reader is not closed.
	 */
	public static PersistableData createReadRoot(Reader reader) throws DataException {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document document = builder.parse(new InputSource(reader));
			return new PersistableData(document, document.getDocumentElement());
		} catch (ParserConfigurationException e) {
			throw new DataException("Couldn't create an XML parser", e); //$NON-NLS-1$
		} catch (SAXException e) {
			throw new DataException("Couldn't parse the XML data", e); //$NON-NLS-1$
		} catch (IOException e) {
			throw new DataException("Couldn't read the XML data", e); //$NON-NLS-1$
		}
	}

	/**
	 * Creates a new document whose root element has the given type.
	 */
	public static PersistableData createWriteRoot(String type) {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = document.createElement(type);
			document.appendChild(root);
			return new PersistableData(document, root);
		} catch (ParserConfigurationException e) {
			// the platform's default parser is always configurable
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * Appends a new child element of the given type.
	 */
	public PersistableData createChild(String type) {
		Element child = document.createElement(type);
		element.appendChild(child);
		return new PersistableData(document, child);
	}

	/**
	 * Returns the first child element of the given type, or null if there is none.
	 */
	public PersistableData getChild(String type) {
		PersistableData[] children = getChildren(type);
		return children.length > 0 ? children[0] : null;
	}

	/**
	 * Returns the child elements of the given type in document order.
	 */
	public PersistableData[] getChildren(String type) {
		List list = new ArrayList();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element && type.equals(node.getNodeName())) {
				list.add(new PersistableData(document, (Element) node));
			}
		}
		return (PersistableData[]) list.toArray(new PersistableData[list.size()]);
	}

	/**
	 * Returns the value of the attribute, or null if it is not set.
	 */
	public String getString(String key) {
		Node attribute = element.getAttributeNode(key);
		return attribute != null ? attribute.getNodeValue() : null;
	}

	/**
	 * Returns the attribute as an Integer, or null if it is not set or not a number.
	 */
	public Integer getInteger(String key) {
		String value = getString(key);
		if (value == null) {
			return null;
		}
		try {
			return Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Returns the text content of this element, or null if it has none.
	 */
	public String getTextData() {
		StringBuffer sb = null;
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Text) {
				if (sb == null) {
					sb = new StringBuffer();
				}
				sb.append(node.getNodeValue());
			}
		}
		return sb != null ? sb.toString() : null;
	}

	/**
	 * Sets the attribute. A null value leaves the attribute unset, so it reads back as null.
	 */
	public void putString(String key, String value) {
		if (value == null) {
			element.removeAttribute(key);
		} else {
			element.setAttribute(key, value);
		}
	}

	public void putInteger(String key, int value) {
		element.setAttribute(key, String.valueOf(value));
	}

	/**
	 * Replaces the text content of this element.
	 */
	public void putTextData(String data) {
		NodeList nodes = element.getChildNodes();
		for (int i = nodes.getLength() - 1; i >= 0; i--) {
			if (nodes.item(i) instanceof Text) {
				element.removeChild(nodes.item(i));
			}
		}
		if (data != null) {
			element.appendChild(document.createTextNode(data));
		}
	}

	/**
	 * Writes the whole document as UTF-8 XML to the writer and flushes it. The writer is not
	 * closed.
	 */
	public void save(Writer writer) throws IOException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
			transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
			transformer.transform(new DOMSource(document), new StreamResult(writer));
		} catch (TransformerException e) {
			IOException io = new IOException(e.getMessage());
			io.initCause(e);
			throw io;
		}
		writer.flush();
	}
}
