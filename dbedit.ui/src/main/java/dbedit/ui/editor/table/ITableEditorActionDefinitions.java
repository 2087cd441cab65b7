package dbedit.ui.editor.table;

/**
 * All action IDs that are used when a {@link TableEditor} is opened goes here.
 */
public interface ITableEditorActionDefinitions {

	/**
	 * If a {@link GridComposite} is retrieving data, the cancel action can be used to stop that.
	 */
	public static final String CANCEL= "dbedit.ui.cancel"; //$NON-NLS-1$

	/**
	 * Command to start retrieving data from a database.
	 */
	public static final String REFRESH= "dbedit.ui.refresh"; //$NON-NLS-1$

	/**
	 * These values are identifiers, not UI text, which is why they are marked NON-NLS. Renaming
	 * one requires updating everything that refers to that ID.
	 */
	public static final String EDIT_COND= "dbedit.ui.editcondition"; //$NON-NLS-1$

	/**
	 * Command to go to the row above the selected row.
	 */
	public static final String STEP_UP= "dbedit.ui.up"; //$NON-NLS-1$

	/**
	 * Command to go the row below the selected row.
	 */
	public static final String STEP_DOWN= "dbedit.ui.down"; //$NON-NLS-1$

	/**
	 * Command to go to the cell left of the first selected cell in the selected row.
	 */
	public static final String STEP_LEFT= "dbedit.ui.left"; //$NON-NLS-1$

	/**
	 * Command to go the cell right of the first selected cell in the selected row.
	 */
	public static final String STEP_RIGHT= "dbedit.ui.right"; //$NON-NLS-1$

	/**
	 * Command to scroll down the result set a page.
	 */
	public static final String SCROLL_FORWARD= "dbedit.ui.scroll_forward"; //$NON-NLS-1$

	/**
	 * Command to scroll up the result set a page.
	 */
	public static final String SCROLL_BACKWARD= "dbedit.ui.scroll_backward"; //$NON-NLS-1$

	/**
	 * Command to go to the first row of the table.
	 */
	public static final String SCROLL_TOP= "dbedit.ui.scroll_top"; //$NON-NLS-1$

	/**
	 * Command to go to the last row of the table.
	 */
	public static final String SCROLL_BOTTOM= "dbedit.ui.scroll_bottom"; //$NON-NLS-1$

	/**
	 * Command to jump to a column.
	 */
	public static final String GOTO_COLUMN= "dbedit.ui.goto_column"; //$NON-NLS-1$

	public static final String COPY_AS_INSERT= "dbedit.ui.copy_as_insert"; //$NON-NLS-1$

	/**
	 * Command to insert a row.
	 */
	public static final String INSERT_ROW= "dbedit.ui.insert_row"; //$NON-NLS-1$

	/**
	 * Command to insert a row with default values.
	 */
	public static final String INSERT_ROW_DEFAULTS= "dbedit.ui.insert_row_defaults"; //$NON-NLS-1$

	/**
	 * Command to insert a row and paste the contents of the clip-board into this row.
	 */
	public static final String PASTE_ROW= "dbedit.ui.paste_row"; //$NON-NLS-1$

	/**
	 * Like every ID here, this string is a fixed identifier. Its value must stay unique within
	 * this interface.
	 */
	public static final String EDIT_MODE= "dbedit.ui.editmode"; //$NON-NLS-1$

}
