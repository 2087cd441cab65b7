package dbedit.ui.editor.sql;

/**
 * Presents text with simple HTML markup in an information control: tags such as b, i, br and p
 * become styles and line breaks, and the text is wrapped to the control's width. The work is done
 * by the text framework's own HTML presenter.
 */
public class HTMLTextPresenter extends org.eclipse.jface.internal.text.html.HTMLTextPresenter {

	/**
	 * Creates a presenter that cuts the text off at the bottom of the control.
	 */
	public HTMLTextPresenter() {
		super();
	}
}
