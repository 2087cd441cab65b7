/*
 * Builds a wizard page where the user checks database elements in a tree-and-list group, picks a
 * target path from a combo that remembers recent targets, and sets overwrite and zip options.
 * createControl builds the selection group, the target selector and the options group in that
 * order. It then pre-checks elements from the initial selection and validates the page.
 * checkForCompleteness runs on every check change, text edit and zip toggle, and keeps the page
 * incomplete until at least one list item is checked and the target text is not blank. The
 * recent-target list is static, so every page instance in a session shares it; it is seeded once
 * from the plugin dialog settings and updated by saveDialogSettings.
 */
package dbedit.ui.wizard;

import dbedit.core.DbEditCore;
import dbedit.core.IDbElement;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.DbElementContentProvider;
import dbedit.ui.DbElementLabelProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardSelectionPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.dialogs.ResourceTreeAndListGroup;

/**
 * The page is also the SWT listener for the zip checkbox; see handleEvent.
 */
public class TableExportWizardPage extends WizardSelectionPage implements
        Listener {

    /**
     * Initial workbench selection; when it is null, nothing is pre-checked.
     */
    private IStructuredSelection fSelection;

    private ResourceTreeAndListGroup fGroup; // manages the table selection

    /**
     * Editable combo holding the target path; its drop-down lists the recent targets, and its text
     * is what getTargetPath returns.
     */
    Combo fTargetDirectory;

    private Button btnOverwrite;

    /**
     * Selects zip output; it decides both which browse dialog opens and which warning is shown for
     * an empty target.
     */
    Button btnZip;

    /**
     * One remembered target: a path plus whether it was exported zipped. Equality uses only the
     * path, so entries with the same path and different zip flags count as the same target when
     * removed from the recent list.
     */
    class Options {
        String path;

        boolean zipped;

        public Options(String path, boolean zipped) {
            // A null path fails here rather than later in equals, which dereferences the path.
            Assert.isNotNull(path);
            this.path = path;
            this.zipped = zipped;
        }

        public boolean equals(Object obj) {
            if (obj == this)
                return true;
            if (!(obj instanceof Options))
                return false;
            return ((Options) obj).path.equals(this.path);
        }
    }

    // A list, remember all the MRU options during a session
    static List fMru = new ArrayList(1);

    /**
     * Dialog settings section and keys under which the latest target path and zip flag are stored.
     */
    private static final String KEY_SECTION = "export";

    private static final String KEY_PATH = "path";

    private static final String KEY_ZIP = "zip";

    public TableExportWizardPage(String pageName,
            IStructuredSelection selection) {
        super(pageName);
        this.fSelection = selection;
    }

    public void createControl(Composite parent) {
        initializeDialogUnits(parent);
        setTitle(WizardMessages.getString("TableExport.title"));
        setDescription(WizardMessages
                .getString("TableExport.description"));

        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout());
        // All controls exist before setupBasedOnInitialSelections and checkForCompleteness run,
        // since both use fGroup, the combo and the zip checkbox.
        createSelectionGroup(composite);

        createTargetSelector(composite);
        createOptionsGroup(composite);
        setControl(composite);

        if (fSelection != null) {
            setupBasedOnInitialSelections();
        }

        checkForCompleteness();
        Dialog.applyDialogFont(composite);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(getShell(),
                "dbedit.ui.export_tables");
    }
    
    protected void createSelectionGroup(Composite parent) {
          // The tree and the list each get their own content and label provider; checked list
          // items are what getCheckedElements returns and what checkForCompleteness counts.
          fGroup = Util.getTreeAndListGroup(parent,
              DbEditCore.getDataspace().getRoot(),
                new DbElementContentProvider(224,false),
                new DbElementLabelProvider(),
                new DbElementContentProvider(256,false),
                new DbElementLabelProvider(), SWT.NONE);

        if (fGroup == null)
            return;

        fGroup.addCheckStateListener(new ICheckStateListener() {
            public void checkStateChanged(CheckStateChangedEvent event) {
                checkForCompleteness();
            }
        });
        // populate the view
        fGroup.updateSelections(new HashMap());
    }
    
    protected void createTargetSelector(Composite parent) {
        Label label = new Label(parent, SWT.NONE);
        label
                .setText(WizardMessages
                        .getString("TableExport.dest_text"));
        GridData data = new GridData();
        data.horizontalSpan = 2;
        label.setLayoutData(data);
        
        Composite buttons = new Composite(parent,SWT.NONE);
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalSpan = 2;
        buttons.setLayoutData(data);
        buttons.setLayout(new GridLayout(2,false));
        
        fTargetDirectory = new Combo(buttons, SWT.NONE);
        fTargetDirectory.setLayoutData(new GridData(
                GridData.FILL_HORIZONTAL));

        // Loads the stored target into fMru before the loop, so the first page of a session still
        // offers the last saved path.
        readDialogSettings();
        for (Iterator it = fMru.iterator(); it.hasNext();)
            fTargetDirectory.add(((Options) it.next()).path);

        fTargetDirectory.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                checkForCompleteness();
            }
        });

        // Choosing a recent entry restores the zip flag it was saved with; the first entry with a
        // matching path wins, and text that matches no entry leaves the checkbox unchanged.
        fTargetDirectory.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                String t = fTargetDirectory.getText();
                for (Iterator it = fMru.iterator(); it.hasNext();) {
                    Options opt = (Options) it.next();
                    if (t.equals(opt.path)) {
                        btnZip.setSelection(opt.zipped);
                        break;
                    }
                }
           }
        });

        Button browseButton = new Button(buttons, SWT.PUSH);
        browseButton.setText(WizardMessages
                        .getString("TableExport.browse_text"));
        browseButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // A null result means the dialog was cancelled, so the current text is kept.
                String selectedDirectoryName = promptSourceDialog();
                if (selectedDirectoryName != null) {
                    fTargetDirectory
                            .setText(selectedDirectoryName);
                }
            }
        });
        data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        data.heightHint = convertVerticalDLUsToPixels(IDialogConstants.BUTTON_HEIGHT);
        int widthHint = convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
        // The button is at least the standard dialog button width but grows to fit its label; for
        // example, a standard width of 75 pixels and a label needing 90 gives 90.
        data.widthHint = Math.max(widthHint, browseButton.computeSize(
                SWT.DEFAULT, SWT.DEFAULT, true).x);
        browseButton.setLayoutData(data);
    }

    /**
     * Opens a save-file dialog when zipping, since the target is then a single file, and a
     * directory dialog otherwise; either dialog starts at the current combo text and returns the
     * chosen path or null.
     */
    final String promptSourceDialog() {
        if (btnZip.getSelection()) {
            FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
            fd.setFileName(fTargetDirectory.getText());
            return fd.open();
        } else {
            DirectoryDialog dd = new DirectoryDialog(getShell());
            dd.setFilterPath(fTargetDirectory.getText());
            return dd.open();            
        }
    }

    protected void createOptionsGroup(Composite parent) {
        Group grp = new Group(parent, SWT.NONE);
        grp.setText(WizardMessages
                .getString("TableExport.options_text"));

        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalSpan = 2;
        grp.setLayoutData(data);
        grp.setLayout(new GridLayout(2, true));

        btnOverwrite = new Button(grp, SWT.CHECK);
        btnOverwrite
                .setText(WizardMessages
                        .getString("TableExport.overwrite_text"));

        btnZip = new Button(grp, SWT.CHECK);
        btnZip.setText(WizardMessages
                .getString("TableExport.zip_text"));

        // Registers the page itself, so toggling zip reaches handleEvent and refreshes the warning
        // text.
        btnZip.addListener(SWT.Selection, this);
    }

    protected boolean checkForCompleteness() {
        // The page is marked incomplete first, so every early return leaves it incomplete.
        setPageComplete(false);

        // With nothing checked, the method returns without touching the message, so any earlier
        // warning stays visible.
        if (fGroup.getAllCheckedListItems().size() == 0) {
            return false;
        }

        // Whitespace-only text counts as empty; the warning names a file or a directory depending
        // on the zip checkbox.
        if (fTargetDirectory.getText().trim().length() == 0) {
            String message = null;
            if (btnZip.getSelection()) {
                message = WizardMessages
                        .getString("TableExport.target_file_msg");
            } else {
                message = WizardMessages
                        .getString("TableExport.target_dir_msg");}

            setMessage(message, IMessageProvider.WARNING);
            return false;
        }
        setMessage(null);
        setPageComplete(true);
        return true;
    }

    public IDbElement[] getCheckedElements() {
        List objects = fGroup.getAllCheckedListItems();
        // Every checked list item must be an IDbElement, otherwise toArray throws
        // ArrayStoreException.
        return (IDbElement[]) objects.toArray(new IDbElement[objects
                .size()]);
    }

    public String getTargetPath() {
        // Returns the raw combo text, untrimmed, which may be a directory or a zip file path.
        return fTargetDirectory.getText();
    }

    public boolean isZipFiles() {
        return btnZip.getSelection();
    }

    public boolean isOverwrite() {
        return btnOverwrite.getSelection();
    }

    protected void setupBasedOnInitialSelections() {
        // Objects that are not IDbElement are skipped, and element types matching none of the
        // cases are left unchecked.
        for (Iterator i = fSelection.iterator(); i.hasNext();) {
            Object o = i.next();
            if (!(o instanceof IDbElement)) {
                continue;
            }
            IDbElement res = (IDbElement) o;

            // container types are checked in the tree, tables in the list
            switch (res.getType()) {
            case 32:
            case 64:
            case 128:
                fGroup.initialCheckTreeItem(o);
                break;
            case 256:
                fGroup.initialCheckListItem(o);
                break;
            }
        }
    }
    
    protected void readDialogSettings() {
        if (fMru.size() > 0)  // read MRU only once during a session
            return;
        
        // Only one path and zip flag are stored, so at most one entry is added here; a missing
        // section or path leaves fMru empty, and the next page tries again.
        IDialogSettings ds = DbEditPlugin.getDefault().getDialogSettings();
        IDialogSettings exports = ds.getSection(KEY_SECTION);
        if (exports == null)
            return;

        String path = exports.get(KEY_PATH);
        if (path == null)
            return;
        
        TableExportWizardPage.Options opt = new TableExportWizardPage.Options(
                path, exports.getBoolean(KEY_ZIP));
        fMru.add(0, opt);
    }
    
    public void saveDialogSettings() {
        TableExportWizardPage.Options opt = new TableExportWizardPage.Options(
                getTargetPath(), btnZip.getSelection());
        // Removing by path first moves an existing entry to the front instead of duplicating it;
        // for example, with a recent list of [a, b], saving b gives [b, a], and b's new zip flag
        // replaces the old one.
        fMru.remove(opt);
        fMru.add(0, opt);

        IDialogSettings ds = DbEditPlugin.getDefault().getDialogSettings();
        // Only the newest target goes into the dialog settings; the rest of fMru lasts for the
        // session only.
        IDialogSettings exports = ds.addNewSection(KEY_SECTION);
        exports.put(KEY_PATH, opt.path);
        exports.put(KEY_ZIP, opt.zipped);
    }

    public void handleEvent(Event event) {
        // Only the zip checkbox is registered here, and toggling it switches between the file and
        // directory warnings.
        if (event.widget == btnZip)
            checkForCompleteness();
    }

}
