package dbedit.ui.editor.sql;

import dbedit.ui.DbEditPlugin;

import org.eclipse.core.resources.IMarker;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.texteditor.MarkerAnnotation;

/**
 * Error annotation that reads its message and character/line position from marker attributes,
 * using -1 when a position attribute is missing. It can swap its icon between a grayed error image
 * and the normal one.
 */
public class SQLMarkerAnnotation extends MarkerAnnotation implements ISQLAnnotation {

	protected String type;
	private boolean overlayed;
	
	public SQLMarkerAnnotation(IMarker marker, String type) {
		super(marker);
		this.type = type;
	}
	
	public String getMessage() {
		return getMarker().getAttribute("message", ":-(");	
	}

	public int getStart() {
		return getMarker().getAttribute("charStart", -1);		
	}
	
	public int getEnd() {
		return getMarker().getAttribute("charEnd", -1);		
	}
	
	public int getLine() {
		return getMarker().getAttribute("lineNumber", -1);		
	}
	
	public String getType() {
		return type;
	}
	
	public boolean isOverlayed() {
		return overlayed;
	}
	
	public void setOverlayed(boolean overlayed) {
		this.overlayed = overlayed;
	}
	
	/**
	 * Runs synchronously on the display thread. Here type is the int parameter, not the String
	 * field: 1 selects the grayed image, and any other value selects the normal error image.
	 */
	protected void updateImage(final Display display, final int type) {
		display.syncExec(new Runnable() {
			public void run() {
				Image grayedErrorImage = DbEditPlugin.getDefault().getImageRegistry().get("grayed_error");
				if (grayedErrorImage == null) {
					// Built once from this annotation's current image and cached in the plugin
					// image registry, so every instance reuses that same grayed image.
					grayedErrorImage = new Image(Display.getDefault(), 
						SQLMarkerAnnotation.this.getImage(display), 
						SWT.IMAGE_GRAY);
					DbEditPlugin.getDefault().getImageRegistry().put("grayed_error", grayedErrorImage);
				}
				
				Image newImage = 
					type == 1 ? grayedErrorImage : 
						SQLMarkerAnnotation.this.getImage("IMG_OBJS_ERROR_TSK");
				// The image is set only when it differs from the current one.
				if (SQLMarkerAnnotation.this.getImage(display) != newImage)
					SQLMarkerAnnotation.super.setImage(newImage);
			}
			
		});
	}
}
