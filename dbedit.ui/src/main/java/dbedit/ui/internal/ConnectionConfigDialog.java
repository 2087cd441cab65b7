/*
 * Dialog for browsing, creating, editing and deleting saved database connection settings, and for
 * choosing one to connect to. Selecting a row in the left list loads that entry's Configuration
 * into the tabbed edit area through updateWidgetsFromConfiguration. Apply, Connect or a Yes in the
 * save prompt writes the widgets back through updateConfigurationFromWidgets and stores the
 * password map through ConfigureConnectionsAction. Each edit compares the widgets with the loaded
 * configuration to enable or disable Apply and Revert, and canClose guards a switch away from
 * unsaved edits. Classpath edits set pathChanged, which later starts a background driver search
 * whose results are cached in the dialog settings under the configuration name.
 */
package dbedit.ui.internal;

import dbedit.core.DbEditCore;
import dbedit.core.IConfigManager;
import dbedit.core.IConfiguration;
import dbedit.core.IDatabase;
import dbedit.internal.core.Configuration;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.DbElementContentProvider;
import dbedit.ui.DbElementLabelProvider;
import dbedit.ui.Images;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.WorkbenchViewerSorter;

/**
 * The configuration field holds the entry being edited; updateWidgetsFromConfiguration,
 * isConfigurationEqualToWidgets and getSelectedFavorite read it directly, so they must only run
 * while it is set.
 */
public class ConnectionConfigDialog extends TitleAreaDialog
{
	/**
	 * Ensure TabItems use the space they need without specifying more than the available room.
	 */
	private static class TabFolderLayout extends Layout {
		final ConnectionConfigDialog dialog;
		
		TabFolderLayout(ConnectionConfigDialog dialog) {
			this.dialog = dialog;
		}
		
		/**
		 * Preferred size is the largest preferred width and the largest preferred height over all
		 * pages, so the folder fits its biggest tab; a given hint replaces the matching dimension.
		 * Example: pages of 300x120 and 250x200 with no hints give 300x200; with wHint 330 the
		 * result is 330x200.
		 */
		protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
			// When both hints are given, the children are not measured at all.
			if (wHint != SWT.DEFAULT && hHint != SWT.DEFAULT)
	            return new Point(wHint, hHint);

	        Control[] children = composite.getChildren();
	        int count = children.length;
	        int maxWidth = 0, maxHeight = 0;
	        for (int i = 0; i < count; i++) {
	            Control child = children[i];
	            Point pt = child.computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
	            maxWidth = Math.max(maxWidth, pt.x);
	            maxHeight = Math.max(maxHeight, pt.y);
	        }
	        if (wHint != SWT.DEFAULT)
	            maxWidth = wHint;
	        if (hHint != SWT.DEFAULT)
	            maxHeight = hHint;
	        return new Point(maxWidth, maxHeight);
        }

