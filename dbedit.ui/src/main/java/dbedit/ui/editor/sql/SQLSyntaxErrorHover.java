package dbedit.ui.editor.sql;

import dbedit.core.DbEditCore;
import dbedit.parser.ISQLParser;
import dbedit.parser.ast.AstVisitor;
import dbedit.parser.ast.IAst;
import dbedit.parser.ast.IQualifiedName;
import dbedit.parser.ast.IReference;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.internal.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.MarkerAnnotation;

/**
 * Serves both hovers: text hovers over a region of the SQL editor and annotation hovers over a
 * ruler line. getHoverRegion fills fAnnotations and getHoverText reuses them, so the two calls
 * must run in that order.
 */
public class SQLSyntaxErrorHover implements ITextHover, IAnnotationHover {

	
    /** The list of collected annotations */
    private List fAnnotations = new ArrayList(1);
    /**
     * Name under the cursor, found by getHoverRegion. It is reset at the start of every region
     * lookup so a name from an earlier hover never survives.
     */
    private IAst fName;
    
    /**
	 * Computes the hover information for the problems at the given line.
	 * 
	 * @param model the annotation model to use
	 * @param document the document the line belongs to
	 * @param lineNumber the document line number
	 * @return current problem information
	 */
	protected String getHoverText(IAnnotationModel model, IDocument document, int lineNumber) {
			
		// If there are no annotations find them
		if (fAnnotations.size() == 0)
			findAnnotations(-1, model, document, lineNumber);
		// Construct the message
		StringBuffer text= null;
		// Keep track of the positions for which we have added messages.
		Map posMessages = new HashMap();
		for (int i= 0; i < fAnnotations.size(); i++) {
			Annotation annotation = (Annotation)fAnnotations.get(i);
			String msg = null;
			if ( annotation instanceof ISQLAnnotation )
				msg = ((ISQLAnnotation)annotation).getMessage();			
			else if (annotation instanceof MarkerAnnotation) {
					try {
						msg = (String)((MarkerAnnotation) annotation).getMarker().getAttribute("message");
					} catch (CoreException e) {
					}
			}
			if (msg != null) {
				Position position= model.getPosition(annotation);
				// Check if we already have added this message.
				if (!isDuplicateAt(position, msg, posMessages)) {
					if (text == null) {
						text= new StringBuffer(msg);
					} else {
						text.append('\u00FF');
						text.append(msg);
					}
				}
			}
		}
		
		fAnnotations.clear();
		return (text != null ? formatText(text.toString()) : null);
	}
	/**
	 * Computes the hover information for the problems within the given region.
	 * 
	 * @param region the hovered region
	 * @param model the annotation model to use
	 * @param lineNumber the document line number
	 * @return current problem information
	 */
	protected String getHoverText(IRegion region, IAnnotationModel model, int lineNumber) {
			
		// If there are no annotations find them
		if (fAnnotations.size() == 0)
			findAnnotations(region.getOffset(), model, null, lineNumber);
		// Construct the message
		StringBuffer text= null;
		// Keep track of the positions for which we have added messages.
		Map posMessages = new HashMap();
		for (int i= 0; i < fAnnotations.size(); i++) {
			Annotation annotation = (Annotation)fAnnotations.get(i);
			Position position= model.getPosition(annotation);
			// Annotations without a position are kept; only positioned ones must overlap the
			// hovered region.
			if (position == null || position.overlapsWith(region.getOffset(), region.getLength())) {
				String msg = null;
				if ( annotation instanceof ISQLAnnotation )
					msg = ((ISQLAnnotation)annotation).getMessage();				
				else if (annotation instanceof MarkerAnnotation) {
						try {
							msg = (String)((MarkerAnnotation) annotation).getMarker().getAttribute("message");						
						} catch (CoreException e) {
						}
				}
				if (msg != null && !isDuplicateAt(position, msg, posMessages)) {
					if (text == null) {
						text= new StringBuffer(msg);
					} else {
						text.append('\u00FF');
						text.append(msg);
					}
				}
			}
		}
		
		fAnnotations.clear();
		return (text != null ? formatText(text.toString()) : null);
	}

	
	/**
	 * Formats the message of this hover.
	 * 
	 * @param message the message to be formatted
	 * @return the formatted message
	 */
	protected String formatText(String message) {
		StringBuffer sb= new StringBuffer();
		// StringTokenizer skips empty tokens, so adjacent separators yield no blank entries.
		StringTokenizer st= new StringTokenizer(message, String.valueOf('\u00FF'));
		boolean multiple= false;
		String tok = null;
		if (st.hasMoreTokens())
			tok= st.nextToken();
			
		if (st.hasMoreTokens()) {
			sb.append("Multiple markers at this line"); 
			multiple= true;
		}
		do {
			if (multiple)
				tok= new StringBuffer(String.valueOf(sb.length() > 0
						&& sb.charAt(sb.length() - 1) != '\n' ? "\n" : ""))
						.append( "   - ").append(tok).toString(); 
			sb.append(tok);
			if (st.hasMoreTokens())
				tok= st.nextToken();
			else
				return sb.toString().trim();
		} while (true);
	}
	
