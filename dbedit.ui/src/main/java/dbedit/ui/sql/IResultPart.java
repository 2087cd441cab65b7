package dbedit.ui.sql;

/**
 * A part showing a result that can be scrolled.
 */
public interface IResultPart {
	/**
	 * Direction codes for scroll. ScrollRowsAction turns each one into label text and a help id.
	 */
	public final static int TOP= 1;
	public final static int BOTTOM= 2;
	public final static int FORWARD= 3;
	public final static int BACKWARD= 4;
	public void scroll(int direction);
}
