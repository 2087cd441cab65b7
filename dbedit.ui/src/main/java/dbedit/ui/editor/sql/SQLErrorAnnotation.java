/*
 * Shows a parser problem as an editor annotation in the ruler. Position, line and message come
 * from the wrapped IProblem. Type code 1 maps to the workbench error marker type, 2 to the task
 * type, and any other code to "undefined". paint draws the given image centred in the ruler bounds
 * and draws nothing when the image is null. The overlayed flag is only stored for callers to read
 * back.
 */
package dbedit.ui.editor.sql;

import dbedit.parser.IProblem;

import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.ImageUtilities;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;

public class SQLErrorAnnotation extends Annotation implements ISQLAnnotation {
	
	/** Problem multiplexed on annotation **/
	private IProblem problem;
	
	/** Image with which to paint canvas **/
	private Image image;
	
	/** True if annotation is overlayed **/
	private boolean overlayed;
	
	public SQLErrorAnnotation(IProblem problem, Image image) {
		this.problem = problem;
		this.image = image;
	}
	
	public void paint(GC gc, Canvas canvas, Rectangle bounds) {
		if (image == null)
			return;
		
		ImageUtilities.drawImage(image, gc, canvas, bounds, SWT.CENTER);
	}
	
	public int getStart() {
		return problem.getStart();
	}
	
	public int getEnd() {
		return problem.getEnd();
	}
	
	public int getLine() {
		return problem.getLine();
	}
	
	public String getType() {
		switch (problem.getType()) {
		// Codes follow IProblem's types, and only these two have standard workbench annotation
		// types.
		case 1: // error
			return "org.eclipse.ui.workbench.texteditor.error";
		case 2: // task
			return "org.eclipse.ui.workbench.texteditor.task";
		default:
			return "undefined";
		}
	}
	
	public boolean isOverlayed() {
		return overlayed;
	}
	
	public void setOverlayed(boolean value) {
		this.overlayed = value;
	}
	
	public String getMessage() {
		return problem.toString();
	}
}