	/**
	 * Returns <code>true</code> if a message is already added for the 
	 * same position.
	 */
	private boolean isDuplicateAt(Position position, String text, Map annotations) {
		// The map value is a String for the first message at a position and becomes a List once a
		// different message arrives there. A null position is a valid HashMap key, so unpositioned
		// annotations are deduplicated together.
		if (annotations.containsKey(position)) {
			Object object = annotations.get(position);
			if (text.equals(object))
				return true;
			if (object instanceof List) {
				List list = (List)object;
				if (list.contains(text))
					return true;
				list.add(text);
			} else {
				List list = new ArrayList();
				list.add(object);
				list.add(text);
				annotations.put(position, list);
			}
		} else {
			annotations.put(position, text);
		}
		return false;
	}
	
		
	/**
	 * Finds the annotation for the position at which the hover was activated.
	 * This method collects all the <code>Annotation</code> objects in the 
	 * fAnnotations list.
	 * 
	 * @param offset the document offset
	 * @param model the annotation model to use to collect annotations
	 * @param document the document, or <code>null</code> to match by offset only
	 * @param lineNumber the document line number
	 */
	private void findAnnotations(int offset, IAnnotationModel model, 
				IDocument document, int lineNumber)
	{
		fAnnotations.clear();

		// Without a viewer model, fall back to the active text editor's model. If that is missing
		// too, fAnnotations stays empty.
		if (model == null) {
			IWorkbenchPart part = DbEditPlugin.getActivePart();
			if ( part instanceof ITextEditor ) {
				ITextEditor editor = (ITextEditor) part;
				model = editor.getDocumentProvider().getAnnotationModel(editor.getEditorInput());
			}
		}
		if (model == null) {
			return;
		}
		
		Iterator iter = model.getAnnotationIterator();
		while (iter.hasNext()) {
			Annotation annotation = (Annotation) iter.next();
			Position position = model.getPosition(annotation);
			if (position == null) {
				continue;
			}
			try {
				// Without a document only the offset is matched,
				// otherwise annotations on the given line match too
				if ( ( position.overlapsWith(offset, 1) 
						|| (document != null && document.getLineOfOffset(position.offset) == lineNumber) )
					 && !(annotation instanceof SQLMarkerAnnotation && ((SQLMarkerAnnotation)annotation).isOverlayed()) ){
					
					fAnnotations.add(annotation);
				}
			} catch (BadLocationException e) {
			}
		}
	}



	/*
	 * @see IAnnotationHover#getHoverInfo(ISourceViewer, int)
	 */
	public String getHoverInfo(ISourceViewer sourceViewer, int lineNumber) {
		return getHoverText(sourceViewer.getAnnotationModel(), sourceViewer.getDocument(), lineNumber);
	}
	
