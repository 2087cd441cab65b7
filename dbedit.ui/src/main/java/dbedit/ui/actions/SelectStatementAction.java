package dbedit.ui.actions;

import dbedit.ui.Images;
import dbedit.ui.internal.Utilities;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.PlatformUI;

/**
 * Select the statement the text cursor is on.
 */
public class SelectStatementAction extends Action
{
	private ISourceViewer fViewer;

	public SelectStatementAction(ISourceViewer viewer)
	{
		super(ActionMessages.getString("SelectStatementAction.label")); //$NON-NLS-1$
		fViewer = viewer;
		setToolTipText(ActionMessages.getString("SelectStatementAction.tooltip")); //$NON-NLS-1$
		setImageDescriptor(Images.getEnabledImageDescriptor("select_sql.gif")); //$NON-NLS-1$
		PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "dbedit.ui.select_statement");
	}

	/**
	 * @see org.eclipse.jface.action.IAction#run()
	 */
	public void run()
	{
		String text = getCompleteText();
		int caretOffset = getOffset();
		int startOffset = Utilities.findStatementStart(text, caretOffset);
		// A start of 0 means there is no separator before the statement.
		if (startOffset > 0)
			++startOffset; //skip the statement separator
		int endOffset = Utilities.findStatementEnd(text, startOffset);

		/* Drop spurious leading and trailing EOL characters, the select should
		 * cover only the actual statement.
		 */
		char c;
		// Leading and trailing CR and LF characters are trimmed. The end is only moved while it
		// lies inside the text.
		while (startOffset < endOffset && startOffset < text.length() && ((c = text.charAt(startOffset)) == '\r' || c == '\n'))
			++startOffset;
		while (endOffset > startOffset && endOffset <= text.length() && ((c = text.charAt(endOffset - 1)) == '\r' || c == '\n'))
			--endOffset;

		// Clamps the end to the end of the text, so the selection never extends past it.
		if (endOffset > text.length())
			endOffset = text.length();

		// An empty range leaves the current selection untouched.
		if (startOffset == endOffset)
			return;
		setSelection(startOffset, endOffset - startOffset);
	}

	/**
	 * Answers the complete text to find the statement in.
	 * By default the current sql editor text is returned.
	 *
	 * @return the text to find the statement in
	 */
	protected String getCompleteText()
	{
		return fViewer.getTextWidget().getText();
	}

	/**
	 * Answers the text position to start find the statement for.
	 * By default the text cursors current position in the sql editor
	 * is answered.
	 *
	 * @return the position to start the statement find for
	 */
	protected int getOffset()
	{
		return fViewer.getTextWidget().getCaretOffset();
	}

	/**
	 * Sets the given text fragment selected in the sql editor
	 * 
	 * @param start selection starting offset
	 * @param len selection length
	 */
	protected void setSelection(int start, int len)
	{
		// The range is scrolled into view before it is selected.
		fViewer.revealRange(start, len);
		fViewer.setSelectedRange(start, len);

	}

}
