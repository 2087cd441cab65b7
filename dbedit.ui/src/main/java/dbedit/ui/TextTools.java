package dbedit.ui;

import dbedit.ui.editor.sql.AbstractSQLScanner;
import dbedit.ui.editor.sql.SQLCommentScanner;
import dbedit.ui.editor.sql.SQLKeywordScanner;
import dbedit.ui.editor.sql.SQLPartitionScanner;
import dbedit.ui.editor.sql.SQLStringScanner;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.DefaultPartitioner;
import org.eclipse.jface.text.rules.ITokenScanner;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/** 
 * Manages the SQL text scanners and related services for the UI plugin.
 */
public class TextTools implements IPropertyChangeListener {

	private IPreferenceStore fStore;
	private AbstractSQLScanner fKeywordScanner;
	private AbstractSQLScanner fCommentScanner;
	private AbstractSQLScanner fStringScanner;
	
	//SQL partition token types.
	public static final String SQL_SINGLE_COMMENT_CONTENT_TYPE= "__sql_single_comment"; //$NON-NLS-1$
	/**
	 * Partition type names. Code that sets up presentation or scanning per partition must use
	 * these same strings.
	 */
	public static final String SQL_MULTI_COMMENT_CONTENT_TYPE= "__sql_multi_comment"; //$NON-NLS-1$
	public static final String SQL_STRING_CONTENT_TYPE= "__sql_string"; //$NON-NLS-1$
	
	/**
	 * Creates a new SQL text tools collection.
	 * 
	 * @param store the preference store to initialize the text tools from
	 */
	public TextTools(IPreferenceStore store) {
		Assert.isNotNull(store);
		fStore= store;
		// The store now holds a reference to this object until dispose() removes it.
		fStore.addPropertyChangeListener(this);;
	}

	/**
	 * Returns the SQL keyword scanner. 
	 * 
	 * @return a SQL keyword scanner
	 */
	public AbstractSQLScanner getKeywordScanner() {
		// Scanners are created on first request and then reused for the life of this object.
		if (fKeywordScanner == null)
			fKeywordScanner= new SQLKeywordScanner(fStore);
		
		return fKeywordScanner;
	}
	
	/**
	 * Returns the SQL comment scanner. 
	 * 
	 * @return a SQL comment scanner
	 */
	public ITokenScanner getCommentScanner() {
		if (fCommentScanner == null)
			fCommentScanner= new SQLCommentScanner(fStore);
		
		return fCommentScanner;
	}
	
	/**
	 * Returns the SQL string scanner. 
	 * 
	 * @return a SQL string scanner
	 */
	public ITokenScanner getStringScanner() {
		if (fStringScanner == null)
			fStringScanner= new SQLStringScanner(fStore);
		
		return fStringScanner;
	}
		
	/* (non-Javadoc)
	 * @see org.eclipse.jface.util.IPropertyChangeListener#propertyChange(org.eclipse.jface.util.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent event) {
		// Only scanners already created are told of the change. Those created later read the
		// current store values when they are built.
		if (fKeywordScanner !=  null)
			fKeywordScanner.adaptToPropertyChange(event);
		if (fStringScanner !=  null)
			fStringScanner.adaptToPropertyChange(event);
		if (fCommentScanner !=  null)
			fCommentScanner.adaptToPropertyChange(event);
	}
	
	/**
	 * Disposes all text tools.
	 */
	public void dispose() {
		// Must be called when the tools are no longer needed, so the store stops sending events to
		// this object.
		fStore.removePropertyChangeListener(this);
	}

	/**
	 * Returns a configured instance of an SQL partitioner.
	 * Use {@link org.eclipse.jface.text.IDocument#setDocumentPartitioner(String, IDocumentPartitioner)}
	 * in order to set the returned partitioner on an {@link org.eclipse.jface.text.IDocument}.
	 * 
	 * @return a newly created SQL partitioner which should be connected to a document
	 */
	public IDocumentPartitioner createDocumentPartitioner() {
		// Builds a new partitioner on each call, since a partitioner is connected to one document.
		// Text matching none of these types falls into the document's default content type.
		return new DefaultPartitioner(
			new SQLPartitionScanner(),
			new String[] {
				SQL_SINGLE_COMMENT_CONTENT_TYPE,
				SQL_MULTI_COMMENT_CONTENT_TYPE,
				SQL_STRING_CONTENT_TYPE
			} );
	}
}