	/*
	 * @see ITextHover#getHoverInfo(ITextViewer, IRegion)
	 */
	public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion) {
		// Passing no document and line 0 restricts matching to the hovered offset.
		return getHoverText(hoverRegion, 
					(textViewer instanceof ISourceViewer ) ? 
					((ISourceViewer)textViewer).getAnnotationModel() : null, 0);
	}


	/*
	 * @see ITextHover#getHoverRegion(ITextViewer, int)
	 */
	public IRegion getHoverRegion(ITextViewer textViewer, int offset) {
		
		IDocument document = textViewer.getDocument();
	    int start = 0; 
	    int end   = 0;
	    int length = 0;
	    int lineNumber = 0;	    
	    // If the offset is invalid, lineNumber stays 0.
	    try { lineNumber = document.getLineOfOffset(offset); } catch (BadLocationException e) {}
	    // Expire previous name
	    fName = null;
	    // Get all the annotations located at receiver offset/line
		findAnnotations(offset, (textViewer instanceof ISourceViewer ) ? 
								((ISourceViewer)textViewer).getAnnotationModel() : null, 
						textViewer.getDocument(), lineNumber);
		// Collect annotations
		for (int i= 0; i < fAnnotations.size(); i++) {
			Annotation annotation = (Annotation)fAnnotations.get(i);
			if ( annotation instanceof SQLErrorAnnotation ) {
				SQLErrorAnnotation errorAnnotation = (SQLErrorAnnotation)annotation;
				start = errorAnnotation.getStart();
				// getEnd is inclusive: start 10 and end 14 give length 5, covering offsets 10 to
				// 14.
				length= errorAnnotation.getEnd() - start + 1;
				if (start <= offset && start + length > offset) {
					// A zero-length region at the offset keeps the hover active so getHoverInfo
					// reports the problem, using the annotations collected here.
					return new Region(offset, 0);
				}
			} else if (annotation instanceof MarkerAnnotation) {
				MarkerAnnotation markerAnnotation = (MarkerAnnotation)annotation;
				try {
					start = ((Integer)markerAnnotation.getMarker().getAttribute("charStart")).intValue();
					end   = ((Integer)markerAnnotation.getMarker().getAttribute("charEnd")).intValue();
					// charEnd is also compared inclusively here.
					if (start <= offset && end >= offset) {
						return new Region(offset, 0);
					}
				} catch (CoreException e) {
				}
			}
		}

		// Locate a name at current offset among referenced SQL objects at 'statement at offset'
		String text = document.get();
	    start = Utilities.findStatementStart(text, offset);
	    end = Utilities.findStatementEnd(text, offset);

		// Parse current statement from given offset
		ISQLParser parser = DbEditCore.getParserFactory().newParser();
		IAst root = null;
		try {
			// Parsing only the statement around the offset means node offsets are relative to
			// start, which is why start is added below.
			root = parser.parseSingleStatement(text.substring(start, end));			
		} catch(Exception e) {
			// On a parse failure root stays null, the collector returns no names and the method
			// returns null.
			System.err.println("On:" + text.substring(start, end));
			e.printStackTrace();
		}

		NameCollector collector = new NameCollector(this);
		IAst[] names = collector.collect(root);
		// The first collected name containing the offset wins.
		for (int i=0; i<names.length; i++) {
	        int nStart = names[i].getSourceStart() + start;
	        end = names[i].getSourceEnd() + start;
	        if (nStart <= offset && end >= offset) {
	            fName = names[i];
	            // getSourceEnd is treated as inclusive: nStart 20 and end 24 give a region of
	            // length 5.
	            return new Region(nStart, end - nStart + 1);
	        }
		}		
		
		fAnnotations.clear();
	    return null;
	}

	/**
	 * Gathers qualified names and references in visit order. Calling super.visit lets the visitor
	 * descend, so nested names are collected too.
	 */
	private static class NameCollector extends AstVisitor{
		List names;
		final SQLSyntaxErrorHover hover; 
		
		NameCollector(SQLSyntaxErrorHover hover) {
			this.hover = hover;
			names = new ArrayList();
		}

	    public boolean visit(IQualifiedName name) {
	        names.add(name);
	        return super.visit(name);
	    }

	    public boolean visit(IReference reference) {
	        names.add(reference);
	        return super.visit(reference);
	    }
	    
	    public IAst[] collect(IAst ast) {
	        if( ast != null ) {
	            ast.accept(this);
	        }

	        // An empty array is returned for a null tree.
	        return (IAst[])names.toArray(new IAst[names.size()]);
	    }
	  
	}

}
