package dbedit.ui.editor.sql;

import dbedit.ui.DbEditPlugin;

import org.eclipse.core.filebuffers.IDocumentSetupParticipant;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IDocumentPartitioner;

/**
 * Sets the SQL partitioner up on the documents of SQL files, under the partitioning the SQL
 * viewers are configured for.
 */
public class SQLDocumentSetupParticipant implements IDocumentSetupParticipant {

	/*
	 * @see org.eclipse.core.filebuffers.IDocumentSetupParticipant#setup(org.eclipse.jface.text.IDocument)
	 */
	public void setup(IDocument document) {
		IDocumentPartitioner partitioner = DbEditPlugin.getDefault().getTextTools().createDocumentPartitioner();
		// The partitioner is set before it is connected, as in the other SQL viewers.
		((IDocumentExtension3) document).setDocumentPartitioner("___sql_partitioning", partitioner); //$NON-NLS-1$
		partitioner.connect(document);
	}
}
