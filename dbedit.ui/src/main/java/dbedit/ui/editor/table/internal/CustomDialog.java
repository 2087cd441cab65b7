package dbedit.ui.editor.table.internal;

import dbedit.core.IColumn;
import dbedit.ui.DbElementContentProvider;
import dbedit.ui.DbElementLabelProvider;
import dbedit.ui.Images;
import dbedit.ui.internal.SharedMessages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;

/**
 * Column choice confirm dialog with custom &quot;details&quot;
 * area. The user might make choice of columns to work
 * with and store the result in the <i>table</i> object
 * (IColumn.setUserData()) under pre-defined key
 * (CustomDialog.fKey).
 *
 * @see dbedit.core.IColumn#setUserData(int, String, boolean)
 *
 */

public class CustomDialog extends MessageDialog {
    /** 
     * Button ID constant.
     */
    protected final int DETAILS = 1025;

    /** 
     * Selection mode: all columns are preselected.
     */
    public static final int PRESELECT_ALL = 1;

    /** 
     * Selection mode: only primary key columns are preselected.
     */
    public static final int PRESELECT_PK = 2;

    private IColumn[] fColumns;

    private Composite fParent;
    private Button btnDetails;
    private Button btnSaveState;
    private Composite fCustomArea;
    private boolean fDetailsShown;
    private Tree fTree;
    private int fKey;
    private int fSelectMode;
    private boolean fSaveStateSelected;

    /**
     * These IDs only route through buttonPressed(); they must differ from 0 and 1, the OK and
     * Cancel indices, and from DETAILS.
     */
    private static final int CHECK_ALL = 10;
    private static final int UNCHECK_ALL = 11;
    private static final int INVERT_ALL = 12;

    /**
     * Creates dialog with remembered user selection of columns.
     *
     * @param parentShell The parent shell for the dialog
     * @param dialogTitle The dialog's title, or <i>null</i> if none.
     * @param dialogTitleImage The dialog's image. If <code>null</code> is
     *  passed, a system default is used.
     * @param dialogMessage  The message
     * @param dialogImageType The icon. One of the following values:
     *   INFORMATION, QUESTION, WARNING, ERROR, QUESTION or NONE
     * @param dialogButtonLabels An array of labels for the buttons
     *  in the button bar.
     * @param defaultIndex The index of the item in the button bar that 
     *  should be the default button.
     * @param columns Columns of the table object
     * @param selectionState  One of two possible values: CustomDialog.PRESELECT_ALL|CustomDialog.PRESELECT_PK
     * @param userKey The key used to store/retrieve the user object (dbedit.core.IColumn).
     * 
     */
    public CustomDialog(
        Shell parentShell,
        String dialogTitle,
        Image dialogTitleImage,
        String dialogMessage,
        int dialogImageType,
        String[] dialogButtonLabels,
        int defaultIndex,
        IColumn[] columns,
        int selectionState,
        int userKey) {

        super(
            parentShell,
            dialogTitle,
            dialogTitleImage,
            dialogMessage,
            dialogImageType,
            dialogButtonLabels,
            defaultIndex);

        // Columns are copied into a new array, so later changes to the caller's array do not reach
        // the dialog.
        Assert.isNotNull(columns);
        int n = columns.length;
        fColumns = new IColumn[n];
        fKey = userKey;
        fSelectMode = selectionState;

        for (int i = 0; i < n; i++)
            fColumns[i] = columns[i];
        // The save flag lives on the table of the first column; an empty column list starts with
        // it off.
        fSaveStateSelected = (n > 0) ? columns[0].getTable().getUserData(userKey) != null : false;
    }

    /** 
     * Remembers the parent for the details area, which is
     * created later on demand.
     *
     * @param parent The parent composite
     * @return <b>null</b> always
     * 
     */

    protected Control createCustomArea(Composite parent) {
        fParent = parent;
        return null;
    }

    /**
     * Convenience method to open a simple dialog with OK and Cancel buttons.
     *
     * @param parent   The parent shell of the dialog, or <code>null</code> if none
     * @param title      The dialog's title, or <code>null</code> if none
     * @param message     The message
     * @param columns    Columns of table object
     * @param selectionState  State of check boxes
     * @param userKey        Key for user object to store in the <i>table</i> object
     * @return 0 or 1 if the OK button was pressed, 2 or 3 otherwise;
     *         the odd value means that the column list is to be saved
     */
    public static int openConfirm(
        Shell parent,
        String title,
        String message,
        IColumn[] columns,
        int selectionState,
        int userKey) {

        CustomDialog dialog =
            new CustomDialog(
                parent,
                title,
                null,
                message,
                QUESTION,
                new String[] { IDialogConstants.OK_LABEL, SharedMessages.getString("cancel_label")},
                0,
                columns,
                selectionState,
                userKey);

        // MessageDialog returns the pressed button's index, so OK is 0 and Cancel or closing the
        // window is 1.
        int ret = dialog.open();
        // On cancel the flag still holds the constructor value, because only the OK branch of
        // buttonPressed() reads the check box.
        if (ret != OK)
            return (dialog.fSaveStateSelected) ? 3 : 2;
        // For example, OK with "save" checked gives 1, and cancel with a saved table gives 3.
        ret = (dialog.fSaveStateSelected) ? ret + 1 : ret;
        return ret;

    }

