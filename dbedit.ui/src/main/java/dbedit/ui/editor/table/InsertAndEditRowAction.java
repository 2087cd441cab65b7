package dbedit.ui.editor.table;

import dbedit.core.DataException;
import dbedit.core.IColumn;
import dbedit.internal.core.CoreUtilities;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.editor.table.internal.TableEditorMessages;

import java.util.Arrays;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.ui.PlatformUI;

/**
 * Adds a new row to the result set and directly switches into the cell editing mode.
 */
public class InsertAndEditRowAction extends TableEditorAction {
	private Clipboard fClipboard;
	private int fMode;

	/**
	 * Creates a Paste Row Action, i.e. a row will be added and if the clip-board content is properly formated, the row
	 * will be filled with it.
	 */
	public static final int MODE_PASTE= 1;
	/**
	 * Creates an Insert Row Action, i.e. a new row will be added with NULL values or default values (depending on the
	 * global preference).
	 */
	public static final int MODE_NORMAL= 2;
	/**
	 * Creates an Insert Row With Defaults Action, i.e. a new row will be added with default values.
	 */
	public static final int MODE_DEFAULTS= 3;

	/**
	 * Constructs an Insert Row Action, its Paste Row or its Insert Row With Defaults version.
	 * 
	 * @param mode
	 *            One of {@link #MODE_PASTE}, {@link #MODE_NORMAL} or {@link #MODE_DEFAULTS}.
	 */
	public InsertAndEditRowAction(int mode) {
		// Any mode other than MODE_PASTE or MODE_DEFAULTS gets the normal insert label and help,
		// including unknown values.
		super(mode == MODE_PASTE ? TableEditorMessages.getString("action_pasterow_text") : (mode == MODE_DEFAULTS ? TableEditorMessages.getString("action_insertdefaults_text") : TableEditorMessages.getString("action_insertrow_text"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		PlatformUI.getWorkbench().getHelpSystem().setHelp(this, mode == MODE_PASTE ? "dbedit.ui.tableEditor_paste" : (mode == MODE_DEFAULTS ? "dbedit.ui.tableEditor_insertDefaults" : "dbedit.ui.tableEditor_insert")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		fMode= mode;
	}

	/**
	 * Constructs an Insert Row Action which adds a new row with NULL values or default values (depending on the global
	 * preference).
	 */
	public InsertAndEditRowAction() {
		this(MODE_NORMAL);
	}

	/**
	 * Constructs an Paste Row Action, i.e. a row will be added and if the clip-board content is properly formated, the
	 * row will be filled with it.
	 * 
	 * @param clipboard
	 *            The clip-board containing the data that has to be inserted.
	 */
	public InsertAndEditRowAction(Clipboard clipboard) {
		this(MODE_PASTE);
		fClipboard= clipboard;
	}

	/*
	 * @see TableEditorAction#run()
	 */
	public void run() {
		final TableEditor editor= getActiveEditor();
		if (editor == null)
			return;
		// A non-null cell editor array means a cell is being edited, so no row is inserted.
		if (editor.getViewer().getCellEditors() != null) {
			// a cell editor is active
			return;
		}

		BusyIndicator.showWhile(editor.getSite().getShell().getDisplay(), new Runnable() {
			public void run() {
				insertRow();
			}
		});
	}

	private void insertRow() {
		TableEditor editor= getActiveEditor();
		if (editor == null)
			return;

		//we add an empty row
		int columns= editor.getViewer().getTable().getColumnCount() - 1; //because there is an additional column for the row number
		if (columns < 0)
			return; //nothing to do here.
		Object[] elements= new Object[columns];

		// Only the paste constructor sets a clipboard. Otherwise contents is null, isValid fails
		// and the else branch runs.
		Object contents= (fClipboard != null) ? fClipboard.getContents(TextTransfer.getInstance()) : null;
		int[] rowBoundaries= RowCopyAction.getIndexes(editor);
		if (isValid((String)contents, rowBoundaries)) {
			//the clip-board contains a valid row
			String savedRow= (String)contents;
			// Boundaries are start/end pairs. For example, {0,3,4,7} on "abc,def" gives "abc" and
			// "def". Extra pairs are ignored, and missing pairs leave later columns null.
			for (int i= 0, j= 0; i < columns && j < rowBoundaries.length; i++, j+= 2) {
				elements[i]= savedRow.substring(rowBoundaries[j], rowBoundaries[j + 1]);
			}
		} else {
			IPreferenceStore preferenceStore= DbEditPlugin.getDefault().getPreferenceStore();
			// The global preference is read only in MODE_NORMAL. A paste without a valid row
			// therefore inserts nulls.
			boolean globalInsertDefault= (fMode == MODE_NORMAL) ? preferenceStore.getBoolean("insert_defaults") : false; //$NON-NLS-1$
			if ((fMode != MODE_DEFAULTS) && !globalInsertDefault) {
				//the clip board doesn't contain a valid row and the normal action was executed
				Arrays.fill(elements, null);
			} else {
				//the user wants the defaults -> we take them from the columns.
				try {
					IColumn[] cols= editor.getTableFromEditorInput().getColumns();
					Object defaultValue= null;
					for (int i= 0; i < columns; i++) {
						defaultValue= CoreUtilities.getDefaultValue(cols[i]);
						// Through the global preference, nullable columns stay null. MODE_DEFAULTS
						// fills every column that has a default.
						elements[i]= (defaultValue == null) ? null : ((globalInsertDefault && cols[i].isNullable()) ? null : defaultValue.toString());
					}
				} catch (DataException e) {
					// After a failure the row is still inserted with whatever values were already
					// filled.
					DbEditPlugin.handleError(editor.getSite().getShell(), "Couldn't insert values", e); //$NON-NLS-1$
				}
			}
		}

		// The row is added only if the editor accepts insert mode. Editing starts at column 1
		// because column 0 holds the row number.
		if (editor.setInsertRowMode(true, elements)) {
			editor.getViewer().add(new Object[] {elements});
			editor.getViewer().refresh(elements);
			editor.editElement(elements, 1);
		}
	}

	/**
	 * Checks that the given text is present and that all start/end pairs of the boundaries lie within it.
	 */
	private boolean isValid(String text, int[] clipBoundaries) {
		if (text == null || clipBoundaries == null)
			return false;
		int len= text.length();
		for (int i= 0; i < clipBoundaries.length; i+= 2) {
			int left= clipBoundaries[i];
			int right= clipBoundaries[i + 1];
			// Each pair must satisfy 0 <= start <= end <= text length. An empty boundary array
			// counts as valid.
			if (left < 0 || right < left || right > len)
				return false;
		}

		return true;
	}

	/*
	 * @see TableEditorAction#update()
	 */
	public void update() {
		TableEditor editor= getActiveEditor();
		if (editor == null) {
			return;
		}
		// Enabled only outside insert mode. For the paste variant, the clipboard must also hold
		// valid row text.
		setEnabled(!editor.isInsertMode() && ((fClipboard != null && isValid((String)fClipboard.getContents(TextTransfer.getInstance()), RowCopyAction.getIndexes(editor))) || (fClipboard == null)));
	}
}
