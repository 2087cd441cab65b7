/*
 * Edits a cell value through a resizable dialog that hosts an OleEditor, then replaces the held
 * value with whatever the dialog returns when it closes. configure stores the extension string
 * that both format and the dialog's OleEditor use. When given a parent control, it also opens an
 * ExtensionSelectionDialog and returns that dialog's selection. setContent and getContent only
 * hold the value. format ignores the value and shows the configured extension through a message
 * pattern.
 */
package dbedit.ui.editor.table.internal;

import dbedit.ui.editor.table.ICellEditor;
import dbedit.ui.internal.DialogSettingsHelper;

import java.text.MessageFormat;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * OLE cell editor.
 *
 */
public class OleCellEditor implements ICellEditor {

    /**
     * Value being edited; it is overwritten after every openDialog call.
     */
    private Object fValue;
    /**
     * Extension string set by configure and passed to each OleEditor; while it is null the
     * OleEditor works with .bmp files.
     */
    private String fConfig;

    /**
     * Ole cell image dialog
     */
    public static class ImageDialog extends Dialog {

        private Object fValue;
        private OleEditor fViewer;
        /**
         * The outer editor, whose fConfig supplies the extension when the dialog area is built.
         */
        final OleCellEditor fEditor;

        public ImageDialog(OleCellEditor editor, Shell shell, Object value) {
            super(shell);
            fEditor = editor;
            setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
            fValue = value;
        }

        protected void configureShell(Shell newShell) {
            super.configureShell(newShell);
            newShell.setText(TableEditorMessages.getString("OleCellEditor.title"));
            // Restores the size and position stored under the dialog class name; only okPressed
            // saves them, so a cancelled dialog keeps the earlier bounds.
            DialogSettingsHelper.loadBounds(newShell, getClass().getName());
        }

        protected Control createDialogArea(Composite parent) {

            //Ole image section
            fViewer = new OleEditor(parent, fEditor.fConfig);
            GridData data = new GridData(GridData.FILL_BOTH);
            data.widthHint = 200;
            data.heightHint = 150;
            Control control = fViewer.getControl();
            control.setLayoutData(data);
            // setInput builds the OLE client site inside the frame, so it must follow the
            // OleEditor constructor that creates that frame.
            fViewer.setInput(fValue);
            return control;
        }

        protected void okPressed() {
            // Reads the content back from the OLE document before the dialog closes; on cancel
            // this is skipped and fValue keeps the value passed in.
            fValue = fViewer.getInput();
            DialogSettingsHelper.saveBounds(getShell(), getClass().getName());
            super.okPressed();
        }

        public Object getValue() {
            return fValue;
        }
    }

    /**
     * {@inheritDoc}
     */
    public String format(Object value, int type) {
        return MessageFormat.format(TableEditorMessages.getString("OleCellEditor.format"), new Object[] { fConfig });
    }

    /**
     * {@inheritDoc}
     */
    public Object getContent() {
        return fValue;
    }

    /**
     * {@inheritDoc}
     */
    public void setContent(Object content, int type) {
        fValue = content;
    }

    /*
     * (non-Javadoc)
     * @see dbedit.ui.editor.table.ICellEditor#openDialog(org.eclipse.swt.widgets.Control)
     */
    public void openDialog(Control parent) {

        ImageDialog dialog = new ImageDialog(this, parent.getShell(), fValue);
        dialog.open();
        // Taken however the dialog closed; after a cancel this is the original value, so the
        // content is unchanged.
        fValue = dialog.getValue();
    }

    /**
     * {@inheritDoc}
     */
    public String configure(Control parent, String config) {

        fConfig = config;
        // With no parent there is nothing to show a dialog on, so the given config is returned as
        // it is.
        if (parent == null)
            return config;
        ExtensionSelectionDialog dialog = new ExtensionSelectionDialog(parent.getShell(), config);
        dialog.open();

        // The returned string is whatever selection the dialog holds after it closes.
        return dialog.getSelection();
    }

}
