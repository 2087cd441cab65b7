/*
 * Lets the user step through numbered placeholder positions inside a range of text in a text
 * viewer. The constructor turns relative offsets into absolute Positions ordered by number.
 * start() registers this object as position updater and as paint, modify, verify-key and shell
 * listener, then selects the first position. Tab and Shift+Tab move between positions and Enter
 * ends; edits grow the current position, and painting underlines it. finish() unregisters the
 * listeners and disposes the line color.
 */
package dbedit.ui.editor.sql;

import dbedit.ui.DbEditPlugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IPositionUpdater;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;

public class PositionManager implements VerifyKeyListener, IPositionUpdater, PaintListener, ModifyListener, ShellListener {

	private ITextViewer viewer;
	private Position[] positions;
	private int currentIndex;
	private Position currentPosition;
	private Position textPosition;
	
	private boolean remove;	
	private Color lineColor;
	
	/**
	 * Empfängt einzelne Tastendrücke
	 *
	 * Tab        => nächste Position
	 * Shift+Tab  => vorherige Position
	 * Enter      => Ende
	 */
	public PositionManager(ITextViewer viewer, int start, int end, int[] indizes, int[] positions) {
		this.viewer = viewer;
		if (start < 0)
			start = 0;
		// textPosition spans the whole text from start to end. modifyText uses it to detect the
		// caret leaving, and update() grows it with edits.
		textPosition = new Position(start, end - start);        
		this.positions = new Position[positions.length];
		
		// positions[i] is the 1-based number of placeholder i and indizes[i] its offset from
		// start, so slots are filled by number: with start 100, indizes {3, 10} and positions {2,
		// 1}, slot 0 gets offset 110 and slot 1 offset 103. A number that is zero, negative, above
		// the count or repeated throws IllegalArgumentException.
		for (int i = 0; i < positions.length; i++) {            
			int index = positions[i];   // #position (#1, #2, ...) 
			if (index <= 0 || index > positions.length || this.positions[index - 1] != null)
				throw new IllegalArgumentException("Invalid position: " + index);
			
			this.positions[index - 1] = new Position(start + indizes[i], 0);
		}
		
		// Without placeholders the caret goes to a zero-length position at end, which
		// updatePosition keeps as its fallback.
		if (positions.length == 0) 
			currentPosition = new Position(end, 0);        
		
		IPreferenceStore store = DbEditPlugin.getDefault().getPreferenceStore(); 
		lineColor = new Color(viewer.getTextWidget().getDisplay(), StringConverter.asRGB(store.getString("linkedPositionColor")));
	}

	public void start() {
		IDocument document = viewer.getDocument();
		document.addPositionUpdater(this);
		
		StyledText widget = viewer.getTextWidget();
		widget.addPaintListener(this);
		widget.addModifyListener(this);
		widget.addVerifyKeyListener(this);
		widget.getShell().addShellListener(this);
        
		currentIndex = 0;
		
		updatePosition();        
	}
    
	public void finish() {
		finish(true);
	}
    
	/**
	 * withUpdate reselects the current position; otherwise only the underline is erased through
	 * updateUI(true).
	 */
	protected void finish(boolean withUpdate) {
		System.out.println("finish:" + this);	//$NON-NLS-1$
		lineColor.dispose();
        
		IDocument document = viewer.getDocument();
		if (document != null)
			document.removePositionUpdater(this);
		
		StyledText widget = viewer.getTextWidget();
		// A viewer whose widget is disposed answers null for it.
		if (widget == null || widget.isDisposed())
			return;
		
		widget.removePaintListener(this);
		widget.removeModifyListener(this);
		widget.removeVerifyKeyListener(this);
		widget.getShell().removeShellListener(this);
        
		remove = true;  // => redraw - Farbe für Text, Hintergrund entfernen
		
		if (withUpdate)
			updatePosition();
		else
			updateUI(true);
	}    
	
	protected void next() {
		updateUI(true);
        
		// Reaching the last index ends the session: with three positions, Tab from index 0 gives
		// 1, and the next Tab gives 2, which is not below 3 - 1, so finish() runs and the last
		// position is selected.
		if (++currentIndex >= positions.length - 1)
			finish();
        
		updatePosition();        
	}    
	
	protected void previous() {
		updateUI(true);
        
		if (currentIndex > 0)
			currentIndex--;
        
		updatePosition();        
	}    

	protected void updatePosition() {
		// An index outside the array falls back to the last position; with no positions, the end
		// position set in the constructor is kept.
		currentPosition = currentIndex >= 0 && currentIndex < positions.length ? positions[currentIndex]:
			positions.length > 0 ? positions[positions.length - 1] : currentPosition;

		StyledText widget = viewer.getTextWidget();
		widget.setCaretOffset(currentPosition.offset);
        
		updateUI(false);
        
		viewer.setSelectedRange(currentPosition.offset, currentPosition.length);
		viewer.revealRange(currentPosition.offset, currentPosition.length);
	}
    
