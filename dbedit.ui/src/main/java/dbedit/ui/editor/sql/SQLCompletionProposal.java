/*
 * Wraps one SQL content-assist candidate and decides how it is highlighted, validated and
 * inserted. The content assistant first calls validate or isValidFor as the user types, and each
 * accepted keystroke grows fReplacementLength by the event's net change. When the proposal is
 * chosen, the viewer-level apply trims or keeps the replaced range based on the modifier keys, may
 * swap in the quoted text, and then writes it through the document-level apply. selected and
 * unselected add and remove a yellow highlight over the text the completion would replace, and
 * fRememberedStyleRange is the state they share. The static word helpers treat SQL punctuation and
 * whitespace as word delimiters.
 */
package dbedit.ui.editor.sql;

import dbedit.ui.DbEditPlugin;
import dbedit.ui.internal.Utilities;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITextViewerExtension2;
import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension2;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public class SQLCompletionProposal implements ICompletionProposal, ICompletionProposalExtension, ICompletionProposalExtension2 {
	/**
	 * Highlight currently applied to the widget, kept so repairPresentation can redraw that region
	 * again; null when nothing is highlighted.
	 */
	private StyleRange fRememberedStyleRange;
	/**
	 * True only while the viewer-level apply runs with MOD1 held, meaning the whole original
	 * replacement length is replaced instead of just the part before the caret.
	 */
	protected boolean fToggleEating;
	/**
	 * Space and carriage return complete the proposal when typed while it is selected.
	 */
	private char[] fTriggers;
	private Image fImage;
	private String fAdditionalProposalInfo;
	private IContextInformation fContextInformation;
	private String fDisplayString;
	private int fCursorPosition;
	private int fReplacementLength;
	private int fReplacementOffset;
	private String fReplacementString;
	/**
	 * Alternative replacement used when the quote modifier key is held; null disables that
	 * behaviour.
	 */
	private String fQuotedReplacementString;

	public SQLCompletionProposal( String replacementString, int replacementOffset, int replacementLength,
			int cursorPosition, Image image, String displayString, IContextInformation contextInformation,
			String additionalProposalInfo) {
		// No quoted alternative, so holding the quote modifier inserts the plain replacement
		// string.
		this(replacementString, null, replacementOffset, replacementLength,
			cursorPosition, image, displayString, contextInformation, additionalProposalInfo);
	}

	public SQLCompletionProposal(String replacementString, String quotedReplacementString, int replacementOffset, int replacementLength,
		int cursorPosition, Image image, String displayString, IContextInformation contextInformation,
		String additionalProposalInfo) {
		Assert.isNotNull(replacementString);
		// Offsets and the cursor position are relative to the document and must not be negative,
		// or the assertions fail.
		Assert.isTrue(replacementOffset >= 0);
		Assert.isTrue(replacementLength >= 0);
		Assert.isTrue(cursorPosition >= 0);
		fReplacementString=replacementString;
		fQuotedReplacementString=quotedReplacementString;
		fReplacementOffset=replacementOffset;
		fReplacementLength=replacementLength;
		fCursorPosition=cursorPosition;
		fImage=image;
		fDisplayString=displayString;
		fContextInformation=contextInformation;
		fAdditionalProposalInfo=additionalProposalInfo;
		// Allocated per instance and returned directly by getTriggerCharacters.
		fTriggers = new char[] {' ', '\r'};
	}
	/*
	 * @see ICompletionProposal#apply(IDocument)
	 */
	public void apply(IDocument document) {
		try {
			document.replace(fReplacementOffset, fReplacementLength, fReplacementString);
		} catch (BadLocationException x) {
			// ignore
		}
	}
	/*
	 * @see ICompletionProposalExtension#apply(IDocument, char)
	 */
	public void apply(IDocument document, char trigger, int offset) {
		try {
			document.replace(fReplacementOffset, fReplacementLength, fReplacementString);
		} catch (BadLocationException x) {
			// ignore
		}
	}
	/*
	 * @see ICompletionProposalExtension2#apply(ITextViewer, char, stateMask, int)
	 */
	public void apply(ITextViewer viewer, char trigger, int stateMask, int offset) {
		IDocument document= viewer.getDocument();
		
		// Without MOD1, the replaced range ends at the caret, so text after the caret survives;
		// for example, offset 10 and caret 13 give length 3.
		fToggleEating= (stateMask & SWT.MOD1) != 0;
		if (!fToggleEating && offset >= fReplacementOffset)
			fReplacementLength= offset - fReplacementOffset;
		
		// The preference holds an SWT modifier bitmask, and it is compared against the keys held
		// when the proposal was accepted.
		int modifier = DbEditPlugin.getDefault().getPreferenceStore().getInt("quoteModifier");
		if ( (stateMask & modifier) != 0 && fQuotedReplacementString != null ){
			// The cursor shifts by the length difference, so it stays at the same place inside the
			// text; replacing "name" with a quoted copy two characters longer moves cursor
			// position 4 to 6.
			int diff = fQuotedReplacementString.length() - fReplacementString.length();
			fReplacementString = fQuotedReplacementString;
			fCursorPosition += diff;
		}
		
		// The document-level apply performs the actual replace, using the length and string
		// adjusted above.
		apply(document, trigger, offset);
		fToggleEating= false;
	}
	/*
	 * @see ICompletionProposalExtension2#getSelection(IDocument)
	 */
	public Point getSelection(IDocument document) {
		// The caret lands at fCursorPosition characters into the inserted text, with nothing
		// selected.
		return new Point(fReplacementOffset + fCursorPosition, 0);
	}
	/*
	 * @see ICompletionProposal#getAdditionalProposalInfo()
	 */
	public String getAdditionalProposalInfo() {
		return fAdditionalProposalInfo;
	}
	/*
	 * @see ICompletionProposal#getDisplayString()
	 */
	public String getDisplayString() {
		// Falls back to the replacement text when no display string was given.
		return fDisplayString != null ? fDisplayString : fReplacementString;
	}
	/*
	 * @see ICompletionProposal#getImage()
	 */
	public Image getImage() {
		return fImage;
	}
	/*
	 * @see ICompletionProposal#getContextInformation()
	 */
	public IContextInformation getContextInformation() {
		return fContextInformation;
	}
	/*
	 * @see ICompletionProposalExtension2#selected(ITextViewer,boolean)
	 */
	public void selected(ITextViewer viewer, boolean smartToggle) {
		// smartToggle true shows what would be replaced; false removes any highlight and forgets
		// it.
		if (smartToggle)
			updateStyle(viewer);
		else {
			repairPresentation(viewer);
			fRememberedStyleRange= null;
		}
	}
	/**
	 * Updates the style to show which part the completion eats.
	 * 
	 * @param viewer the viewer session is going on in
	 */
	private void updateStyle(ITextViewer viewer) {
		StyledText text = viewer.getTextWidget();
		if (text == null || text.isDisposed())
			return;
		// The widget caret is converted to document coordinates, either through the
		// projection-aware extension or by adding the visible region's start.
		int widgetCaret= text.getCaretOffset();
		int modelCaret= 0;
		if (viewer instanceof ITextViewerExtension5) {
			ITextViewerExtension5 extension= (ITextViewerExtension5) viewer;
			modelCaret= extension.widgetOffset2ModelOffset(widgetCaret);
		} else {
			IRegion visibleRegion= viewer.getVisibleRegion();
			modelCaret= widgetCaret + visibleRegion.getOffset();
		}
		
		int len = fReplacementLength;
		
		// When the caret is at or past the end of the replaced range, nothing would be eaten, so
		// only the old highlight is cleared.
		if (modelCaret >= fReplacementOffset + len) {				
			repairPresentation(viewer);
			System.err.println("\u00f6rlie red\u00fcrn");
			return;
		}
System.out.println("caret:" + widgetCaret + "  length:" + len + " replacement:" + fReplacementString + " displaystring:" + fDisplayString + " replacementOffset:" + fReplacementOffset);
		int offset= widgetCaret;
		// The highlight runs from the caret to the end of the replaced range; offset 10, length 6
		// and caret 13 give a 3-character highlight.
		int length= fReplacementOffset + len - modelCaret;
		
		Color background= viewer.getTextWidget().getDisplay().getSystemColor(SWT.COLOR_YELLOW);
		// The previous highlight is invalidated before the new one is stored, so the old range is
		// redrawn plain.
		repairPresentation(viewer);
		fRememberedStyleRange= new StyleRange(offset, length, null, background);
		try {
			text.setStyleRange(fRememberedStyleRange);
		} catch (IllegalArgumentException x) {
			// catching exception as offset and length stem from slightly
			// different models of the viewer/widget and thus may be invalid
			fRememberedStyleRange= null;
		}
	}
	/**
	 * Removes the styled text range shown to the user.
	 * 
	 * @param viewer the viewer session is going on in
	 */
	private void repairPresentation(ITextViewer viewer) {
		if (fRememberedStyleRange != null) {
			if (viewer instanceof ITextViewerExtension2) {
				// attempts to reduce the redraw area
				ITextViewerExtension2 viewer2= (ITextViewerExtension2) viewer;
				// Converts the remembered widget start back to a document offset.
				int x= fRememberedStyleRange.start + viewer.getVisibleRegion().getOffset();
				int l= fRememberedStyleRange.length;
				String text = viewer.getTextWidget().getText();
				// Widens the redraw back to the start of the word; with x 20 and a delimiter at
				// 15, it invalidates from 16 for length plus 4, and with no delimiter (-1) it
				// starts at 0.
				int x2 = getWordOffset(text, x);
				
				viewer2.invalidateTextPresentation(x2+1, l + (x-x2-1));
			} else
				viewer.invalidateTextPresentation();
		}
	}
	/*
	 * @see ICompletionProposalExtension2#unselected(ITextViewer)
	 */
	public void unselected(ITextViewer viewer) {
		repairPresentation(viewer);
		fRememberedStyleRange=null;
	}
	protected boolean startsWith(IDocument document, int offset, String word) {
		int wordLength;
		if (word == null)
			wordLength= 0;
		else
			wordLength= word.length();
		// A caret beyond the end of the word can't be a prefix match.
		if (offset > fReplacementOffset + wordLength)
			return false;
		try {
			int length=offset-fReplacementOffset;
			String start=document.get(fReplacementOffset, length);
			// Compares the document text typed since the replacement offset against the
			// same-length start of word, ignoring case.
			return word.substring(0,length).equalsIgnoreCase(start);
		} catch (BadLocationException e) {
		}
		return false;
	}
	/*
	 * @see ICompletionProposalExtension2#validate(IDocument, int, DocumentEvent)
	 */
	public boolean validate(IDocument document, int offset, DocumentEvent event) {
		
		// A caret before the replacement start means the user moved out of the proposal's range.
		if (offset < fReplacementOffset)
			return false;
	
		int length=offset-fReplacementOffset;
		String text = "";
		
		try {
			// On a bad location the text stays empty, and an empty prefix always matches below.
			text = document.get(fReplacementOffset, length);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		
		int schemaIndex = text.indexOf('.');
		
		if ( schemaIndex != -1 ){
			// Only the part after the first '.' is compared, so "myschema.ord" is matched with
			// "ord".
			text = text.substring(schemaIndex + 1);
		}
		
		String[] displaystringNames = Utilities.splitToNames(fDisplayString, true);
		// Accepts a plain case-insensitive prefix of the display string, the same with quotes
		// ignored, or a quote-ignoring prefix of the second element Utilities.splitToNames
		// returns.
		boolean validated = startsWithIgnoreCase(fDisplayString, text) ||
			startsWithIgnoreCase(fDisplayString, text, '"') ||
			(displaystringNames.length > 1 && startsWithIgnoreCase(displaystringNames[1] , text, '"'));
		
		if ( validated && event != null ){
			// A null event text is treated as a deletion with no inserted text.
			int eventTextLength = event.fText == null ? 0 : event.fText.length();
			int eventChange = eventTextLength - event.fLength;
			// Tracks the typed text, so the replacement covers it; typing one character (text
			// length 1, replaced length 0) adds 1, and a backspace adds -1.
			fReplacementLength += eventChange;
		}
		
		return validated;
	}
	/*
	 * @see ICompletionProposal#isValidFor(IDocument, int)
	 */
	public boolean isValidFor(IDocument document, int offset) {
		// A null event leaves fReplacementLength unchanged.
		return validate(document, offset, null);
	}
	/*
	 * @see ICompletionProposal#getContextInformationPosition()
	 */
	public int getContextInformationPosition() {
		return 0;
	}
	/*
	 * @see ICompletionProposalExtension#getTrigger()
	 */
	public char[] getTriggerCharacters() {
		return fTriggers;
	}


	  /**
	   * Quote characters in either string are stepped over by undoing the other index's increment,
	   * so only non-quote characters are compared; true once every prefix character is consumed,
	   * and so true for an empty prefix.
	   */
	  static boolean startsWithIgnoreCase(String string, String prefix, char quote) {
	  	int j = 0;
	  	int n = prefix.length();
	  	int m = string.length();
	  	for (int i=0; i<m && j<n; i++, j++) {
	  		char c1 = Character.toLowerCase(string.charAt(i));
	  		// Lower-casing happens before the quote test, so a quote argument should be a
	  		// character that lower-casing leaves unchanged.
	  		if ( c1 == quote ){					// quotes are skipped, so a prefix like
	  			j--;							// "Na is a match of NAms
	  			continue;
	  		}
	  		char c2 = Character.toLowerCase(prefix.charAt(j));
	  		if ( c2 == quote ){
	  			i--;
	  			continue;
	  		}
	   		if ( c1 != c2) break;
		}
		// Reaching the end of the prefix is the only success condition; running out of string
		// first leaves j below n.
		if (j == n)
			return true;
		else
			return false;
	}


	/**
	 * 
	 * Returns false if prefix is longer than string
	 */
	  static boolean startsWithIgnoreCase(String string, String prefix) {
	  	int i = 0;
	  	int n = prefix.length();
	  	int m = string.length();
	
		// An empty prefix returns true at once.
		while (i<n && i<m) {			
   			if (Character.toLowerCase(string.charAt(i)) != Character.toLowerCase(prefix.charAt(i)) )
   				break;
   			i++;
		}
		if (i==n)
			return true;
		else
			return false;
	}
	/**
	 * Returns the offset of the delimiter before the word, or -1 if there is none
	 * @return int  
	 * @param text String
	 * @param offset int
	 */
	static int getWordOffset(String text, int offset) {
		// The character at offset itself is checked first, so a delimiter exactly at offset
		// returns offset.
		for (int i=offset; i>=0; i--){
			char c = text.charAt(i);
			if (isWhiteSpace(c))
				return i;
		}  
	 	return -1;
	}
	
	static boolean isWhiteSpace(char c) {
		// SQL punctuation counts as a word boundary, but '.' does not, so a qualified name like
		// "a.b" stays one word here.
		return Character.isWhitespace(c) ||
			c == '(' ||
			c == ')' ||
			c == ',' ||
			c == ';' ||
			c == '=' ||
			c == '}';
	}

	/**
	 * Returns the end offset of word 
	 * @return int  
	 * @param text String
	 * @param offset int
	 */
	static int getWordEnd(String text, int offset) {
		for (; offset<text.length(); offset++){
			char c = text.charAt(offset);
			// Unlike getWordOffset, a '.' also ends a word, so the end of "schema.table" from 0 is
			// the index of the dot.
			if ( isWhiteSpace(c) || c=='.') 
				return offset;
		}  
	 	// Returns text.length() when no delimiter follows.
	 	return offset;
	}
	/**
	 * Returns the start index of word in string 
	 * <p>This method return -1 if word is not found. <p> 
	 * @return int  
	 * @param string String
	 * @param word String
	 * @param ignoreCase boolean
	 */																				  					
	static int indexOfWord(String string, String word, boolean ignoreCase) {
		// An empty word is reported as found at index 0.
		if ( word.length() == 0 ) return 0;
		
	  	int j = 0;
	  	int n = string.length();
	  	int m = word.length();
	  	for (int i=0; i<n; i++) {
	   		char c1 = string.charAt(i);
	  		char c2 = word.charAt(j);
	  		if (ignoreCase){
	   			c1 = Character.toLowerCase(c1);
	   			c2 = Character.toLowerCase(c2);
	  		}	
   			if (c1 == c2) {
				j++;
				if ( j>=m){
					// match found
					// check other correctness of match!!!
					if ((i==j-1 || isWhiteSpace(string.charAt(i-j))) &&
							 (i==n-1 || isWhiteSpace(string.charAt(i+1)))) return i-j+1;
					//else continue with next character   
					i -= j-1;
					j=0;
				}	
				continue;
			}	
		    j=0;
		}	   
		return -1;					
	}
	
	
}
