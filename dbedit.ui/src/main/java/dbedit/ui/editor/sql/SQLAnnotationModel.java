/*
 * Annotation model for an SQL resource that, besides the resource markers, receives problems from
 * the SQL parser. A run is start(), any number of acceptProblem() calls, then finish(). finish()
 * removes the error annotations of the last run, adds one SQLErrorAnnotation per collected problem
 * and fires a single model change. While inactive, nothing is collected and both lists are null.
 * The two SQL marker types become SQLMarkerAnnotations of error or task type.
 */
package dbedit.ui.editor.sql;

import dbedit.parser.IProblem;
import dbedit.parser.IProblemRequestor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.eclipse.ui.texteditor.ResourceMarkerAnnotationModel;

/**
 * Annotation Model für SQL-Editor und Properties-Page.
 */
public class SQLAnnotationModel extends ResourceMarkerAnnotationModel implements IProblemRequestor {

	/**
	 * Gesammelte Probleme des aktuellen Laufs
	 */
	protected List problems;
	
	/**
	 * Alle erzeugten Fehler-Annotations
	 */
	protected List annotations = new ArrayList();
	
	/**
	 * Aktiv oder nicht 
	 */
    protected boolean active;
    
    /**
     * Marker für SQL-Parsen
     */
    public static final String MARKER_SQL_PROBLEM = "dbedit.ui.sqlproblem"; //$NON-NLS-1$
    
    /**
     * Marker für SQL: TODO-Kommentar 
     */
    public static final String MARKER_SQL_TASK = "dbedit.ui.task"; //$NON-NLS-1$

	public SQLAnnotationModel(IResource resource, boolean active) {
		super(resource);
		// Because active starts false, passing true creates both lists, while passing false leaves
		// problems null and keeps the initial annotations list.
		setActive(active);
	}
	
	public void start() {
		// A new list per run drops problems that were never turned into annotations.
		if (active)
			problems = new ArrayList();
	}
	
	public void finish() {
		if (!active)
			return;
	
		addAnnotations();
	}

	public void acceptProblem(IProblem problem) {
		if (active)
			problems.add(problem);
	}   
    
	protected void addAnnotations() {
		boolean changed = false;
		
		// Alle Marker löschen
		if (annotations != null && annotations.size() > 0) {
			// Old annotations are removed in one call without an event of their own; the single
			// fireModelChanged at the end reports both the removal and the additions.
			changed = true;
			
			Iterator it = getAnnotationIterator();
			while (it.hasNext()) {
				Annotation annotation = (Annotation)it.next();
				if (!(annotation instanceof ISQLAnnotation))
					continue;
			}
			removeAnnotations(annotations, false, true);
			annotations.clear();				
		}
		
		// Neue Marker erzeugen
		if (problems != null && problems.size() > 0) {			
			// Iterates a copy, so the loop does not walk the live problems list.
			Iterator it = new ArrayList(problems).iterator();
			while (it.hasNext()) {				
				IProblem problem = (IProblem)it.next();
				
				Annotation annotation = new SQLErrorAnnotation(problem, null);
				// The problem end is inclusive, so start 10 and end 14 give length 5. If that runs
				// past the document, for example one of length 14, a character is cut so the range
				// ends at 14.
				int length = problem.getEnd() - problem.getStart() + 1;
					
				Position position = new Position(problem.getStart(), length);
				
				if (position.offset + position.length > fDocument.getLength())
					position.length--;
				
				try {
					addAnnotation(annotation, position, false);
				}
				catch (BadLocationException e) {
					e.printStackTrace();
				}
				// The annotation is recorded even when addAnnotation threw.
				annotations.add(annotation);
				changed = true;									
			}             
			problems.clear();
		}
			
		if (changed)
			fireModelChanged();
	} 
	
	/**
	 * Gleicht die SQL-Marker mit den aktuellen Fehler-Annotations ab
	 * und passt Überlagerung und Bild an.
	 */
	private void checkForDanglingMarkers(List current) {
		Display display = Display.getDefault();		
		Iterator it = getAnnotationIterator();
		
		// Each SQL marker is matched against current error annotations with the same message. The
		// same start, with an error end one below the marker end, marks it overlayed. An error of
		// error type on the same line switches it to image 0. An error marker with no match gets
		// image 1 and type "undefined".
		outer:
		while (it.hasNext()) {
			Annotation annotation = (Annotation)it.next();
						
			if (!(annotation instanceof SQLMarkerAnnotation))
				continue;
			
			SQLMarkerAnnotation sqlAnnotation = (SQLMarkerAnnotation)annotation;
						
			int line = sqlAnnotation.getLine();
			int start = sqlAnnotation.getStart();
			int end = sqlAnnotation.getEnd();
			String msg = sqlAnnotation.getMessage();
			
			if (current != null) {
				Iterator it2 = new ArrayList(current).iterator();
				while (it2.hasNext()) {
					SQLErrorAnnotation ann2 = (SQLErrorAnnotation)it2.next();
								
					if (!ann2.getMessage().equals(msg))
						continue;
					
					if (ann2.getStart() == start && ann2.getEnd() + 1 == end) {
						sqlAnnotation.setOverlayed(true);
						continue outer;    // ok, bleib so
					}
					// Sonst neu setzen
					if ("org.eclipse.ui.workbench.texteditor.error".equals(ann2.getType()) && ann2.getLine() == line) {
						sqlAnnotation.updateImage(display, 0);
						continue outer;				
					}
				}
			}
			
			if ("org.eclipse.ui.workbench.texteditor.error".equals(sqlAnnotation.getType())) {
				sqlAnnotation.updateImage(display, 1);
				sqlAnnotation.type = "undefined";				
			}
		}			
	}
	
	protected MarkerAnnotation createMarkerAnnotation(IMarker marker) {
		// If the marker type cannot be read, it stays null and the superclass creates the
		// annotation.
		String type = null; 
		try {
			type = marker.getType();
		} catch (CoreException e) {
		}
	 	if (MARKER_SQL_PROBLEM.equals(type))
	 		return new SQLMarkerAnnotation(marker, "org.eclipse.ui.workbench.texteditor.error");
	 	if (MARKER_SQL_TASK.equals(type))
	 		return new SQLMarkerAnnotation(marker, "org.eclipse.ui.workbench.texteditor.task");
	 		
	 	return super.createMarkerAnnotation(marker);
	 }		
	 
	/**
	 * Return's current active state
	 * 
	 * @return boolean
	 */
	public boolean isActive() {
		return active;
	}
	
	/**
	 * Sets the model's active state.
	 * 
	 * @param active
	 */
	protected void setActive(boolean active) {
		// Only a real change of state creates or drops the lists.
		if (this.active != active) {
			this.active = active;
			if (!active) 
				stopCollecting();
			else
				startCollectecting();
		}
	}	
	
	/**
	 * Starte Sammlung von Sql-Errors
	 */
	private void startCollectecting() {
		problems = new ArrayList();
		annotations = new ArrayList();
	}

	/**
	 * Stoppt Sammlung von Sql-Errors
	 */
	private void stopCollecting() {
		if (annotations != null) {			
			// Unlike the cleanup in addAnnotations, removal here fires a model change right away.
			removeAnnotations(annotations, true, true);
			annotations.clear();
		}
        
		problems = null;
		annotations = null;
	}
}
