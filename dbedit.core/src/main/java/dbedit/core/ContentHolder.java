package dbedit.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A content observer which keeps all retrieved rows.
 */
public class ContentHolder extends ContentAdapter {

// ATTRIBUTES

	private List rows = new ArrayList();

// METHODS

	public void elementRetrieved(Object element) {
		rows.add(element);
	}

	/**
	 * Returns the rows retrieved so far, in their order.
	 */
	public Object[][] getContent() {
		return (Object[][])rows.toArray(new Object[rows.size()][]);
	}
}
