/*
 * Builds the preference page for the editor plugin: check boxes for warning before insert, update
 * and delete submits, for the shortcut row and its automatic mode, for basic update, and for
 * showing primary keys, foreign keys and indexes. Values live in two stores: the UI plugin's store
 * holds the warning and shortcut keys, and the core plugin's preferences hold the rest.
 * createContents builds the widgets and then loads them. performOk writes both stores, and
 * performDefaults refills the widgets from defaults without saving anything. Static accessors let
 * other code read the UI-side settings without an instance of the page.
 */
package dbedit.ui;

import dbedit.core.DbEditCore;
import dbedit.ui.internal.SharedMessages;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class DbEditPreferencePage extends PreferencePage
    implements IWorkbenchPreferencePage
{
    private Button   btnInsert;
    private Button   btnUpdate;
    private Button   btnDelete;
    private Button   btnBasic;
    /**
     * Package-visible, unlike the other buttons. The listener below reads the shortcut row box so
     * that the automatic shortcut box is enabled only while the shortcut row box is checked.
     */
    Button  btnShortcutRow;
    Button  btnAutoShortcut;
    private Button   btnShowPrimary;
    private Button   btnShowForeign;
    private Button   btnShowIndexes;
    
    /**
     * Keys in the UI plugin's store. The two shortcut keys are also passed to SharedMessages as
     * the message keys for their check box labels.
     */
    private static final String WARN_BEFORE_INSERT = "warn_before_insert";
    private static final String WARN_BEFORE_UPDATE = "warn_before_update";
    private static final String WARN_BEFORE_DELETE = "warn_before_delete";
    private static final String SHORTCUT_ROW       = "shortcut_row";
    private static final String AUTO_SHORTCUT      = "auto_shortcut";
        
    /**
     * Lays out a two-column grid in which the shortcut group, the basic-update box, the warning
     * group and the column-elements group each span both columns. setWidgetValues must run after
     * every button exists, because it dereferences all of them.
     */
    protected Control createContents(Composite parent) {
        initializeDialogUnits(parent);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "dbedit.ui.dbedit_preferences");
        Group group;
        GridData grid;
        
        createLabel(parent,SharedMessages.getString("DbEditPreferencePage.header_label"),1);
        
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.marginWidth = 0;
        composite.setLayout(layout);
        grid = new GridData(GridData.GRAB_VERTICAL|GridData.GRAB_HORIZONTAL|GridData.FILL_BOTH);
        composite.setLayoutData(grid);
        
        group = new Group(composite,SWT.NONE);
        group.setLayout(new GridLayout(2,false));
        grid = new GridData(GridData.FILL_HORIZONTAL);
        grid.horizontalSpan = 2;
        group.setLayoutData(grid);
        group.setText(SharedMessages.getString("DbEditPreferencePage.shortcut.group.label"));
        btnShortcutRow = createCheckbox(group,SharedMessages.getString(SHORTCUT_ROW),
                "dbedit.ui.shortcut_row", 2);
        // Keeps the automatic box enabled only while the shortcut row box is checked, the same
        // rule that setWidgetValues and performDefaults apply when they load values.
        btnShortcutRow.addSelectionListener(new SelectionAdapter(){
            public void widgetSelected(SelectionEvent e) {
                btnAutoShortcut.setEnabled(btnShortcutRow.getSelection());
            }
        });
        // Fills the first cell of the group's next row, so the automatic box sits indented in the
        // second column under the shortcut row box.
        createLabel(group,"    ",1);
        btnAutoShortcut = createCheckbox(group,SharedMessages.getString(AUTO_SHORTCUT),
                "dbedit.ui.auto_shortcut", 1);
        
        // Takes one cell of the outer grid. The two-column basic-update box that follows cannot
        // fit beside it, so that box starts a new row.
        createLabel(composite,"    ",1);
        
        this.btnBasic = createCheckbox(composite, 
                SharedMessages.getString("basic_update"),
        		"dbedit.ui.basic_update", 2);
        
        // Blank cell spanning both columns, giving an empty row between sections.
        createLabel(composite,"",2);
        
        grid = new GridData(GridData.FILL_HORIZONTAL);
        grid.horizontalSpan = 2;
        group = new Group(composite, SWT.NONE);
        group.setText(SharedMessages.getString("warn_before_submit"));
        group.setLayoutData(grid);
        group.setLayout(new GridLayout());
        btnInsert = createCheckbox(group,
        	SharedMessages.getString("SQL_&INSERT"), 
        	"dbedit.ui.warn_before_insert",
        	1);
        btnUpdate = createCheckbox(group, SharedMessages.getString("SQL_&UPDATE"),
        		"dbedit.ui.warn_before_update",1);
        btnDelete = createCheckbox(group, SharedMessages.getString("SQL_D&ELETE/DROP"),
        	"dbedit.ui.warn_before_delete",1);
        
        createLabel(composite,"",2);
        
        // Warns only when a box ends up unchecked after a click. The user's choice stands, since
        // nothing resets the selection. This handler is added to the update and delete boxes only.
        SelectionListener handler = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent evt) {
            	if (!((Button)evt.widget).getSelection()) {
            		MessageDialog.openWarning(getShell(),
                        SharedMessages.getString("DbEditPreferencePage.attention.title"),
                        SharedMessages.getString("DbEditPreferencePage.turn_off_confirm_warning.msg"));
            	}
            }
        };
        btnUpdate.addSelectionListener(handler);
        btnDelete.addSelectionListener(handler);
        

        grid = new GridData(GridData.FILL_HORIZONTAL);
        grid.horizontalSpan = 2;
        Group sub = new Group(composite, SWT.NONE);
        sub.setText(SharedMessages.getString("show_column_elements"));
        sub.setLayoutData(grid);
        sub.setLayout(new GridLayout());
        btnShowPrimary = createCheckbox(sub, 
                SharedMessages.getString("show_primary_keys"),
                "dbedit.ui.show_primary_keys", 1);
        btnShowForeign = createCheckbox(sub, 
        	SharedMessages.getString("show_foreign_keys"), 
        	"dbedit.ui.show_foreign_keys",
        	1);
        btnShowIndexes = createCheckbox(sub,
        	SharedMessages.getString("show_indexes"),
        	"dbedit.ui.show_indexes",
        	1);
        // Two-column row under the three boxes, with a title in the banner font beside the note
        // text.
        Composite note = new Composite(sub,SWT.NONE);
        layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        note.setLayout(layout);
        note.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Label noteTitle = new Label(note,SWT.NONE);
        noteTitle.setText(SharedMessages.getString("DbEditPreferencePage.note_label"));
        noteTitle.setFont(JFaceResources.getBannerFont());
        Label noteText = new Label(note,SWT.NONE);
        noteText.setText(SharedMessages.getString("DbEditPreferencePage.note_text"));
        
        setWidgetValues();
        
        Dialog.applyDialogFont(composite);
        return composite;
    }
    
    /**
     * Loads each box from its own store: the warning and shortcut keys from the page's store, and
     * the others from the core plugin's preferences.
     */
    private void setWidgetValues() {
        IPreferenceStore store = getPreferenceStore();
        
        btnDelete.setSelection(store.getBoolean(WARN_BEFORE_DELETE));
        btnInsert.setSelection(store.getBoolean(WARN_BEFORE_INSERT));
        btnUpdate.setSelection(store.getBoolean(WARN_BEFORE_UPDATE));
        btnShortcutRow.setSelection(store.getBoolean(SHORTCUT_ROW));
        btnAutoShortcut.setSelection(store.getBoolean(AUTO_SHORTCUT));
        // SWT's setSelection fires no selection event, so the listener above does not run here and
        // the enabled state must be synced by hand.
        btnAutoShortcut.setEnabled(btnShortcutRow.getSelection());
        
        Preferences store2 = DbEditCore.getDefault().getPluginPreferences();
        
        btnBasic.setSelection(store2.getBoolean("basic_update"));
        btnShowPrimary.setSelection(store2.getBoolean("show_primary_keys"));
        btnShowForeign.setSelection(store2.getBoolean("show_foreign_keys"));
        btnShowIndexes.setSelection(store2.getBoolean("show_indexes"));
    }

    public void init(IWorkbench workbench) {
    }
    
    /**
     * Supplies the UI plugin's store as the page's store. The static accessors below read the same
     * store, so they see what performOk writes.
     */
    protected IPreferenceStore doGetPreferenceStore() {
        return DbEditPlugin.getDefault().getPreferenceStore();        
    }
    
    /**
     * Copies every box into its store. This is the only method here that writes preferences;
     * performDefaults and the listeners change only widgets.
     */
    public boolean performOk() {
        IPreferenceStore store = getPreferenceStore();

        store.setValue(WARN_BEFORE_INSERT,btnInsert.getSelection());
        store.setValue(WARN_BEFORE_UPDATE,btnUpdate.getSelection());
        store.setValue(WARN_BEFORE_DELETE,btnDelete.getSelection());
        store.setValue(SHORTCUT_ROW,btnShortcutRow.getSelection());
        store.setValue(AUTO_SHORTCUT,btnAutoShortcut.getSelection());
        
        Preferences store2 = DbEditCore.getDefault().getPluginPreferences();
        
        store2.setValue("basic_update", btnBasic.getSelection());
        store2.setValue("show_primary_keys",btnShowPrimary.getSelection());
        store2.setValue("show_foreign_keys",btnShowForeign.getSelection());
        store2.setValue("show_indexes", btnShowIndexes.getSelection());

        // Returns the superclass's answer as the page's result for OK.
        return super.performOk();
    }
    
    /**
     * Creates a check box that spans hspan columns of its GridLayout parent and registers its
     * context help id.
     */
    private Button createCheckbox(Composite parent, String text,String helpId,int hspan) {
        Button button = new Button(parent,SWT.CHECK);
        button.setText(text);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(button, helpId);
        GridData grid = new GridData();
        grid.horizontalSpan = hspan;
        button.setLayoutData(grid);
        return button;
    }
    
    /**
     * Used both for visible text and, with blank text, as a spacer cell.
     */
    private Label createLabel(Composite parent,String text,int hspan) {
    	Label label = new Label(parent,SWT.NONE);
    	label.setText(text);
        GridData grid = new GridData();
        grid.horizontalSpan = hspan;
        label.setLayoutData(grid);
        return label;
    }
    
    
    /**
     * Shows default values without storing them. They take effect only if performOk runs
     * afterward.
     */
    protected void performDefaults() {
        IPreferenceStore store = getPreferenceStore();

        btnDelete.setSelection(store.getDefaultBoolean(WARN_BEFORE_DELETE));
        btnInsert.setSelection(store.getDefaultBoolean(WARN_BEFORE_INSERT));
        btnUpdate.setSelection(store.getDefaultBoolean(WARN_BEFORE_UPDATE));
        btnShortcutRow.setSelection(store.getDefaultBoolean(SHORTCUT_ROW));
        btnAutoShortcut.setSelection(store.getDefaultBoolean(AUTO_SHORTCUT));
        // Needed for the same reason as in setWidgetValues, because a programmatic selection does
        // not notify the listener.
        btnAutoShortcut.setEnabled(btnShortcutRow.getSelection());
        
        Preferences store2 = DbEditCore.getDefault().getPluginPreferences();
        btnBasic.setSelection(store2.getDefaultBoolean("basic_update"));
        btnShowPrimary.setSelection(store2.getDefaultBoolean("show_primary_keys"));
        btnShowForeign.setSelection(store2.getDefaultBoolean("show_foreign_keys"));
        btnShowIndexes.setSelection(store2.getDefaultBoolean("show_indexes"));        

        super.performDefaults();
    }

    /**
     * Reads the UI plugin's store directly, so it returns the stored value and never the unsaved
     * state of an open page.
     */
    public static boolean warnBeforeDelete() {
        IPreferenceStore store = DbEditPlugin.getDefault().getPreferenceStore();
        return store.getBoolean(WARN_BEFORE_DELETE);
    }
    
    public static boolean warnBeforeInsert() {
        IPreferenceStore store = DbEditPlugin.getDefault().getPreferenceStore();
        return store.getBoolean(WARN_BEFORE_INSERT);
    }
    
    public static boolean warnBeforeUpdate() {
        IPreferenceStore store = DbEditPlugin.getDefault().getPreferenceStore();
        return store.getBoolean(WARN_BEFORE_UPDATE);
    }    
    
    public static boolean showShortcutRow() {
        IPreferenceStore store = DbEditPlugin.getDefault().getPreferenceStore();
        return store.getBoolean(SHORTCUT_ROW);
    }
    
    public static boolean autoShortcut() {
        IPreferenceStore store = DbEditPlugin.getDefault().getPreferenceStore();
        return store.getBoolean(AUTO_SHORTCUT);
    }
}
