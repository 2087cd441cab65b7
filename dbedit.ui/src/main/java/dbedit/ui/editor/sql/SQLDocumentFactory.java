/*
 * Supplies empty JFace documents to the file buffer manager for SQL files.
 */
package dbedit.ui.editor.sql;

import org.eclipse.core.filebuffers.IDocumentFactory;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;

public class SQLDocumentFactory implements IDocumentFactory {

	public IDocument createDocument() {
		return new Document();
	}
}
