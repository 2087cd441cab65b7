package dbedit.ui.editor.sql;

import dbedit.core.DbEditCore;

import org.eclipse.jface.text.formatter.IFormattingStrategy;
import org.eclipse.jface.text.source.ISourceViewer;

/**
 * 
 * Formats SQL source string.
 */
public class SQLFormattingStrategy implements IFormattingStrategy {
	
	/** The used viewer. */
	private ISourceViewer fViewer;
	/** The document initial indent. */
	private String fInitialIndent;
	
	/**
	 * Creates a new SQL formatting strategy for the given source viewer.
	 * 
	 * @param viewer the viewer of the strategy
	 */
	public SQLFormattingStrategy(final ISourceViewer viewer) {
		super();
		fViewer= viewer;
	}
	
	/*
	 * @see org.eclipse.jface.text.formatter.IFormattingStrategy#formatterStarts(java.lang.String)
	 */
	public void formatterStarts(String initialIndentation) {
		fInitialIndent= initialIndentation;
	}
	
	/*
	 * @see IFormattingStrategy#format(String, boolean, String, int[])
	 */
	public String format(final String content, final boolean isLineStart, final String indentation, final int[] positions) {
		// The whole content is formatted from offset 0 with \n line separators. The positions
		// array is handed on so tracked offsets can follow the formatted text.
		return DbEditCore.getParserFactory().newFormatter().format(content, 0, positions, "\n");
	}
	
	/*
	 * @see IFormattingStrategy#formatterStops()
	 */
	public void formatterStops() {
	}
	
	}
