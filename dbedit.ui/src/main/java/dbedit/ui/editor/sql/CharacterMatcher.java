package dbedit.ui.editor.sql;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.source.ICharacterPairMatcher;

public class CharacterMatcher implements ICharacterPairMatcher {

	private int anchor;

	public void dispose() {
	}

	public void clear() {
	}

	/**
	 * Only the character just before offset is examined. After '(' the scan runs forward to its
	 * matching ')', and the region runs from that '(' to the ')': in "(ab)" with offset 1 it is
	 * offset 0, length 4. Any other character, or a bad location, gives null.
	 */
	public IRegion match(IDocument document, int offset) {
		try {
			int endOffset = 0;
			int startOffset = 0;
			int stack = 0;

			char prevChar = offset > 0 ? document.getChar(offset - 1) : '\0';

			switch (prevChar)
			{
				case '(':
					{
						int i = offset;
						int length = document.getLength();
						bracketFwd:
						while(i < length)
						{
							switch (document.getChar(i))
							{
								case '(':
									stack++;
									break;
								case ')':
									if(stack == 0)
										break bracketFwd;
									else	
										stack--;
									break;
							}
							i++;
							endOffset++;
						}
						if(stack != 0 || i == length)
							return null;
						anchor = 1;
						return new Region(offset - 1, endOffset + 2);
					}
				case ')':
					{
						// Starts at offset - 2 to skip the ')' at offset - 1. In "(ab)" with
						// offset 4 the '(' is at 0 and the region is offset 0, length 4.
						int i = offset - 2;
						bracketBkwd:
						while(i >= 0) 
						{
							switch (document.getChar(i))
							{
								case '(':
									if(stack == 0)	{
										startOffset = i;
										break bracketBkwd;
									}
									else	{
										stack--;
									}
									break;
								case ')':
									stack++;
									break;
							}
							i--;
						}
						// i == -1 means no unmatched '(' precedes the ')'.
						if(stack != 0 || offset == 1 || i == -1)
						{
							return null;
						} else {
							anchor = 0;
							return new Region(startOffset, offset - startOffset);
						}
					}
			}
			return null;
		}
		catch (BadLocationException e) {
			return null;
		}
	}

	public int getAnchor() {
		return anchor;
	}

}