    /**
     * Creates and returns the button bar of the dialog.
     * Also adds the Details button for the extra area
     * containing check boxes.
     *
     * @param parent The parent composite for the button bar.
     * @return Control (button bar).
     *  
     */
    protected Control createButtonBar(Composite parent) {
        Composite composite = (Composite) super.createButtonBar(parent);

        btnDetails =
            createButton(
                composite,
                DETAILS,
                TableEditorMessages.getString("button_Details") + " >>",
                false);

        //
        // If there are hidden columns, we show the warning about
        // this fact in the form of a pulsing button font.
        //

        boolean shouldWarn = false;
        // A column holding user data under fKey was unchecked in a saved selection, so some
        // columns are hidden.
        for (int i = 0; i < fColumns.length; i++)
            if ((shouldWarn = (fColumns[i].getUserData(fKey) != null)))
                break;
        if (shouldWarn)
            pulse(true);
        return composite;
    }

    /**
     * Pulsing button with bold font.
     *
     * @param pulsed Bold font state
     * 
     */

    private void pulse(final boolean pulsed) {
        getShell().getDisplay().timerExec(500, new Runnable() {
            public void run() {
                // The check only fires on a bold tick, so the last font set is the default one.
                // Stopping on disposal keeps the timer from touching a closed dialog. Hiding the
                // details again does not restart it.
                if ((fDetailsShown && pulsed) || btnDetails.isDisposed())
                    return;
                btnDetails.setFont(
                    pulsed ? JFaceResources.getBannerFont() : JFaceResources.getDefaultFont());
                pulse(!pulsed);
            }
        });
    }

    /** 
     * Checks button pressed by user.
     *
     * @param buttonId Widget's ID
     * 
     */

    protected void buttonPressed(int buttonId) {
        switch (buttonId) {
            case (OK) :
                // If the details area was never opened there is no tree, and the stored column
                // data is left as it was.
                if (fTree == null)
                    break;
                // Widgets must be read here, before super.buttonPressed() closes the dialog and
                // disposes them.
                fSaveStateSelected = btnSaveState.getSelection();
                if (fColumns.length > 0)
                    fColumns[0].getTable().setUserData(fKey, fSaveStateSelected ? "1" : null, false);
                TreeItem[] items = fTree.getItems();
                // Tree items and columns are paired by position, up to the shorter list. A checked
                // column stores null and an unchecked one stores "1".
                for (int i = 0; i < fColumns.length && i < items.length; i++)
                    fColumns[i].setUserData(
                        fKey,
                        (!items[i].isDisposed() && items[i].getChecked()) ? null : "1",
                        false);
                break;
            case (CHECK_ALL) :
            case (UNCHECK_ALL) :
            case (INVERT_ALL) :
                handleButtonCheck(buttonId);
                // Returning without calling super keeps the dialog open.
                return;
            case (DETAILS) :
                toggleDetails();
                return;
        }
        // For OK and Cancel this sets the return code and closes the dialog.
        super.buttonPressed(buttonId);
    }