		/**
		 * Every page gets the whole client area; the TabFolder shows only the selected page, so
		 * stacking them at the same bounds is enough.
		 */
		protected void layout(Composite composite, boolean flushCache) {
			Rectangle rect = composite.getClientArea();
            Control[] children = composite.getChildren();
            for (int i = 0; i < children.length; i++) {
                children[i].setBounds(rect);
            }
        }
    }

	/**
	 * Shared by the text fields and the driver combo; it routes to handleWidgetModified, which
	 * does nothing while modifyHandlerEnabled is false.
	 */
	private  ModifyListener modifyHandler = new ModifyListener() {
		public void modifyText(ModifyEvent evt) {
			handleWidgetModified();
		}
	};
	/**
	 * Selection listener on the favorites list that can veto a change: handleSelectionChange
	 * returns false when the user cancels the unsaved-changes prompt, and the list is then put
	 * back to the previous selection.
	 */
	private  ISelectionChangedListener selectionChangeHandler = new ISelectionChangedListener() {
		// Last accepted selection; while it is still null a vetoed change is not undone and the
		// new selection stays shown.
		private ISelection prevSelection;

		public void selectionChanged(SelectionChangedEvent evt) {
			IStructuredSelection selection = (IStructuredSelection)evt.getSelection();
			// An event for an unchanged selection would otherwise run the save prompt again.
			if (selection.equals(prevSelection))
				return;
			// The restore goes through setSelectionWithoutHandler so this listener is not
			// re-entered by its own setSelection.
			if (!handleSelectionChange(selection)&& prevSelection != null)
				setSelectionWithoutHandler(favorList, prevSelection, this);
			else
				prevSelection = selection;
		}
	};
	
	/**
	 * Consecutive ids from 1025 to 1037, one per custom button; JFace createButton stores the id
	 * on the button and buttonPressed dispatches on it.
	 */
	protected static final int ID_BUTTON_CONNECT = 1025;
	protected static final int ID_BUTTON_CLOSE = ID_BUTTON_CONNECT + 1;
	protected static final int ID_BUTTON_NEW = ID_BUTTON_CLOSE + 1;
	protected static final int ID_BUTTON_DELETE = ID_BUTTON_NEW + 1;
	protected static final int ID_BUTTON_APPLY= ID_BUTTON_DELETE + 1;
	protected static final int ID_BUTTON_REVERT = ID_BUTTON_APPLY + 1;
	protected static final int ID_BUTTON_ADD= ID_BUTTON_REVERT + 1;
	protected static final int ID_BUTTON_EDIT = ID_BUTTON_ADD + 1;
	protected static final int ID_BUTTON_REMOVE = ID_BUTTON_EDIT + 1;
	protected static final int ID_BUTTON_ADDARCH = ID_BUTTON_REMOVE + 1;
	protected static final int ID_BUTTON_ADDIR = ID_BUTTON_ADDARCH + 1;
	protected static final int ID_BUTTON_EDPATH = ID_BUTTON_ADDIR + 1;
	protected static final int ID_BUTTON_CLPRMV = ID_BUTTON_EDPATH + 1;

	/**
	 * Name of the dialog-settings section; the constructor creates it on first use.
	 */
	private static final String KEY_SECTION = "connectionConfig"; //$NON-NLS-1$

	/**
	 * After construction this is the connectionConfig section, which maps each configuration name
	 * to the driver class names last found on its classpath.
	 */
	private IDialogSettings settings;
	/**
	 * Lists the databases under the dataspace root; its selection decides which Configuration is
	 * loaded.
	 */
	private TableViewer favorList;
	/**
	 * Name/value rows of the non-special additional properties, in the order the configuration
	 * returned their keys.
	 */
	Table propList;
	/**
	 * One row per classpath entry; the table's data slot holds the row being edited in place, and
	 * that row's data slot holds its Text editor.
	 */
	Table pathList;
	
	private Button btnApply;
	private Button btnRevert;
	private Button btnDelete;
	private Button btnConnect;
	private Button btnEdit;
	private Button btnRemove;
	private Button btnSavePwd;
	private Button btnEditPath;
	private Button btnClpRemove;
	private Button btnAutoCommit;
	private Button btnScrollable;
	Button btnQuotes;
	
	private Combo comboDriver;
	private Text txtName;
	Text txtUrl;
	Text txtUser;
	private Text txtPasswd;
	Text txtSchema;
	Text txtQuotes;

	private Control editArea;
	/**
	 * Name of the entry to select once the buttons exist; null selects the first row.
	 */
	private String initialSelection;

	/**
	 * Set by classpath edits and cleared only after a completed driver search in
	 * handlePathChanged; tab switches and applyPropertyValues check it.
	 */
	boolean pathChanged;
	/**
	 * False while widgets are being filled from a configuration, so the resulting modify events do
	 * not recompute Apply and Revert; it starts false until handleSelectionChange loads the first
	 * entry.
	 */
	private boolean modifyHandlerEnabled;
	/**
	 * The entry being edited; null while zero or several entries are selected.
	 */
	private Configuration configuration;
	/**
	 * Source of sample URLs for guessUrlFromDriverClass.
	 */
	private UrlTemplates urlTemplates = new UrlTemplates();

	/**
	 * Preselects the bookmark with this name; the lookup happens later in
	 * createButtonsForButtonBar.
	 */
	public ConnectionConfigDialog(Shell parentShell, String initialSelectedFavorite) {
		this(parentShell);
		initialSelection = initialSelectedFavorite;
	}
	
	public ConnectionConfigDialog(Shell parentShell) {
		super(parentShell);
		settings = DbEditPlugin.getDefault().getDialogSettings();
		// Reuses the plugin's section if present, otherwise adds it, so settings points at a
		// section after construction.
		IDialogSettings dialogSettings = settings.getSection(KEY_SECTION);
		if (dialogSettings == null) {
			dialogSettings = settings.addNewSection(KEY_SECTION);
		}
		settings = dialogSettings;
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(SharedMessages.getString("connection.config.title"));
	}
	
	/**
	 * Builds a two-column grid: the favorites list on the left, the edit area filling the rest,
	 * and a separator spanning both columns above the button bar.
	 */
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite)super.createDialogArea(parent);
		Composite main = new Composite(composite,SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.marginHeight = 5;
		gridLayout.marginWidth = 0;
		main.setLayout(gridLayout);
		main.setLayoutData(new GridData(GridData.FILL_BOTH));

		setTitle(SharedMessages.getString("connection.config.banner")); 
		setTitleImage(Images.getImage("icons/full/wizban/newconnect_wizban.gif")); //$NON-NLS-1$
		setMessage(null);

		Composite favoritesArea = createFavoritesArea(main);
		favoritesArea.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		Composite editArea = createEditArea(main);
		editArea.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label separator = new Label(main, SWT.HORIZONTAL | SWT.SEPARATOR);
		GridData grid = new GridData(GridData.FILL_HORIZONTAL);
		grid.horizontalSpan = 2;
		separator.setLayoutData(grid);

		Dialog.applyDialogFont(composite);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, "dbedit.ui.connectionConfig"); //$NON-NLS-1$
		return composite;
	}
	
	/**
	 * Runs after createDialogArea, so favorList exists; the initial selection is set here, after
	 * btnConnect is created, because setting it fires handleSelectionChange, which updates
	 * btnConnect and loads the entry.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		btnConnect = createButton(parent, ID_BUTTON_CONNECT, SharedMessages.getString("connection.btn.connect"), true);
		createButton(parent, ID_BUTTON_CLOSE, SharedMessages.getString("connection.btn.close"), false);
		// If the lookup yields null, the selection is empty and the edit area is hidden.
		Object selectedElement = initialSelection != null
			? (Object)DbEditCore.getDataspace().getRoot().getDatabase(initialSelection)
			: favorList.getElementAt(0);
		favorList.setSelection(selectedElement != null
			? (ISelection)new StructuredSelection(selectedElement)
			: (ISelection)StructuredSelection.EMPTY, true);
		// The freshly loaded entry matches the widgets, so Apply and Revert start disabled.
		updateApplyAndRevertButton(false);
	}

	/**
	 * The layout starts with three columns, but each JFace createButton call adds one, so after
	 * New and Delete it has five; the label spans three, and the list, spanning five, wraps onto a
	 * row of its own above the buttons.
	 */
	protected Composite createFavoritesArea(Composite parent) {
		Composite composite = new Composite(parent,SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 5;
		composite.setLayout(gridLayout);
		Label treeLabel = new Label(composite, SWT.NONE);
		treeLabel.setText(SharedMessages.getString("connection.config.bookmarks")); 
		GridData grid = new GridData();
		grid.horizontalSpan = 3;
		treeLabel.setLayoutData (grid);

		favorList = new TableViewer(composite);
		favorList.setContentProvider(new DbElementContentProvider());
		favorList.setSorter(new WorkbenchViewerSorter());
		favorList.setLabelProvider(new DbElementLabelProvider(new ILabelDecorator[0]));
		favorList.setInput(DbEditCore.getDataspace().getRoot());
		grid = new GridData(GridData.FILL_BOTH);
		// Preferred width and height are one row height each; FILL_BOTH lets the list take
		// whatever space the grid gives it.
		grid.widthHint =  favorList.getTable().getItemHeight();
		grid.heightHint =  favorList.getTable().getItemHeight();
		grid.horizontalSpan = 5;
		favorList.getControl().setLayoutData (grid);
		favorList.addSelectionChangedListener(selectionChangeHandler);
		// Double-clicking connects only when exactly one entry is selected.
		favorList.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent evt) {
				if (((IStructuredSelection)evt.getSelection()).size() == 1)
					handleConnectPressed();
			}
		});
		
		// The Delete key runs the same prompts and removal as the Delete button.
		favorList.getControl().addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent evt) {
				if (evt.character == SWT.DEL)
					handleDeletePressed();
			}
		});

		// The New button's handle is not kept because its enabled state is never changed.
		createButton(composite,ID_BUTTON_NEW, SharedMessages.getString("connection.btn.new"),false);
		btnDelete = createButton(composite,ID_BUTTON_DELETE, SharedMessages.getString("connection.btn.delete"),false);
		return composite;
	}

	/**
	 * Builds the name field, the four-tab folder and the Apply/Revert row; editArea keeps the
	 * inner composite so handleSelectionChange can hide all editors at once.
	 */
	protected Composite  createEditArea(Composite parent)
	{	
		Composite composite = new Composite(parent,SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		composite.setLayout(gridLayout);		
		Composite editComp = new Composite(composite,SWT.NONE);
		editArea = editComp;
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 5;
		editComp.setLayout(gridLayout);		
		editComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		Label labelName = new Label(editComp, SWT.LEFT | SWT.HORIZONTAL);
		labelName.setText(SharedMessages.getString("connection.name")); 
		GridData grid = new GridData(SWT.BEGINNING);
		labelName.setLayoutData (grid);
		txtName = createText(editComp,1);
		txtName.addModifyListener(modifyHandler);
		Label spacer = new Label(editComp, SWT.NONE);
		grid = new GridData();
		grid.horizontalSpan = 2;
		spacer.setLayoutData (grid);

		Composite tabComposite = new Composite(editComp, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		tabComposite.setLayout(gridLayout);
		grid = new GridData(GridData.FILL_BOTH);
		grid.horizontalSpan = 2;
		tabComposite.setLayoutData(grid);
		TabFolder tabFolder = new TabFolder(tabComposite, SWT.NONE);
		// TabFolderLayout sizes the folder to its largest page, and the width hint sets its
		// preferred width to 330 pixels.
		tabFolder.setLayout(new TabFolderLayout(this));
		GridData data = new GridData(GridData.FILL_BOTH);
		data.widthHint = 330;
		tabFolder.setLayoutData(data);
		// Tab order follows these calls: common, path, specials, additional.
		createCommonTab(tabFolder);
		createPathTab(tabFolder);
		createSpecialsTab(tabFolder);
		createAdditionalTab(tabFolder);
		Composite buttonComp = new Composite(editComp, SWT.NONE);
		GridLayout buttonCompLayout = new GridLayout();
		buttonCompLayout.numColumns = 2;
		buttonComp.setLayout(buttonCompLayout);
		grid = new GridData(GridData.HORIZONTAL_ALIGN_END);
		grid.horizontalSpan = 2;
		buttonComp.setLayoutData (grid);
		btnApply = createButton(buttonComp,ID_BUTTON_APPLY, SharedMessages.getString("connection.btn.apply"),false);
		btnRevert= createButton(buttonComp,ID_BUTTON_REVERT, SharedMessages.getString("connection.btn.revert"),false);
		return composite;
	}
	
	//Most commonly used visible data on GUI
	protected TabItem createCommonTab(TabFolder parent)
	{
		// Driver, URL, user, schema and password fields in a four-column grid; each field spans
		// the three columns after its label, except the password, which leaves one column for the
		// save-password box.
		TabItem item = new TabItem(parent, SWT.NONE);
		item.setText(SharedMessages.getString("connection.btn.common"));
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(4, false));
		item.setControl(composite);
		
		createLabel(composite, SharedMessages.getString("jdbc_driver"));
		comboDriver = new Combo(composite, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 3;
		comboDriver.setLayoutData(data);
		comboDriver.addModifyListener(modifyHandler);
		// Choosing a driver from the list offers sample URLs when the URL is still empty.
		comboDriver.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				guessUrlFromDriverClass();
			}			
		});

		createLabel(composite, SharedMessages.getString("select_url"));
		txtUrl = createText(composite, 3);
		txtUrl.addModifyListener(modifyHandler);
		// Entering an empty URL field offers the samples too, which covers drivers that were typed
		// rather than chosen.
		txtUrl.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				guessUrlFromDriverClass();
			}			
		});
		
		createLabel(composite, SharedMessages.getString("user"));
		txtUser = createText(composite,3);
		txtUser.addModifyListener(modifyHandler);
		// Leaving the user field fills an empty schema with the user name; a schema already
		// entered is kept.
		txtUser.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				if (txtSchema.getText().length() == 0)
					txtSchema.setText(txtUser.getText());
			}
		});
		
		createLabel(composite, SharedMessages.getString("schema"));
		txtSchema = createText(composite, 3);
		txtSchema.addModifyListener(modifyHandler);

		createLabel(composite, SharedMessages.getString("password"));
		txtPasswd = createText(composite,2);
		txtPasswd.setEchoChar('*');
		txtPasswd.addModifyListener(modifyHandler);
		// When unchecked, the password field is disabled and the password is removed from the
		// stored map on apply.
		btnSavePwd = new Button(composite, SWT.CHECK);
		btnSavePwd.setText(SharedMessages.getString("save_password"));
		btnSavePwd.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		btnSavePwd.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				handleSavePasswordSelected();
			}
		});

		return item;
	}
	
	//Handling the additional properties form
	protected TabItem createAdditionalTab(TabFolder parent)
	{
		// Name/value table of the additional properties, with two equal-weight columns, and Add,
		// Edit and Remove buttons in a column beside it.
		TabItem item = new TabItem(parent, SWT.NONE);
		item.setText(SharedMessages.getString("connection.btn.additional"));
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		item.setControl(composite);
		
		propList = new Table(composite, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 30;
		propList.setLayoutData(data);
		TableLayout tableLayout = new TableLayout();
		tableLayout.addColumnData(new ColumnWeightData(50));
		tableLayout.addColumnData(new ColumnWeightData(50));
		propList.setLayout(tableLayout);
		propList.setLinesVisible(true);
        propList.setHeaderVisible(true);
		TableColumn c1 = new TableColumn(propList, SWT.LEFT);
		TableColumn c2 = new TableColumn(propList, SWT.LEFT);
		c1.setText(SharedMessages.getString("column.name"));
		c2.setText(SharedMessages.getString("column.value"));
		propList.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				handlePropertyListSelectionChanged();
			}
		});
		// Double-click edits the selected row; handleAddOrEditPressed returns at once unless
		// exactly one row is selected.
		propList.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				handleAddOrEditPressed(ID_BUTTON_EDIT);
			}
		});

		Composite compButtons = new Composite(composite, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, true);
		compButtons.setLayout(gridLayout);
		compButtons.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		createButton(compButtons, ID_BUTTON_ADD, SharedMessages.getString("button_Add"), false);
		btnEdit = createButton(compButtons, ID_BUTTON_EDIT, SharedMessages.getString("button_Edit"), false);
		btnRemove = createButton(compButtons, ID_BUTTON_REMOVE, SharedMessages.getString("button_Remove"), false);
		// Each createButton call added a column to this layout; resetting it to one stacks the
		// three buttons vertically.
		gridLayout.numColumns = 1;
		// btnEdit and btnRemove exist only now, so the initial enable state is set after they are
		// created.
		handlePropertyListSelectionChanged(); // Init button states

		return item;
	}

	//Handling the special connection properties
	protected TabItem createSpecialsTab(TabFolder parent)
	{
		// Check boxes for the three special properties, which updateWidgetsFromConfiguration and
		// updateConfigurationFromWidgets keep out of the additional-properties table.
		TabItem item = new TabItem(parent, SWT.NONE);
		item.setText(SharedMessages.getString("connection.btn.specials"));
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		item.setControl(composite);
		
		// One listener for all three boxes; it only recomputes Apply and Revert.
		SelectionListener handler = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleSpecialPropertyChanged();
			}
		};

		btnAutoCommit = new Button(composite, SWT.CHECK);
		btnAutoCommit.setText(SharedMessages.getString("connection.btn.autocommit"));
		btnAutoCommit.addSelectionListener(handler);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		btnAutoCommit.setLayoutData (data);
		
		btnScrollable = new Button(composite, SWT.CHECK);
		btnScrollable.setText(SharedMessages.getString("connection.btn.scrollable"));
		btnScrollable.addSelectionListener(handler);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		btnScrollable.setLayoutData (data);
		
		btnQuotes = new Button(composite, SWT.CHECK);
		btnQuotes.setText(SharedMessages.getString("connection.btn.quotes"));
		btnQuotes.addSelectionListener(handler);
		// Second listener on the quotes box: the override text is editable only while the box is
		// checked.
		btnQuotes.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				txtQuotes.setEnabled(btnQuotes.getSelection());
			}
		});
		txtQuotes = createText(composite, 1);
		txtQuotes.addModifyListener(modifyHandler);
		data = new GridData();
		data.widthHint = 20;
		txtQuotes.setLayoutData (data);
		
		return item;
	}

	//Handling the classpath elements
	protected TabItem createPathTab(TabFolder parent)
	{
		// Classpath table with one column, plus Add archive, Add directory, Edit and Remove
		// buttons.
		TabItem item = new TabItem(parent, SWT.NONE);
		item.setText(SharedMessages.getString("connection.btn.path"));
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		item.setControl(composite);

		pathList = new Table(composite, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 30;
		pathList.setLayoutData(data);
		TableLayout tableLayout = new TableLayout();
		tableLayout.addColumnData(new ColumnWeightData(100));
		pathList.setLayout(tableLayout);
		pathList.setLinesVisible(true);
        pathList.setHeaderVisible(true);
		TableColumn c1 = new TableColumn(pathList, SWT.LEFT);
		c1.setText(SharedMessages.getString("column.path"));

		/* This table implements the following table cell behavior:
		 * 	SLOWCLICK: on an item, edit this item in place
		 * 	SLOWCLICK: outside any item, add a new item and edit it
		 *  DOUBLECLICK: edit the selected item with the path dialog
		 *  INSERT KEY: append a new item and edit it
		 */
		pathList.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				handlePathListSelectionChanged();
			}
		});
		pathList.addMouseListener(new MouseAdapter() {
			// Time of the last counted mouse press; zero means the next press cannot start an
			// in-place edit.
			long lastTimeClicked;
			public void mouseDown(MouseEvent e) {
				final long time = System.currentTimeMillis();
				final long diff = time - lastTimeClicked;
				lastTimeClicked = time;
				// A slow click is a press 500 to 3000 ms after the previous one. Example: presses
				// at 10000 and 11200 ms differ by 1200, so the row is edited; a 300 ms gap belongs
				// to a double click and a 5000 ms gap counts as a new first click. The first press
				// ever compares against zero and is ignored.
				if (diff < 500 || diff > 3000)
					return;
				TableItem item = pathList.getItem(new Point(e.x, e.y));
				// Clicking below the last row appends an empty row and edits it.
				if (item == null) {
					item = addPathEntry(pathList, ""); //$NON-NLS-1$
				}
				editPath(item);
				lastTimeClicked = 0; /* don't also fire mouse double click */
			}
			public void mouseDoubleClick(MouseEvent e) {
				lastTimeClicked = 0; /* suppress fast click mouse handling */
				handleEditPathPressed();
			}
		});
		pathList.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				if (e.keyCode != SWT.INSERT) return;
				// Before appending, any in-place editor still open is committed so its text is not
				// lost.
				final TableItem item = (TableItem)pathList.getData();
				if (item != null && !item.isDisposed()) {
					final Text text = (Text)item.getData();
					if (text != null && !text.isDisposed()) {
						applyPath(item, text);
					}					
				}
				final TableItem item2 = addPathEntry(pathList, ""); //$NON-NLS-1$
				editPath(item2);
			}
		});
		// Switching the folder to any tab other than the classpath tab runs the driver search if
		// the classpath changed.
		parent.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				if (evt.item != item && pathChanged) {
					handlePathChanged();
				}
			}
		});
		Composite compButtons = new Composite(composite, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, true);
		compButtons.setLayout(gridLayout);
		compButtons.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		createButton(compButtons, ID_BUTTON_ADDARCH, SharedMessages.getString("button_Add_arch"), false);
		createButton(compButtons, ID_BUTTON_ADDIR, SharedMessages.getString("button_Add_dir"), false);
		btnEditPath = createButton(compButtons, ID_BUTTON_EDPATH, SharedMessages.getString("button_Edit"), false);
		btnClpRemove = createButton(compButtons, ID_BUTTON_CLPRMV, SharedMessages.getString("button_Remove"), false);
		// Reset after the createButton calls so the four buttons stack in one column.
		gridLayout.numColumns = 1;
		handlePathListSelectionChanged(); // Init button states

		return item;
	}
	
	protected Label createLabel(Composite parent, String text) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		return label;
	}

	/**
	 * Bordered text that fills its cell horizontally and spans hspan grid columns.
	 */
	protected Text createText(Composite parent,int hspan) {
		Text widget = new Text(parent,SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = hspan;
		widget.setLayoutData(data);
		return widget;		
	}
	
	/**
	 * The return code defaults to CANCEL so that only handleConnectPressed, which sets OK, makes
	 * the dialog report success.
	 */
	protected void buttonPressed(int buttonId) {
		setReturnCode(CANCEL);
		switch (buttonId) {
			case ID_BUTTON_CONNECT: {
				handleConnectPressed();
				break;
			}
			case ID_BUTTON_CLOSE:{
				handleClosePressed();
				break;
			}
			case ID_BUTTON_NEW:{
				handleNewPressed();
				break;
			}
			case ID_BUTTON_DELETE:{
				handleDeletePressed();
				break;
			}
			case ID_BUTTON_APPLY:{
				handleApplyPressed();
				break;
			}
			case ID_BUTTON_REVERT:{
				handleRevertPressed();
				break;
			}
			case ID_BUTTON_ADD:{
				handleAddOrEditPressed(buttonId);
				break;
			}
			case ID_BUTTON_EDIT:{
				handleAddOrEditPressed(buttonId);
				break;
			}
			case ID_BUTTON_REMOVE:{
				handleRemovePressed();
				break;
			}
			case ID_BUTTON_ADDARCH:{
				handleAddArchPressed();
				break;
			}
			case ID_BUTTON_ADDIR:{
				handleAddDirPressed();
				break;
			}
			case ID_BUTTON_EDPATH:{
				handleEditPathPressed();
				break;
			}
			case ID_BUTTON_CLPRMV:{
				handleRemovePathPressed();
				break;
			}
			// Ids not listed here go to the default Dialog handling.
			default:
				super.buttonPressed(buttonId);
		}
	}

	/**
	 * Returns true when nothing is loaded or the widgets still match the configuration; otherwise
	 * asks Yes/No/Cancel. Cancel returns false so the caller keeps its state, Yes saves through
	 * applyPropertyValues, and No returns true, leaving the edits to be replaced by the next load.
	 */
	private boolean canClose() {
		if (configuration == null || (configuration != null && isConfigurationEqualToWidgets()))
			return true;
		final int ret = new MessageDialog(
				getShell(),
				SharedMessages.getString("Save_Configuration"), //$NON-NLS-1$
				(Image)null, // accept the default window icon
				SharedMessages.getFormattedString("Configuration_changed",//$NON-NLS-1$
						new Object[] { txtName.getText() }),
						MessageDialog.QUESTION, new String[] {
						SharedMessages.getString("yes_label"), SharedMessages.getString("no_label"), //$NON-NLS-1$
						SharedMessages.getString("cancel_label") }, 0)
				.open();
		// index 2 is the cancel button
		if (ret == 2)
			return false;
		// Yes is button index 0, which equals MessageDialog.OK.
		if (ret == MessageDialog.OK) {
			applyPropertyValues();
		}
		return true;
	}
	
	/**
	 * Open a text box in the path table item enabling path editing
	 * @param item the item to edit
	 */
	final void editPath(final TableItem item) {
		// Only the edited row stays selected, and it is scrolled into view before the editor is
		// placed over its first cell.
		pathList.deselect(pathList.getSelectionIndices());
		pathList.select(pathList.indexOf(item));
		pathList.showItem(item);
		final Text text = new Text(pathList, SWT.LEFT);
		text.setText(item.getText());
		text.setBounds(item.getBounds(0));
		text.setFocus();
		// Both links are needed: the Insert key handler finds the open editor through the table's
		// data, and the row's data points to its Text.
		pathList.setData(item);
		item.setData(text);
		text.addTraverseListener(new TraverseListener() {
			/* Always ignore these keys */
			public void keyTraversed(TraverseEvent e) {
				// Enter and Escape must not traverse out of the editor, which would trigger the
				// dialog's default or cancel handling; keyReleased handles them instead.
				if (e.character == SWT.CR || e.character == SWT.ESC) {
					e.doit = false;
				}
				
			}});
		text.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				// Enter commits, Escape discards the typed text, and Insert commits and then
				// starts a new empty row.
				if (e.character == SWT.CR) {
					applyPath(item, text);
				} else if (e.character == SWT.ESC) {
					disposeEditControl(item, text);
				} else if (e.keyCode == SWT.INSERT) {
					applyPath(item, text);
					final TableItem item2 = addPathEntry(pathList, ""); //$NON-NLS-1$
					editPath(item2);
				}
			}});
		// Losing focus also commits, so clicking elsewhere keeps the typed path.
		text.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				applyPath(item, text);
			}
		});
	}

	/**
	 * Writes the edited text into the row, refreshes its icon for the new path, closes the editor
	 * and marks the classpath changed even if the text is the same.
	 */
	final void applyPath(final TableItem item, final Text text) {
		final String path = text.getText();
		item.setText(path);
		setPathEntryIcon(item, path);
		disposeEditControl(item, text);
		pathChanged = true;
		handlePathListSelectionChanged();
		updateApplyAndRevertButton(!(isConfigurationEqualToWidgets()));
	}

	/**
	 * The editor is always disposed; the row itself is disposed only when it is the last row and
	 * its trimmed text is empty, which drops a blank row added by a slow click or Insert and then
	 * left empty. Example: pressing Escape on a freshly appended row removes it.
	 */
	final void disposeEditControl(final TableItem item, final Text text) {
		final String path = text.getText().trim();
		text.dispose();
		item.setData(null);
		if (item == pathList.getItem(pathList.getItemCount() - 1) && path.length() == 0) {
			item.dispose();
			pathList.setData(null);
		}
	}

	/**
	 * Runs DriverSearcher on the current classpath in a forked, cancelable progress dialog; cargo
	 * is a one-slot array so the runnable can swap the input paths for the found driver names. If
	 * run throws, it returns with pathChanged still true, so the search runs again later.
	 */
	final void handlePathChanged() {
		final Object[] cargo = new Object[] { getClasspathFromWidget() };
		final IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor mon) { cargo[0] = DriverSearcher.searchForDrivers((String[])cargo[0], mon); }
		};
		try {
			new ProgressMonitorDialog(getShell()).run(true, true, op);
		} catch (Exception e1) {
			return;
		}
		final String[] drivers = (String[])cargo[0];
		// Cached under the configuration name; updateWidgetsFromConfiguration reads the same key
		// to refill the combo without searching again.
		settings.put(configuration.getName(), drivers);
		Utilities.fillCombo(comboDriver, drivers, comboDriver.getText());
		pathChanged = false;
	}
	
	/**
	 * Edit needs exactly one selected row, Remove at least one.
	 */
	final void handlePathListSelectionChanged() {
		final TableItem[] selection = pathList.getSelection();
		final boolean empty = selection.length == 0;
		final boolean oneSelected = selection.length == 1;
		btnEditPath.setEnabled(oneSelected);
		btnClpRemove.setEnabled(!empty);
	}
	/**
	 * Same rule for the property buttons: Edit with exactly one row selected, Remove with one or
	 * more.
	 */
	final void handlePropertyListSelectionChanged() {
		final TableItem[] selection = propList.getSelection();
		final boolean empty = selection.length == 0;
		final boolean oneSelected = selection.length == 1;
		btnEdit.setEnabled(oneSelected);
		btnRemove.setEnabled(!empty);
	}

	/**
	 * The password field is editable only while saving is checked; toggling counts as an edit
	 * because additionalEqual compares the box with the stored map.
	 */
	final void handleSavePasswordSelected() {
		txtPasswd.setEnabled(btnSavePwd.getSelection());
		updateApplyAndRevertButton(!(isConfigurationEqualToWidgets()));
	}

	final void handleSpecialPropertyChanged() {
		updateApplyAndRevertButton(!(isConfigurationEqualToWidgets()));
	}


	/**
	 * Updates buttons, then decides whether the new selection may replace the loaded entry; false
	 * vetoes it and makes the listener restore the old selection. Connect needs exactly one entry,
	 * Delete at least one. Zero or several entries hide the editors and drop configuration after
	 * the save prompt; a single entry is loaded after the same prompt.
	 */
	private boolean handleSelectionChange(IStructuredSelection selection) {
		boolean empty = selection.isEmpty(), oneSelected = selection.size() == 1, visible = !empty && oneSelected;
		btnDelete.setEnabled(!empty);
		btnConnect.setEnabled(oneSelected);
		// getFirstElement is null for an empty selection, so the button then reads Connect.
		IDatabase database = (IDatabase)selection.getFirstElement();
		btnConnect.setText(database != null && database.isConnected()
			? SharedMessages.getString("connection.btn.reconnect")
			: SharedMessages.getString("connection.btn.connect"));
		if (!visible) {
			if (!canClose())
				return false;
			configuration = null;
		}
		editArea.setVisible(visible);
		if (!oneSelected)
			return true;
		if (!canClose())
			return false;
		configuration = database != null ? (Configuration)database.getConfiguration() : null;
		// canClose may have saved through applyPropertyValues, whose refreshList selects the old
		// entry again; the new selection is restored here with the listener detached.
		setSelectionWithoutHandler(favorList, selection, selectionChangeHandler);
		// Keeps the fill-in below from counting as user edits.
		modifyHandlerEnabled = false;
		updateWidgetsFromConfiguration();
		modifyHandlerEnabled = true;
		handlePathListSelectionChanged();
		handlePropertyListSelectionChanged();
		return true;
	}

	/**
	 * Asks about unsaved edits first; Cancel in that prompt keeps the dialog open.
	 */
	private void handleClosePressed() {
		if (canClose()) {
			setReturnCode (CANCEL);
			close();
		}
	}

	/**
	 * Saves the widgets even when unchanged, then closes with OK so the caller can read
	 * getSelectedFavorite.
	 */
	private void handleConnectPressed() {
		applyPropertyValues();
		setReturnCode (OK);
		close();
	}

	private void handleApplyPressed() {
		applyPropertyValues();
	}

	/**
	 * Picks the first free name: the base text, then base (1), base (2) and so on, cutting back to
	 * the base length before each suffix. Example: with the base and base (1) taken, the loop
	 * tries base (1), then base (2), and stops there. The new entry copies the loaded
	 * configuration, or starts blank when none is loaded.
	 */
	private void handleNewPressed() {
		String newName = SharedMessages.getString("New_Bookmark");
		int length = newName.length(), i = 1;
		IConfigManager cm = DbEditCore.getConfigManager();
		while (cm.getConfiguration(newName) != null) {
			newName = new StringBuffer(newName.substring(0, length)).append(" (").append(i).append(')').toString();
			i++;
		}
		// The prompt comes after the name search but before the copy, so answering Yes saves the
		// old entry and the copy takes the saved values.
		if (!canClose())
			return;
		configuration = copyConfiguration(configuration, newName);
		cm.addConfiguration(configuration);
		updateWidgetsFromConfiguration();
		refreshList(newName);
	}
	
	/**
	 * Removes every selected entry from the config manager and drops each one's saved password,
	 * then writes the map back, or flushes it when no passwords remain.
	 */
	final void handleDeletePressed() {
		if (!canClose()) return;
		boolean okPressed = MessageDialog.openQuestion(
			getShell(),
			SharedMessages.getString("Confirm_Delete"),
			SharedMessages.getString("Delete_Bookmark"));
		if (okPressed)
		{
			IConfigManager cm = DbEditCore.getConfigManager();
			// A null map means nothing is stored, and the password step is then skipped.
			Map info = ConfigureConnectionsAction.getAuthorizationInfo(DbEditPlugin.URL, "dbedit.ui", "Basic");
			for (Iterator it = ((IStructuredSelection)favorList.getSelection()).iterator(); it.hasNext();) {
				IConfiguration configuration = ((IDatabase)it.next()).getConfiguration();
				cm.removeConfiguration(configuration);
				if (info != null)
					info.remove(configuration.getName());
			}
			if (info != null) {
				try {
					if (info.isEmpty()) {
						ConfigureConnectionsAction.flushAuthorizationInfo(DbEditPlugin.URL, "dbedit.ui", "Basic");
					} else {
						ConfigureConnectionsAction.addAuthorizationInfo(DbEditPlugin.URL, "dbedit.ui", "Basic", info);
					}
				} catch (CoreException e) {
					DbEditPlugin.logError("Couldn't write Authorization Info", e);
				}
			}
			// Refreshes so deleted entries leave the list.
			refreshList(null);
		}
		updateApplyAndRevertButton(okPressed);
	}

	/**
	 * Reloads every editor from the configuration, discarding edits; button states are recomputed
	 * because both tables were rebuilt.
	 */
	private void handleRevertPressed() {
		updateWidgetsFromConfiguration();
		handlePropertyListSelectionChanged();
		handlePathListSelectionChanged();
	}

	/**
	 * Edit requires exactly one selected property; Add ignores the selection. A nested dialog asks
	 * for name and value, prefilled from the selected row when editing, and its okPressed writes
	 * them into a new or the selected row before closing.
	 */
	final void handleAddOrEditPressed(final int buttonId) {
		if (propList.getSelectionCount() != 1 && buttonId == ID_BUTTON_EDIT) { return; }
		Dialog dlg = new Dialog(getShell()) {
			// These shadow the outer txtName, so inside this class txtName is the property-name
			// box.
			private Text txtName, txtValue;
			protected void configureShell(Shell newShell) {
				super.configureShell(newShell);
				newShell.setText(SharedMessages.getString("title.Define_Property"));
			}
			protected Control createDialogArea(Composite parent) {
				final TableItem[] selection = propList.getSelection();
				Composite composite = (Composite)super.createDialogArea(parent);
				composite.setLayout(new GridLayout(2, false));
				createLabel(composite, SharedMessages.getString("label.Name"));
				txtName = createText(composite,1);
				txtName.setText(buttonId == ID_BUTTON_EDIT && selection.length > 0 ? selection[0].getText(0) : "");
				createLabel(composite, SharedMessages.getString("label_Value"));
				txtValue = createText(composite,1);
				txtValue.setText(buttonId == ID_BUTTON_EDIT && selection.length > 0 ? selection[0].getText(1) : "");
				Dialog.applyDialogFont(composite);
				((GridData)composite.getLayoutData()).widthHint = convertWidthInCharsToPixels(30);
				return composite;
			}
			protected void okPressed() {
				// Add appends at the end of the table; Edit overwrites the single selected row.
				final TableItem item = buttonId == ID_BUTTON_ADD ? new TableItem(propList, SWT.NONE) : propList.getSelection()[0];
				item.setText(new String[] { txtName.getText(), txtValue.getText() });
				// The table changed without a modify event, so Apply and Revert are recomputed
				// here.
				handleWidgetModified();
				super.okPressed();
			}
		};
		dlg.open();
	}

	/**
	 * Removes all selected rows at once, then refreshes Apply, Revert and the row buttons.
	 */
	private void handleRemovePressed() {
		propList.remove(propList.getSelectionIndices());
		handleWidgetModified();
		handlePropertyListSelectionChanged();
	}

	/**
	 * Each chosen archive becomes a row; pathChanged becomes true only when at least one was
	 * chosen, and an earlier true value is kept.
	 */
	private void handleAddArchPressed() {
		String[] path = openEditPathDialog("", true);
		for (int i=0; i<path.length;i++) {
			addPathEntry(pathList, path[i]);
		}
		handleWidgetModified();
		handlePathListSelectionChanged();
		pathChanged = pathChanged || path.length > 0;
	}
	/**
	 * The directory dialog yields at most one path.
	 */
	private void handleAddDirPressed() {
		String[] path = openEditPathDialog("", false);
		if (path.length != 0) {
			addPathEntry(pathList, path[0]);
		}
		handleWidgetModified();
		handlePathListSelectionChanged();
		pathChanged = pathChanged || path.length > 0;
	}

	/**
	 * Replaces the row only when a different path was chosen; cancel or the same path leaves
	 * everything as is.
	 */
	final void handleEditPathPressed() {
		TableItem[] items = pathList.getSelection();
		if (items.length != 1)
			return; // can't edit more than one at time!
		String path = items[0].getText();
		String[] newPath = openEditPathDialog(path, false);
		if (newPath.length > 0 && !newPath[0].equals(path)) {
			items[0].setText(newPath[0]);
			pathChanged = true;
			handleWidgetModified();
			handlePathListSelectionChanged();
		}
	}
	/**
	 * An existing path decides the dialog type by itself, so an existing directory opens the
	 * folder dialog even for an archive request. The file dialog allows several archives and
	 * returns full paths built from the chosen folder and names; the folder dialog returns one
	 * path; cancel returns an empty array, never null.
	 */
	private String[] openEditPathDialog(String path, boolean isFile) {
		final File file = new File(path);
		if (file.exists())
			isFile = file.isFile();
		if (isFile) {
			FileDialog dialog = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI);
			dialog.setText(SharedMessages.getString("ConnectionConfigDialog.archive_txt")); //$NON-NLS-1$
			dialog.setFilterPath(file.getParent());
			dialog.setFileName(path);
			dialog.setFilterExtensions(new String[] { "*.jar; *.zip" }); //$NON-NLS-1$
			String ret = dialog.open();
			if (ret != null) {
				String[] files = dialog.getFileNames();
				for (int i = 0; i < files.length; i++)
					files[i] = dialog.getFilterPath() + File.separator + files[i];
				return files;
			}
		} else {
			final DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.OPEN);
			dialog.setText(SharedMessages.getString("ConnectionConfigDialog.folder_txt")); //$NON-NLS-1$
			dialog.setMessage(SharedMessages.getString("ConnectionConfigDialog.folder_msg")); //$NON-NLS-1$
			dialog.setFilterPath(path);
			final String ret = dialog.open();
			if (ret != null) return new String[] { ret };
		}
		return new String[0];
	}

	/**
	 * Removes every selected classpath row and marks the classpath changed for the next driver
	 * search.
	 */
	private void handleRemovePathPressed() {
		pathList.remove(pathList.getSelectionIndices());
		handleWidgetModified();
		handlePathListSelectionChanged();
		pathChanged = true;
	}
	
	/**
	 * Central check after an edit: ignored while loading, otherwise Apply and Revert follow
	 * whether the widgets differ from the configuration.
	 */
	final void handleWidgetModified() {
		if (modifyHandlerEnabled)
			updateApplyAndRevertButton(!(isConfigurationEqualToWidgets()));
	}

	/**
	 * Order matters: the driver search runs first, so its cache key is the name still stored in
	 * the configuration, and refreshList afterwards selects the entry under its possibly new name.
	 */
	private void applyPropertyValues() {
		if (pathChanged) {
			handlePathChanged();
		}
		String name = txtName.getText();
		updateConfigurationFromWidgets();
		// updateAuth keys the password by the name in the text field.
		updateAuth();
		refreshList(name);
		updateApplyAndRevertButton(false);
	}

	/**
	 * Row texts in table order; an empty table gives an empty array.
	 */
	private String[] getClasspathFromWidget()
	{
		TableItem[] items = pathList.getItems();
		String[] path = new String[items.length]; 
		for (int i=0; i<items.length; i++) {
			path[i] = items[i].getText();
		}
		return path;
	}
	
	/**
	 * These three keys are edited on the specials tab, never in the properties table.
	 */
	private boolean isSpecialProperty(String propertyName) {
		if ("dbedit.core.autocommit".equals(propertyName)
		|| "dbedit.core.scrollableResult".equals(propertyName)
		|| "dbedit.core.quoteOverride".equals(propertyName))
			return true;
		return false;
	}
	
	/**
	 * Rebuilds every editor from configuration: non-special properties go to the table in key
	 * order, the special ones to their check boxes, with a missing autocommit or scrollable value
	 * reading as unchecked. A quote override counts as set whenever its key is present, even with
	 * an empty value.
	 */
	private void updateWidgetsFromConfiguration() {
		propList.removeAll();
		Iterator it = configuration.getAdditionalPropertyKeys();
		while (it.hasNext()) {
			String key = (String)it.next();
			if (isSpecialProperty(key)) continue;
			new TableItem(propList, SWT.NONE).setText(new String[] { key, configuration.getAdditionalProperty(key) });
		}
		/* Special property handling */
		btnAutoCommit.setSelection(Boolean.valueOf(
				configuration.getAdditionalProperty("dbedit.core.autocommit")).booleanValue());
		btnScrollable.setSelection(Boolean.valueOf(
				configuration.getAdditionalProperty("dbedit.core.scrollableResult")).booleanValue());
		String quoteOverride = configuration.getAdditionalProperty("dbedit.core.quoteOverride");
		boolean quotesOverridden = quoteOverride != null;
		btnQuotes.setSelection(quotesOverridden);
		txtQuotes.setText(quotesOverridden ? quoteOverride : "");
		txtQuotes.setEnabled(quotesOverridden);

		/*	Now put the configuration items in the GUI */
		String name = configuration.getName();
		txtName.setText(name);
		// Driver choices come from the cache written by handlePathChanged; the configured driver
		// class is passed as the current text.
		Utilities.fillCombo(comboDriver, settings.getArray(configuration.getName()), configuration.getDriverClassName());
		txtUrl.setText(configuration.getUrl());
		txtUser.setText(configuration.getUser());
		txtSchema.setText(configuration.getDefaultSchema());
		String[] path = configuration.getClasspath();
		pathList.removeAll();
		for (int i=0; i<path.length; i++) {
			addPathEntry(pathList, path[i]);
		}
		// A stored password for this name checks the save box and enables the field; otherwise
		// both are cleared and disabled.
		Map map = ConfigureConnectionsAction.getAuthorizationInfo(DbEditPlugin.URL, "dbedit.ui", "Basic");
		String s = map != null ? (String)map.get(name) : null;
		btnSavePwd.setSelection(s != null);
		txtPasswd.setText(s != null ? s : "");
		txtPasswd.setEnabled(s != null);
	}

	/**
	 * Appends a row at the end of the table and gives it the icon for its path.
	 */
	final TableItem addPathEntry(Table table, String path) {
		final TableItem item = new TableItem(table, SWT.NONE);
		item.setText(path);
		setPathEntryIcon(item, path);
		return item;
	}
	
	/**
	 * @param item the table item to set icon
	 * @param path the path of the table item
	 */
	private void setPathEntryIcon(final TableItem item, final String path) {
		// Folders and files get their own icons, a path that does not exist gets the
		// missing-archive icon, and an existing path that is neither keeps no image. An empty path
		// counts as not existing.
		final File file = new File(path);
		if (file.isDirectory()) {
			item.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER));
		} else if (file.isFile()) {
			item.setImage(Images.getImage("icons/full/obj16/jar_l_obj.gif"));
		} else if (!file.exists()) {
			item.setImage(Images.getImage("icons/full/obj16/jar_nonexist_obj.gif"));
		}
	}
	
	/**
	 * Copies every editor into configuration. Table properties are set first; then every
	 * non-special key that no table row names is set to null. Example: with a=1 and b=2 stored and
	 * a table holding a=3 and c=4, a becomes 3, c is added and b is set to null. The three special
	 * keys are always written, the quote override as null when unchecked.
	 */
	private void updateConfigurationFromWidgets() {
		configuration.setName(txtName.getText());
		configuration.setDriverClassName(comboDriver.getText());
		configuration.setUrl(txtUrl.getText());
		configuration.setUser(txtUser.getText());
		configuration.setDefaultSchema(txtSchema.getText());
		configuration.setClasspath(getClasspathFromWidget());
		ArrayList toBeRemoved = new ArrayList();
		Iterator it = configuration.getAdditionalPropertyKeys();
		while (it.hasNext()) {
			String name = (String)it.next();
			if (!isSpecialProperty(name))
				toBeRemoved.add(name);
		}
		TableItem[] items = propList.getItems();
		for (int i=0; i<items.length; i++) {
			configuration.setAditionalProperty(items[i].getText(0), items[i].getText(1));
		}
		for (int i=0; i<items.length; i++) {
			// getText() returns the first column, the property name.
			toBeRemoved.remove(items[i].getText());
		}
		for (int i=0; i<toBeRemoved.size(); i++) {
			configuration.setAditionalProperty((String)toBeRemoved.get(i), null);
		}
		configuration.setAditionalProperty("dbedit.core.autocommit", String.valueOf(btnAutoCommit.getSelection()));
		configuration.setAditionalProperty("dbedit.core.scrollableResult", String.valueOf(btnScrollable.getSelection()));
		configuration.setAditionalProperty("dbedit.core.quoteOverride",
				btnQuotes.getSelection() ? txtQuotes.getText() : null);
	}
	
	/**
	 * Saves or removes the password for the name in the field, starting from an empty map if none
	 * is stored, and flushes the stored entry once the map is empty; write failures are only
	 * logged.
	 */
	private void updateAuth() {
		String name = txtName.getText();
		Map info = ConfigureConnectionsAction.getAuthorizationInfo(DbEditPlugin.URL, "dbedit.ui", "Basic");
		if (info == null) {
			info = new HashMap();
		}
		if (btnSavePwd.getSelection()) {
			info.put(name, txtPasswd.getText());
		} else {
			info.remove(name);
		}
		try {
			if (info.isEmpty()) {
				ConfigureConnectionsAction.flushAuthorizationInfo(DbEditPlugin.URL, "dbedit.ui", "Basic");
			} else {
				ConfigureConnectionsAction.addAuthorizationInfo(DbEditPlugin.URL, "dbedit.ui", "Basic", info);
			}
		} catch (CoreException e) {
			DbEditPlugin.logError("Couldn't write Authorization Info", e);
		}
	}
	
	/**
	 * With conf null the copy gets empty user, driver and URL and a null schema and classpath;
	 * otherwise those fields and all additional properties, special ones included, are copied.
	 */
	private Configuration copyConfiguration(Configuration conf, String name) {
		Configuration newConf = new Configuration(name,
				conf != null ? conf.getUser() : "",
				conf != null ? conf.getDriverClassName() : "",
				conf != null ? conf.getUrl() : "",
				conf != null ? conf.getDefaultSchema() : null,
				null,
				conf != null ? conf.getClasspath() : null);
		if (conf != null) {
			for (Iterator it = conf.getAdditionalPropertyKeys(); it.hasNext();) {
				String key = (String)it.next();
				newConf.setAditionalProperty(key, conf.getAdditionalProperty(key));
			}
			return newConf;
		}
		return newConf;
	}

	/**
	 * Re-reads the list so added, renamed or deleted entries show, then selects the database with
	 * the given name or clears the selection. The listener stays attached, so this selection goes
	 * through handleSelectionChange.
	 */
	private void refreshList(String configName) {
		favorList.refresh(true);
		Object selection = DbEditCore.getDataspace().getRoot().getDatabase(configName);
		favorList.setSelection(selection != null
			? (ISelection)new StructuredSelection(selection)
			: (ISelection)StructuredSelection.EMPTY);
	}

	/**
	 * Apply and Revert are always enabled and disabled together.
	 */
	private void updateApplyAndRevertButton(boolean changed) {
		btnApply.setEnabled(changed);
		btnRevert.setEnabled(changed);
	}

	/**
	 * Function for retrieving the database to create/append to view, 
	 * if it's not canceled 
	 */
	public IDatabase getSelectedFavorite() {
		// Valid only while configuration is set, as it is after Connect.
		return  DbEditCore.getDataspace().getRoot().getDatabase(configuration.getName());
	}

	// Set the selection without triggering handler
	private void setSelectionWithoutHandler(ISelectionProvider provider, ISelection selection, ISelectionChangedListener handler) {
		// Detaching first keeps setSelection from running the handler's save prompt and reload.
		provider.removeSelectionChangedListener(handler);
		provider.setSelection(selection);
		provider.addSelectionChangedListener(handler);
	}
	
	/**
	 * Checks whether the widgets still show the values of the current configuration.
	 */
	private boolean isConfigurationEqualToWidgets() {
		// The plain field comparisons run before the classpath, special and additional checks, and
		// the first mismatch ends the check.
		if (txtName.getText().equals(configuration.getName())
		&& comboDriver.getText().equals(configuration.getDriverClassName())
		&& txtUrl.getText().equals(configuration.getUrl())
		&& txtUser.getText().equals(configuration.getUser())
		&& txtSchema.getText().equals(configuration.getDefaultSchema())
		&& pathEqual()
		&& specialEqual()
		&& additionalEqual()
		) return true;
		return false;
	}

	/**
	 * Checks if the configuration classpath has changed 
	 */
	private boolean pathEqual() {
		// Order-sensitive: the same paths in another order count as a change.
		String[] path = configuration.getClasspath();
		TableItem[] items = pathList.getItems();
		if (path.length != items.length)
			return false;
		for (int i=0; i<items.length;i++) {
			if (!items[i].getText().equals(path[i]))
				return false;
		}
		return true;
	}

	private boolean specialEqual() {
		// Missing boolean properties compare as false.
		if (!(btnAutoCommit.getSelection() == Boolean.valueOf(
				configuration.getAdditionalProperty("dbedit.core.autocommit")).booleanValue()
				&& btnScrollable.getSelection() == Boolean.valueOf(
						configuration.getAdditionalProperty("dbedit.core.scrollableResult")).booleanValue())
				)
			return false;
		String quoteOverride = configuration.getAdditionalProperty("dbedit.core.quoteOverride");
		boolean quoteSelected = btnQuotes.getSelection();
		// The override matches only when the box agrees with whether the key exists and, if
		// checked, the text equals the stored value.
		if (quoteSelected != (quoteOverride != null)) return false;
		if (quoteSelected)
			return txtQuotes.getText().equals(quoteOverride);
		return true;
	}
	
	/*
	 * Checks if the saved password and the additional properties are unchanged
	 */
	private boolean additionalEqual() {
		// The password check runs only when a map is stored; it fails when the box state disagrees
		// with having a stored password or the field differs from it.
		Map map = ConfigureConnectionsAction.getAuthorizationInfo(DbEditPlugin.URL, "dbedit.ui", "Basic");
		if (map != null) {
			String s = (String)map.get(txtName.getText());
			if (btnSavePwd.getSelection() == (s == null)) return false;
			if (s != null && !s.equals(txtPasswd.getText())) return false;
		}
		// Non-special keys in the configuration's order, matched row by row against the table, so
		// the table must hold the same pairs in the same order.
		ArrayList propertyKeys = new ArrayList();
		for (Iterator it = configuration.getAdditionalPropertyKeys(); it.hasNext();) {
			String name = (String)it.next();
			if (isSpecialProperty(name)) continue;
			propertyKeys.add(name);
		}
		TableItem[] items = propList.getItems();
		if (items.length != propertyKeys.size())
			return false;
		for (int i=0; i<propertyKeys.size(); i++) {
			String key = (String)propertyKeys.get(i);
			String name = items[i].getText(0);
			String value = items[i].getText(1);
			if (!(name.equals(key) && value.equals(configuration.getAdditionalProperty(key))))
				return false;
		}
		return true;
	}

	/**
	 * Public way to start a new bookmark, the same as pressing New.
	 */
	public void newEntry() {
		handleNewPressed();
	}

	/**
	 * This function evaluates the driver class entered into the driver field, and
	 * offers matching sample URLs for the URL field if the URL field is empty.
	 */
	final void guessUrlFromDriverClass() {
		// Acts only with a driver class entered and the URL still empty, and only when the
		// templates hold at least one match.
		String className = comboDriver.getText();
		if (className.length() == 0 || txtUrl.getText().length() > 0) return;
		String[] urls = urlTemplates.getMatchingUrlsForClassName(className);
		if (urls.length == 0) return;
		// A bordered child shell with an info-coloured list serves as a drop-down below the URL
		// field; it is disposed when a URL is picked or when it loses activation.
		final Shell shell = new Shell(getShell(), SWT.BORDER);
		List list = new List(shell, SWT.V_SCROLL | SWT.H_SCROLL);
		list.setBackground(shell.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		list.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
		shell.setLayout(new FillLayout());
		for (int i=0; i<urls.length; i++) {
			list.add(urls[i]);
		}
		list.addSelectionListener(new SelectionAdapter() {
			// Default selection, from Enter or a double-click, copies the chosen URL into the
			// field.
			public void widgetDefaultSelected(SelectionEvent e) {
				txtUrl.setText(((List)e.widget).getSelection()[0]);
				shell.dispose();
			}
		});
		shell.addShellListener(new ShellAdapter() {
			public void shellDeactivated(ShellEvent e) {
				shell.dispose();
			}
		});
		
		Rectangle bounds = txtUrl.getBounds();
		Point p = txtUrl.getParent().toDisplay(bounds.x, bounds.y);
		// Placed directly under the URL field in display coordinates, as wide as the field and
		// five text lines high.
		shell.setBounds(p.x, p.y + bounds.height, bounds.width, convertHeightInCharsToPixels(5));
		shell.open();
		list.setFocus();
	}
}
