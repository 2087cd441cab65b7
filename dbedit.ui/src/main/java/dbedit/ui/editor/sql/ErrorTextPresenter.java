/*
 * Formats hover text for an error. The part before the first semicolon outside double quotes
 * becomes a heading line. The rest is wrapped into lines of roughly 100 characters, each broken
 * just after the next space.
 */
package dbedit.ui.editor.sql;

import org.eclipse.jface.text.DefaultInformationControl.IInformationPresenter;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.swt.widgets.Display;

public class ErrorTextPresenter implements IInformationPresenter {

	/**
	 * Creates a new ErrorTextPresenter
	 */
	public ErrorTextPresenter() {
	}
	
	/*
	 * @see IInformationPresenter#updatePresentation(Display, String, TextPresentation, int, int)
	 */
	public String updatePresentation(Display display, String hoverInfo, TextPresentation presentation, int maxWidth, int maxHeight) {
		if (hoverInfo == null)
			return null;

		StringBuffer sb = new StringBuffer();
		
		format(sb, hoverInfo,maxWidth, 0);
		
		return sb.toString().trim();
	}
	
	static final String DELIM = System.getProperty("line.separator", "\n");
	/**
	 * Formats the message lines
	 */
	private void format(StringBuffer result, String string, int maxWidth, int indent)
	{
		if(string == null)
			return;
		int breakAt = 0;

		maxWidth = 100;
		int end = 0;

		int n = string.length();
		boolean open = false;
		int openStart = 0;
		
		char c = 0;
		
		// Stops at the first ';' found while no quoted section is open; if there is none, end
		// reaches n.
		for(;end < n && ((c = string.charAt(end)) != ';' || open == true) ; end++)
		{
			if(c == '"' && openStart != end)
			{
				open = !open;
				openStart = end+1;
			}
		}

		if(end == -1)
			end = 0;
		else
		{
			result.append(string.substring(0,end));
			result.append(DELIM);
			// Skips the ';' and the character after it: for "ERR; bad token" the heading is "ERR"
			// and the body starts at "bad". With no ';', start passes the length, so no body is
			// written.
			end+= 2;
		}
		
		int lines = 0;
		int start = end;
		breakAt = start + maxWidth;
		int length = string.length();
		
		while(start < length)
		{
			if(lines > 0)
				result.append(DELIM);
			if(breakAt > length)
				breakAt = length;
			// Moves breakAt past the next space so words stay whole; that space ends the current
			// line.
			while(breakAt < length && string.charAt(breakAt++) != ' ')
				;
			
			for(int k = 0; k < indent; k++)
				result.append(' ');
			result.append(string.substring(start,breakAt));
			lines++;
			
			start = breakAt;
			breakAt += maxWidth;
		}
	}
	
}