	/**
	 * Anpassen der Position, tritt auf, wenn die Position editiert wird
	 * @see org.eclipse.jface.text.IPositionUpdater#update(org.eclipse.jface.text.DocumentEvent)
	 */
	public void update(DocumentEvent event) {
		// Net length change of the edit: typing "abc" over one selected character gives 3 - 1 = 2.
		int change = (event.getText() == null ? 0: event.getText().length()) - event.getLength();         
        
		// Every document edit is counted against the current position; if it would move that
		// position's end below offset 0, the session ends instead.
		if (currentPosition.offset + currentPosition.length + change < 0) {
			finish();
			return;
		}
		
		// aktuelle und Sequenzposition anpassen
		currentPosition.length += change;          
		textPosition.length += change;          
        
		// andere Sequenzpositionen im aktuellen Text anpassen
		for (int i = 0; i < positions.length; i++)
			if (positions[i].offset > currentPosition.offset)
				positions[i].offset += change;
	}        
    
	public void verifyKey(VerifyEvent event) {
		if (!event.doit)
			return;
        
		switch (event.character) {
			case SWT.CR:
				// Plain Enter ends without reselecting and is consumed; Ctrl+Enter passes through
				// to the widget.
				if ((event.stateMask & SWT.CTRL) == 0) {   // Teste Ctrl
					finish(false);
					event.doit = false;
				}
				break;
			case SWT.TAB:
				viewer.setSelectedRange(0, 0);                
                
				if ((event.stateMask & SWT.SHIFT) > 0)  // Teste Shift
					previous();
				else
					next();
				// Consuming the key and clearing its character keeps a tab from being inserted.
				event.doit = false;
				event.character = 0;
				break;                
		}
	}    
    
	protected void updateUI(boolean removeLine) {
		// The flag tells paintControl to draw in white, erasing the underline, and is cleared
		// again after the redraw request.
		remove = removeLine;
		viewer.getTextWidget().redraw();
		remove = false;
	}
				
	public void paintControl(PaintEvent e) {
		StyledText widget = viewer.getTextWidget();
		
		if (widget.isDisposed())
			return;
		
		// Textlänge zum bestimmen, wenn außerhalb des Textes
		int charCount = widget.getCharCount();          
		// An end equal to charCount also counts as outside, so a position touching the end of the
		// text ends the session.
		if (currentPosition.offset < 0 || currentPosition.offset + currentPosition.length >= charCount || 
			currentPosition.offset >= charCount) {
			finish(false); 
			return;
		}            
		// Bestimme Start- und Endstelle                  
		Point p1 = widget.getLocationAtOffset(currentPosition.offset);
		Point p2 = widget.getLocationAtOffset(currentPosition.offset + currentPosition.length);
		int height = viewer.getTextWidget().getLineHeight();
		
		// White is created for each erasing paint and disposed at the end of this method, while
		// lineColor stays owned by the manager.
		Color color = remove ? new Color(e.display, 255, 255, 255): lineColor;
		
		e.gc.setForeground(color);        
		e.gc.setBackground(color);
		
		// Anzahl Zeilen ermitteln
		int line = widget.getLineAtOffset(currentPosition.offset); 
		// The number of lines follows from the pixel rows: p1.y 0, p2.y 30 and a line height of 15
		// give 3.
		int n = (p2.y - p1.y) / height + 1;   
		
		for (int i = 1; i <= n; i++, line++) {
			int end = 0;
			try {
				// Taking one off a non-empty line length gives the offset of its last character,
				// whose x ends the underline on middle lines; after a BadLocationException, end
				// stays 0.
				int lineCharCount = viewer.getDocument().getLineLength(line);
				if (lineCharCount > 0)
					lineCharCount--;
				
				end = widget.getLocationAtOffset(widget.getOffsetAtLine(line) + lineCharCount).x;
			} 
			catch (BadLocationException e1) {
				e1.printStackTrace();
			}
			
			int x1 = i == 1 ? p1.x: 0;                    
			int x2 = i == n ? p2.x : end;        
			int y = p1.y + i * height - 1;            

			e.gc.drawLine(x1, y, x2, y);                                            
		}
		
		if (remove)
			color.dispose();
	}

	public void modifyText(ModifyEvent e) {
		int curr = viewer.getTextWidget().getCaretOffset();
		int length = textPosition.offset + textPosition.length;
        
		// Modifications with the caret still inside the text range keep the session; anywhere
		// else, they end it without reselecting.
		if (curr >= textPosition.offset && curr <= length)
			return;
	
		finish(false);
	}

	public void shellActivated(ShellEvent e) {
	}

	public void shellClosed(ShellEvent e) {
		// auch um Abbrechen zu fangen
		finish(false);
	}

	public void shellDeactivated(ShellEvent e) {
		finish();
	}

	public void shellDeiconified(ShellEvent e) {
	}

	public void shellIconified(ShellEvent e) {
	}
}