    /** 
     * Toggles the visibility of the detail area.  This
     * will replace the current custom area display.
     */
    protected void toggleDetails() {
        fDetailsShown = !fDetailsShown;
        // The size is taken before relayout so the height can be scaled from it.
        Point oldSize = getContents().getSize();

        if (fDetailsShown) {
            // The area is built only once; later toggles just change visibility, so check states
            // survive hiding.
            if (fCustomArea == null) {
                // fParent was set by createCustomArea() while the dialog contents were created.
                fCustomArea = new Composite(fParent, SWT.NONE);
                fCustomArea.setLayoutData(new GridData(GridData.FILL_BOTH));
                PlatformUI.getWorkbench().getHelpSystem().setHelp(fCustomArea, "dbedit.ui.confirmDialog");
                // Two columns: the tree group on the left and the check buttons on the right.
                GridLayout layout = new GridLayout(2, false);
                layout.marginHeight = 0;
                layout.marginWidth = 0;
                fCustomArea.setLayout(layout);

                // Column selection

                Group group = new Group(fCustomArea, SWT.NONE);
                group.setText(TableEditorMessages.getString("confirmation.title"));
                group.setLayout(new GridLayout());
                group.setLayoutData(new GridData(GridData.FILL_BOTH));

                // Selection buttons

                Composite right = new Composite(fCustomArea, SWT.NONE);
                right.setLayout(new GridLayout());
                right.setLayoutData(new GridData(GridData.FILL_VERTICAL));
                Composite buttons = new Composite(right, SWT.NONE);
                layout = new GridLayout(3, false);
                buttons.setLayout(layout);
                buttons.setLayoutData(new GridData(GridData.FILL_VERTICAL));
                createButton(
                    buttons,
                    CHECK_ALL,
                    Images.getImage("icons/full/obj16/plus_sign.gif"),
                    TableEditorMessages.getString("CustomDialog.check.tooltip"));
                createButton(
                    buttons,
                    UNCHECK_ALL,
                    Images.getImage("icons/full/obj16/minus_sign.gif"),
                    TableEditorMessages.getString("CustomDialog.uncheck.tooltip"));
                createButton(
                    buttons,
                    INVERT_ALL,
                    Images.getImage("icons/full/obj16/invert_sign.gif"),
                    TableEditorMessages.getString("CustomDialog.invert.tooltip"));
                // Read from the table again rather than from fSaveStateSelected.
                boolean hasSavedState =
                    (fColumns.length > 0) ? fColumns[0].getTable().getUserData(fKey) != null : false;
                Composite sub = new Composite(right, SWT.NONE);
                sub.setLayout(new GridLayout());
                sub.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_END));
                btnSaveState = new Button(sub, SWT.CHECK);

                btnSaveState.setText(TableEditorMessages.getString("CustomDialog.save_state.label"));
                btnSaveState.setSelection(hasSavedState);

                // Tree with action listener and check boxes
                TreeViewer v = new TreeViewer(group, SWT.BORDER | SWT.CHECK | SWT.H_SCROLL | SWT.V_SCROLL) {
                    protected boolean equals(Object elementA, Object elementB) {
                        return super.equals(elementB, elementA);
                    }
                };

                fTree = v.getTree();
                v.setContentProvider(
                    new DbElementContentProvider(512, false));
                v.setLabelProvider(new DbElementLabelProvider());
                v.setInput((fColumns.length > 0) ? fColumns[0].getTable() : null);
                v.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
                boolean hasPrimaryKey = hasPrimaryKey(fColumns);
                TreeItem[] items = fTree.getItems();
                for (int i = 0; i < items.length && i < fColumns.length; i++) {
                    IColumn column = fColumns[i];
                    // A saved selection wins. Otherwise PK mode unchecks non-key columns, but only
                    // when the table has a primary key, so tables without keys keep every column
                    // checked.
                    boolean value = true;
                    if (hasSavedState)
                        value = column.getUserData(fKey) == null;
                    else if ((fSelectMode == PRESELECT_PK) && !column.isPrimaryKey() && hasPrimaryKey)
                        value = false;
                    items[i].setChecked(value);
                }

                // Index -1 makes checkStates() scan every item, including the one just toggled.
                SelectionListener handler = new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent evt) {
                        if (evt.detail != SWT.CHECK)
                            return;
                        TreeItem item = (TreeItem) evt.item;
                        handleButtonCheck(item, item.getChecked(), -1);
                    }
                };

                v.getTree().addSelectionListener(handler);

            } else {
                fCustomArea.setVisible(true);
            }
        } else {
            fCustomArea.setVisible(false);
        }
        fParent.layout();
        // The height is doubled on show and halved on hide, e.g. 300 becomes 600 and then 300
        // again.
        getShell().setSize(
            oldSize.x,
            (int) (oldSize.y * (fDetailsShown ? 2.0 : 0.5)));
        updateDetailsButtonLabel();
    }

    /**
     * Returns true if one of columns has PK
     *
     * @param columns List of columns
     * @return <b>true</b> or <b>false</b>
     * 
     */
    private boolean hasPrimaryKey(IColumn[] columns) {
        for (int i = 0; i < columns.length; i++)
            if (columns[i].isPrimaryKey())
                return true;
        return false;
    }

    /**
     * Updates the label of the details button based
     * on the visibility of the detail area.
     */
    private void updateDetailsButtonLabel() {
        btnDetails.setText(
            (fDetailsShown ? "<< " : "")
                + TableEditorMessages.getString("button_Details")
                + (fDetailsShown ? "" : " >>"));
    }

    /** 
     * Creates widget with  image.
     *
     * @param parent The parent widget.
     * @param id The ID number of the widget.
     * @param image The image for the widget.
     * @param toolTipText The text to use for the tooltip.
     */
    protected Button createButton(
        Composite parent,
        int id,
        Image image,
        String toolTipText) {
        Button button = new Button(parent, SWT.PUSH);
        button.setImage(image);
        // The ID is kept in the widget data so one listener can route every image button through
        // buttonPressed().
        button.setData(new Integer(id));
        button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                buttonPressed(((Integer) event.widget.getData()).intValue());
            }
        });
        GridData data = new GridData();
        data.heightHint = 16;
        data.widthHint = 16;
        button.setLayoutData(data);
        button.setToolTipText(toolTipText);
        return button;
    }

    /** 
     * Handles check_all,uncheck_all, invert sign buttons pressed.
     *
     * @param style 
     * 
     */

    private void handleButtonCheck(int style) {
        boolean value;

        TreeItem[] items = fTree.getItems();
        for (int i = 0; i < items.length; i++) {
            // Any other style falls back to checked.
            value =
                style == CHECK_ALL
                ? true
                : (style == UNCHECK_ALL
                ? false
                : (style == INVERT_ALL) ? !items[i].getChecked() : true);
            // Passing the index limits the empty-list check to the items before it, which are
            // already processed.
            handleButtonCheck(items[i], value, i);
        }
    }

    /** 
     * Finally, show dialog if primary key is unchecked.
     *
     * @param widget Selected/unselected widget.
     * @param value Check box style
     * @param index
     * 
     */

    final void handleButtonCheck(TreeItem widget, boolean value, int index) {
        // The viewer's content provider put the column in the item's data.
        IColumn column = (IColumn) widget.getData();
        // Unchecking a key column needs confirmation; answering No keeps it checked.
        if (column.isPrimaryKey() && !value)
            if (!showWarningDialog(
                TableEditorMessages.getFormattedString(
                    "CustomDialog.attention_label",
                    new Object[] { column.getName()})))
                value = true;
        if (!value && checkStates(index))
            value = true;
        widget.setChecked(value);
    }

    /**
     * Check for empty column list; warn user if list is empty.
     *
     * @param toIndex  Container index
     * @return <b>true</b> if the item has to stay checked, <b>false</b> otherwise
     * 
     */
    private boolean checkStates(int toIndex) {
        boolean atLeastOne = false;
        TreeItem[] items = fTree.getItems();
        // A valid index scans only the items before it; -1 or an out-of-range index scans them
        // all.
        int n = (toIndex > -1) && (toIndex < items.length) ? toIndex : items.length;
        for (int i = 0; i < n; i++) {
            TreeItem item = items[i];
            if (atLeastOne = item.getChecked())
                break;
        }
        // The warning is shown only for a single toggle or for the last item of a bulk action. For
        // example, with 3 items, "uncheck all" stays silent for items 0 and 1, then warns at item
        // 2, and answering No keeps item 2 checked.
        return (!atLeastOne && !(toIndex >= 0 && toIndex < (items.length - 1)))
            ? !showWarningDialog(TableEditorMessages.getString("CustomDialog.empty_list_warning_msg"))
            : false;
    }

    /**
     * Custom warning dialog with Yes and No buttons.
     *
     * @param message Warning text makes user attentive
     * @return <b>true</b> or <b>false</b> 
     * 
     */
    private boolean showWarningDialog(String message) {
        MessageDialog dialog =
            new MessageDialog(
                getShell(),
                TableEditorMessages.getString("CustomDialog.attention_title"),
                null,
                message,
                MessageDialog.WARNING,
                new String[] {
                    SharedMessages.getString("yes_label"),
                    SharedMessages.getString("no_label"),
                },
                1);
        // Yes is index 0 and equals OK. No, the default, and closing the window both give false.
        return (dialog.open() == MessageDialog.OK) ? true : false;
    }

    /**
     * Inner label.
     *
     * @param parent
     * @param text Label text
     * @param span Columns span
     * 
     */

    protected Label createLabel(Composite parent, String text, int span) {
        Label label = new Label(parent, SWT.NONE);
        label.setText(text);
        GridData grid = new GridData();
        grid.horizontalSpan = span;
        label.setLayoutData(grid);
        return label;
    }

    /**
     * Returns whether the column list is to be saved.
     * 
     * @return <b>true</b> or <b>false</b>
     */

    public boolean isSaveStateSelected() {
        return fSaveStateSelected;
    }

}
