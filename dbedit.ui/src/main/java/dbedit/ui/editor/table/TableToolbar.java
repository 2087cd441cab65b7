package dbedit.ui.editor.table;

import dbedit.ui.sql.IResultPart;
import dbedit.ui.sql.ScrollRowsAction;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * Buttons paging a {@link GridComposite}: first rows, back, forward and last rows. When created
 * beside the grid in the same parent, the toolbar comes before it.
 */
public class TableToolbar extends Composite implements Listener {

	/**
	 * The scroll directions of the buttons, in their order.
	 */
	private static final int[] DIRECTIONS= { IResultPart.TOP, IResultPart.BACKWARD, IResultPart.FORWARD, IResultPart.BOTTOM };

	private static final int[] ARROWS= { SWT.UP, SWT.LEFT, SWT.RIGHT, SWT.DOWN };

	private final GridComposite fGrid;

	private final Button[] fButtons= new Button[DIRECTIONS.length];

	/**
	 * @param parent the parent composite
	 * @param grid the grid the buttons scroll
	 * @param text a text shown before the buttons, or null for none
	 * @param increment the number of rows one step moves, shown in the tool tips
	 */
	public TableToolbar(Composite parent, GridComposite grid, String text, int increment) {
		super(parent, SWT.NONE);
		fGrid= grid;
		GridLayout layout= new GridLayout(DIRECTIONS.length + (text != null ? 1 : 0), false);
		layout.marginWidth= 0;
		layout.horizontalSpacing= 0;
		setLayout(layout);
		if (text != null)
			new Label(this, SWT.NONE).setText(text);
		for (int i= 0; i < DIRECTIONS.length; i++) {
			fButtons[i]= new Button(this, SWT.ARROW | ARROWS[i]);
			fButtons[i].setToolTipText(new ScrollRowsAction(increment, DIRECTIONS[i]).getText());
			fButtons[i].setData(Integer.valueOf(DIRECTIONS[i]));
			fButtons[i].addListener(SWT.Selection, this);
		}
		if (grid.getParent() == parent)
			moveAbove(grid);
	}

	public void handleEvent(Event event) {
		fGrid.scroll(((Integer)event.widget.getData()).intValue());
	}

	/**
	 * While rows are read, all buttons are disabled. Afterwards back and first rows need a
	 * window that does not start at row 0, forward and last rows a full window.
	 */
	public void updateButtons(boolean running) {
		if (isDisposed())
			return;
		boolean paged= fGrid.getScrollCount() > 0;
		boolean back= !paged || fGrid.getScrollIndex() > 0;
		boolean forward= !paged || fGrid.getTable().getItemCount() >= fGrid.getScrollCount();
		fButtons[0].setEnabled(!running && back);
		fButtons[1].setEnabled(!running && back);
		fButtons[2].setEnabled(!running && forward);
		fButtons[3].setEnabled(!running && forward);
	}
}
