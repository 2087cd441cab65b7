/*
 * Presents a wizard page where the user picks a source folder or zip archive, checks the files to
 * import in a tree, names a target schema, catalog or database, and sets table-import options.
 * Every widget reports to handleEvent, which rebuilds the file tree, revalidates the page and
 * refreshes enablement. The options live in an ImportOptions object kept at the front of a static
 * most-recently-used list. That list is filled from dialog settings when the first page is
 * constructed and written back by saveDialogSettings. getNextPage copies the widget state into
 * that object and hands it to TableImportWizardPage2. The tree is made of
 * MinimizedFileSystemElement nodes, which ask an import structure provider for their children only
 * when first asked for files or folders.
 */
package dbedit.ui.wizard;

import dbedit.core.DataException;
import dbedit.core.DbEditCore;
import dbedit.core.ICatalog;
import dbedit.core.IContainer;
import dbedit.core.IDatabase;
import dbedit.core.IDbElement;
import dbedit.core.ISchema;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.internal.DbElementSelectionDialog;
import dbedit.ui.internal.SharedMessages;
import dbedit.ui.internal.Utilities;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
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
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.dialogs.FileSystemElement;
import org.eclipse.ui.dialogs.WizardResourceImportPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.AdaptableList;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.model.WorkbenchViewerSorter;
import org.eclipse.ui.wizards.datatransfer.FileSystemStructureProvider;
import org.eclipse.ui.wizards.datatransfer.IImportStructureProvider;
import org.eclipse.ui.wizards.datatransfer.ZipFileStructureProvider;

/**
 * Page for selecting containers and sources for table imports
 *
 */
public class TableImportWizardPage extends WizardResourceImportPage {

	/**
	 * Tree node whose children are listed only on demand, when getFiles or getFolders is first
	 * called with a structure provider; populated records whether that listing has happened.
	 */
	static class MinimizedFileSystemElement extends FileSystemElement {
		private boolean populated;
		final TableImportWizardPage owner;

		/**
		 * Creates an instance of this class
		 * 
		 * @param elementLabel
		 *            the label that will be presented to the user
		 * @param parent
		 *            the parent of this element
		 * @param isDirectory
		 *            <code>true</code> if this represents a container
		 *            <code>false</code> otherwise
		 */
		MinimizedFileSystemElement(TableImportWizardPage owner, String elementLabel, FileSystemElement parent, boolean isDirectory) {
			super(elementLabel, parent, isDirectory);
			this.owner = owner;
			// Starting unpopulated makes the first provider-aware accessor call list the children.
			this.populated = false;
		}

		/**
		 * @see org.eclipse.ui.model.WorkbenchContentProvider
		 */
		public AdaptableList getFiles(IImportStructureProvider provider) {

			// getFiles and getFolders share one populate pass, so whichever runs first fills both
			// the file and the folder lists and the other just reads them.
			if (!populated)
				populate(provider);
			return super.getFiles();
		}

		/**
		 * @see org.eclipse.ui.model.WorkbenchContentProvider
		 */
		public AdaptableList getFolders(IImportStructureProvider provider) {

			if (!populated)
				populate(provider);
			return super.getFolders();
		}

		/**
		 * Return whether or not this element has been populated.
		 * 
		 * @return
		 */
		boolean isPopulated() {
			return populated;
		}

		/**
		 * Return whether or not this element is not yet populated.
		 * @return boolean
		 */
		boolean notPopulated() {
			return !populated;
		}

		/**
		 * Make the receiver's direct descendents
		 * 
		 * @param provider
		 */
		private void populate(IImportStructureProvider provider) {

			// If the supplied provider is null then detach this element
			// from its ancestors
			if (provider == null) {
				// A null provider happens when zip mode is on but no zip provider has been built
				// yet. The element is then removed from its parent's folder list, and each
				// ancestor from its own parent, up to the root; it is not marked populated.
				FileSystemElement addedElement = this;
				FileSystemElement parentElement = addedElement.getParent();
				while (parentElement != null) {
					parentElement.removeFolder(addedElement);
					addedElement = parentElement;
					parentElement = addedElement.getParent();
				}
				return;
			}
			Object fileSystemElement = this.getFileSystemObject();

			// Get the files if we are a folder
			List children = provider.getChildren(fileSystemElement);
			// A null child list, for a plain file or unreadable entry, becomes an empty list, so
			// the loop does nothing and the element is still marked populated.
			if (children == null) {
				children = new ArrayList(1);
			}

			MinimizedFileSystemElement result;

			Iterator childrenEnum = children.iterator();
			while (childrenEnum.hasNext()) {
				Object child = childrenEnum.next();
				String elementLabel = provider.getLabel(child);
				boolean isFolder = provider.isFolder(child);
				// The child is not stored here; passing this as parent to the FileSystemElement
				// constructor registers it in this element's files or folders according to
				// isFolder.
				result = new MinimizedFileSystemElement(owner, elementLabel, this, isFolder);
				// Each child keeps its provider object so its own populate can later ask the same
				// provider for its children.
				result.setFileSystemObject(child);
			}
			// Set after the loop, even with zero children, so later calls return the cached lists
			// instead of querying the provider again.
			this.setPopulated();
			
		}

		/**
		 * Marks this element as populated
		 */
		void setPopulated() {
			// updateFolder also calls this on its synthetic root so that node is never listed from
			// a provider.
			this.populated = true;
		}
	}

	// Most recently used path list.
	private static List fMru = new ArrayList(1);

	private IStructuredSelection fSelection;
	private Button btnFolder;
	Button btnZipFile;
	// this data adapter is used for zip files only.
	ZipFileStructureProvider fProviderCache;

	/**
	 * Assigned only when validateTargetContainer succeeds, so it stays null or keeps the last
	 * valid container while the text is invalid.
	 */
	private IContainer fContainer;
	private ImportOptions fOptions;
	/**
	 * Stays false until handleEvent sees an event from a widget other than the radio buttons;
	 * until then validateTargetContainer reports incomplete without parsing or showing an error.
	 */
	private boolean fVisible;
	/**
	 * Set after the first setVisible so the tree is built once, on first display.
	 */
	private boolean initial;
	private Text txtTargetContainer;
	private Combo comboSourceDirectory;
	private Button btnBrowseSource;
	private Button btnBrowseTarget;

	/**
	 * Name of the dialog settings section; the other keys name the values stored inside it.
	 */
	public final static String KEY_SECTION = "import";
	private final static String KEY_PATH = "path";
	private final static String KEY_ZIP = "zip";
	private final static String KEY_TARGET = "target";
	private final static String KEY_TABLES = "Tables";
	private final static String KEY_INDEXES = "Indexes";
	private final static String KEY_CONSTRAINTS = "constraints";
	private final static String KEY_INSERT = "insert";
	private final static String KEY_QUOTE_IDENTIFIERS = "quoteIdentifiers";

	private Button btnCreateTable;
	private Button btnCreateIndexes;
	private Button btnCreateConstraints;
	private Button btnInsertContent;
	private Button btnQuoteIdentifiers;

	/**
	 * Creates a new page of the specified name.
	 * 
	 * @param name
	 *            the name of this page
	 */
	public TableImportWizardPage(String name, IStructuredSelection selection) {
		// The superclass gets an empty selection; the caller's selection is kept only to prefill
		// the target text. Settings are read before any widget exists, so fOptions and the MRU
		// list are ready when the combo is filled.
		super(name, StructuredSelection.EMPTY);
		fSelection = selection;
		readDialogSettings();
	}

	/*
	 * (non-Javadoc) Method declared on IDialogPage.
	 */
	public void createControl(Composite parent) {
		// Order matters: createSourceGroup creates selectionGroup, which validateSourceGroup
		// needs, and restoring, enabling and completion checks run only after every widget exists.
		initializeDialogUnits(parent);
		setTitle(WizardMessages.getString("TableImport.title"));
		setDescription(WizardMessages.getString("TableImport.description"));

		Composite workArea = new Composite(parent, SWT.NONE);
		workArea.setLayout(new GridLayout());
		workArea.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
		Point size = workArea.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		workArea.setSize(size);

		createSourceGroup(workArea);
		createSpacer(workArea);
		createTargetGroup(workArea);
		
		createOptionsGroup( workArea );

		restoreWidgetValues();
		updateWidgetEnablements();
		setPageComplete(determinePageCompletion());

		setControl(workArea);
		Dialog.applyDialogFont(workArea);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(getShell(), "dbedit.ui.import_tables");
		
	}

	/**
	 * Overrides method in WizardDataTransferPage
	 */
	protected boolean determinePageCompletion() {
		// Evaluation short-circuits, so the target name is parsed only once at least one file is
		// checked, and the options group is checked last.
		boolean complete = validateSourceGroup() && validateTargetContainer() && validateOptionsGroup();
		// Avoid draw flicker by clearing error message
		// if all is well.
		if (complete)
			setErrorMessage(null);
		return complete;
	}

	/**
	 * Check that the target container exists and can hold tables.
	 * @return boolean
	 */
	protected boolean validateTargetContainer() {
		// An empty target is a warning, not an error, and any earlier error text is cleared.
		if (txtTargetContainer.getText().trim().length() == 0) {
			setMessage(WizardMessages.getString("TableImport.enter_text"), IMessageProvider.WARNING);
			setErrorMessage(null);
			return false;
		}

		if (!fVisible)
			return false;

		String name = txtTargetContainer.getText().trim();

		try {
			// The last parsed element is the innermost one named and must adapt to a schema,
			// catalog or database to be accepted.
			IDbElement[] es = Utilities.splitToElements(name, false);
			if (es.length == 0) {
				setErrorMessage(WizardMessages.getFormattedString("database_not_exist", new Object[] { name }));
				return false;
			}

			IDbElement e = es[es.length - 1];
			IContainer t = getValidImportTarget(e);
			if (t == null) {
				setErrorMessage(WizardMessages.getFormattedString("TableImport.not_valid", new Object[] { e.getName()}));
				return false;
			}

			fContainer = t;
			return true;

		} catch (DataException e) {
			setErrorMessage(WizardMessages.getString("error_occurred"));
			return false;

		} catch (ParseException pe) {
			// The parse error offset picks the unmatched rest of the name; for example, an offset
			// of 3 in "db/x" yields "x" in the message.
			setErrorMessage(WizardMessages.getFormattedString("container_not_found", new Object[] { name.substring(pe.getErrorOffset())}));
			return false;
		}
	}

	/**
	 *	Returns whether this page's source group 
	 *	is complete.
	 *
	 *  @return boolean
	 */
	protected boolean validateSourceGroup() {
        // Complete as soon as at least one list item is checked anywhere in the tree.
        if (selectionGroup.getAllCheckedListItems().size() > 0) {
            return true;
        }
        return false;
	}

	/**
	 * Class objects for the adapter types are looked up by name once and cached here, and are
	 * shared with getCompoundContainerName.
	 */
	private static Class schemaClass;
	private static Class catalogClass;
	private static Class databaseClass;

	/**
	 * Returns the import container if the given {@link IDbElement} can be a
	 * target of a table import.
	 */
	private IContainer getValidImportTarget(Object obj) {
		// Non-adaptable input, including null, gives null. Otherwise schema is tried before
		// catalog, then database, and the first non-null adapter is returned.
		if (!(obj instanceof IAdaptable))
			return null;

		IAdaptable adaptable = (IAdaptable) obj;

		Class c;
		if (null == (c = schemaClass)) {
			try {
				c = Class.forName("dbedit.core.ISchema");
			} catch (ClassNotFoundException e) {
				// A missing interface surfaces as NoClassDefFoundError, which no caller here
				// catches.
				throw new NoClassDefFoundError(e.getMessage());
			}
			schemaClass = c;
		}
		ISchema schema = (ISchema) adaptable.getAdapter(c);
		if (schema != null)
			return schema;

		if (null == (c = catalogClass)) {
			try {
				c = Class.forName("dbedit.core.ICatalog");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			catalogClass = c;
		}
		ICatalog catalog = (ICatalog) adaptable.getAdapter(c);
		if (catalog != null)
			return catalog;

		if (null == (c = databaseClass)) {
			try {
				c = Class.forName("dbedit.core.IDatabase");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			databaseClass = c;
		}
		IDatabase db = (IDatabase) adaptable.getAdapter(c);
		return db != null ? db : null;
	}

	/**
	 *	Create the options specification widgets.
	 *
	 *	@param parent org.eclipse.swt.widgets.Composite
	 */
	protected void createOptionsGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);

		group.setText(WizardMessages.getString("TableImport.options_text"));
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		group.setLayoutData(data);

		// Two equal-width columns, so the five checkboxes fill three rows with the last row
		// holding one box.
		group.setLayout(new GridLayout(2, true));

		btnCreateTable = new Button(group, SWT.CHECK);
		btnCreateTable.setText(WizardMessages.getString("TableImport.createTable_text"));

		btnCreateIndexes = new Button(group, SWT.CHECK);
		btnCreateIndexes.setText(WizardMessages.getString("TableImport.createIndex_text"));

		btnCreateConstraints = new Button(group, SWT.CHECK);
		btnCreateConstraints.setText(WizardMessages.getString("TableImport.alterTables_text"));

		btnInsertContent = new Button(group, SWT.CHECK);
		btnInsertContent.setText(WizardMessages.getString("TableImport.insertContent_text"));

		btnQuoteIdentifiers = new Button(group, SWT.CHECK);
		btnQuoteIdentifiers.setText(WizardMessages.getString("TableImport.quoteIdentifiers_text"));

	}

	/**
	 * The checks are separate ifs, not else-ifs. A combo event restores MRU options and rebuilds
	 * the tree, then also falls into the final else and revalidates.
	 */
	public void handleEvent(Event event) {
		Widget widget = event.widget;
		if (widget == btnBrowseSource) {
			handleBrowseSource();
		}
		if (widget == btnBrowseTarget) {
			handleBrowseTarget();
		}
		if (widget == comboSourceDirectory) {
			updateSelections();
			updateFolder();
		}
		// The radio buttons only move focus and rebuild the tree; they do not set fVisible or
		// recompute completion.
		if (widget == btnZipFile || widget == btnFolder) {
			handleFolderOrZipSelected();
			updateFolder();
		} else {
			// Every other event, including Modify from the combo or the target text and clicks on
			// either browse button, enables real validation and refreshes the page state.
			fVisible = true;
			setPageComplete(determinePageCompletion());
			updateWidgetEnablements();
		}
	}

	private void handleBrowseTarget() {
		// The numeric argument is passed to the dialog unchanged.
		DbElementSelectionDialog dlg = new DbElementSelectionDialog(getShell(), WizardMessages.getString("TableImport.container_title"), DbEditCore.getDataspace().getRoot(), true, 224, WizardMessages.getString("TableImport.container_msg"));
		dlg.setEmptyMessage(SharedMessages.getString("no_entries_message"));
        dlg.setShowCloseConnections(true);

		// Validating first brings fContainer up to date with the typed text, so the dialog opens
		// on it; if the text is invalid, the previous container or null is used.
		validateTargetContainer();
		dlg.setInitialSelections(new Object[] { getTargetContainer()});

		dlg.open();

		// Only a non-null selection replaces the text, which in turn fires Modify and revalidates
		// through handleEvent.
		IDbElement e = dlg.getSelectedElement();

		if (e != null) {
			txtTargetContainer.setText(getCompoundContainerName(e));
		}
	}

	/**
	 * Generates a compound container name of the given IDbElement.
	 * 
	 * @param e
	 *            The IDbElement for which the compound name is generated.
	 * @return The compound name of the given IDbElement.
	 */
	private String getCompoundContainerName(IDbElement e) {
		// Names are prepended while walking up the containers, joined by dots, until an element of
		// type 32 is reached; then the database name is prefixed with a slash when the starting
		// element adapts to IDatabase. For example, S inside C, whose container has type 32, with
		// database D gives "D/C.S". An element that itself has type 32 gives just "D".
		StringBuffer sb = new StringBuffer();
		
		IDbElement e0 = e;
		IDatabase db = null;
		Class c;
		if (null == (c = databaseClass)) {
			try {
				c = Class.forName("dbedit.core.IDatabase");
			} catch (ClassNotFoundException ex) {
				throw new NoClassDefFoundError(ex.getMessage());
			}
			databaseClass = c;
		}
		db = (IDatabase) e0.getAdapter(c);

		// walk up the containers until the top-level element type is reached
		while (e.getType() != 32) {
			if (sb.length() > 0)
				sb.insert(0, '.');

			sb.insert(0, e.getName());
			e = e.getContainer();
		}

		if (db != null) {
			if (sb.length() > 0)
				sb.insert(0, '/');
			sb.insert(0, db.getName());
		}

		return sb.toString();
	}

	/**
	 * Nothing changes when the dialog is cancelled, the path does not match the selected mode, or
	 * the path is unchanged. Otherwise setting the combo text fires Modify, which reloads MRU
	 * options and rebuilds the tree.
	 */
	private void handleBrowseSource() {
		String saved = comboSourceDirectory.getText();
		String path = promptSourceDialog();
		if (path != null) {
			if (getSourceDirectory(path) == null) {
				return;
			}
			if (path.equals(saved))
				return;
			setErrorMessage(null);
			setSourceDirectory(path);
			selectionGroup.setFocus();
		}
	}

	private String promptSourceDialog() {
		// Zip mode opens a file dialog and folder mode a directory dialog, each starting from the
		// current combo text; either returns null on cancel.
		if (btnZipFile.getSelection()) {
			FileDialog dlg = new FileDialog(getShell());
			dlg.setFileName(comboSourceDirectory.getText());
			return dlg.open();
		} else {
			DirectoryDialog dlg = new DirectoryDialog(getShell());
			dlg.setFilterPath(comboSourceDirectory.getText());
			return dlg.open();
		}
	}

	private void handleFolderOrZipSelected() {
		selectionGroup.setFocus();
	}

	public void setVisible(boolean visible) {
		super.setVisible(visible);

		// The tree is first built here rather than in createControl, so it is built only when the
		// page is first shown.
		if (!initial) {
			updateFolder();
			initial = true;
		}

		// Each showing makes fOptions the front MRU entry, so later updateOptionsFromWidgets calls
		// write into that shared object.
		if (fMru.size() > 0)
			fOptions = (ImportOptions) fMru.get(0);

		getShell().setText(WizardMessages.getString("TableImportWizardPage.title"));
	}

	/**
	 * The first MRU entry whose path equals the combo text restores the radio buttons and
	 * checkboxes, and fills the target only when it is empty. With no match, nothing changes.
	 */
	private void updateSelections() {
		String target = comboSourceDirectory.getText();

		Iterator i = fMru.iterator();
		while (i.hasNext()) {
			ImportOptions o = (ImportOptions) i.next();
			if (target.equals(o.path)) {
				btnZipFile.setSelection(o.zipped);
				btnFolder.setSelection(!o.zipped);
				
				btnCreateTable.setSelection( o.createTables);
				btnCreateIndexes.setSelection(o.createIndexes);
				btnCreateConstraints.setSelection(o.createConstraints);
				btnInsertContent.setSelection(o.insertContent);
				btnQuoteIdentifiers.setSelection( o.quoteIdentifiers);
				
				if (txtTargetContainer.getText().length() == 0)
					txtTargetContainer.setText(o.target);
				return;
			}
		}
	}

	private void updateFolder() {

		// Synthetic unlabeled root, marked populated so it is never listed from a provider. The
		// real root hangs beneath it, so the viewer shows the real root as its top node.
		MinimizedFileSystemElement element = new MinimizedFileSystemElement(this, "", null, true);
		element.setPopulated();

		IImportStructureProvider structureProvider = null;

		if (btnZipFile.getSelection()) {
			ZipFile sourceFile;
			try {
				String target = comboSourceDirectory.getText();
				// An empty path in zip mode, or an unreadable zip, returns early and leaves the
				// previous tree in place.
				if(target == null || target.length() == 0) {
					return;
				}
				sourceFile = new ZipFile(target);
				// When a provider for the same zip name is cached, this newly opened ZipFile is
				// closed and the cached one is used.
				structureProvider = getStructureProvider(sourceFile);
			} catch (IOException e1) {
				// ignore errors
				return;
			}
		} else
			structureProvider = FileSystemStructureProvider.INSTANCE;

		// The root is the archive's root entry in zip mode, or a File for the combo text in folder
		// mode, whether or not that path exists.
		Object root = btnZipFile.getSelection() ? ((ZipFileStructureProvider) structureProvider).getRoot() : (Object) new File(comboSourceDirectory.getText());
		MinimizedFileSystemElement rootElement = new MinimizedFileSystemElement(this, structureProvider.getLabel(root), element, structureProvider.isFolder(root));
		rootElement.getParent();

		rootElement.setFileSystemObject(root);
		// This calls the inherited no-argument getFiles, not the populating overload; children are
		// listed later when the viewer asks the content providers.
		rootElement.getFiles();

		selectionGroup.setRoot(rootElement.getParent());

	}

	public IContainer getTargetContainer() {
		return fContainer;
	}

	private File getSourceDirectory(String path) {
		File source = new File(path);
		// Returns null if the path is missing or its kind fits neither selected radio. For
		// example, with zip selected and a directory path, zip true does not equal isFile false
		// and folder false does not equal isDirectory true, so it returns null.
		if (!source.exists() || !(btnZipFile.getSelection() == source.isFile() || btnFolder.getSelection() == source.isDirectory())) {
			return null;
		}
		return source;
	}

	protected void setSourceDirectory(String path) {
		comboSourceDirectory.setText(path);
	}

	protected void createTargetGroup(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		new Label(composite, SWT.NONE).setText(WizardMessages.getString("TableImport.target_text"));

		txtTargetContainer = new Text(composite, SWT.BORDER);
		txtTargetContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The Modify listener routes each keystroke to handleEvent, which revalidates the page.
		txtTargetContainer.addListener(SWT.Modify, this);

		// An empty selection yields a null first element, which getValidImportTarget turns into no
		// prefill.
		IContainer container = getValidImportTarget(fSelection.getFirstElement());
		if (container != null) {
			txtTargetContainer.setText(getCompoundContainerName(container));
		}

		btnBrowseTarget = new Button(composite, SWT.PUSH);
		btnBrowseTarget.setText(WizardMessages.getString("TableImport.browse1_text"));
		btnBrowseTarget.addListener(SWT.Selection, this);
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		data.heightHint = convertVerticalDLUsToPixels(IDialogConstants.BUTTON_HEIGHT);
		int widthHint = convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
		// The button takes the larger of the standard dialog button width and its own preferred
		// width, so a long label is not clipped.
		data.widthHint = Math.max(widthHint, btnBrowseTarget.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
		btnBrowseTarget.setLayoutData(data);
	}

	/**
	 * Create the file system source specification widgets
	 */
	protected void createSourceGroup(Composite parent) {
		Composite sourceGroup = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		sourceGroup.setLayout(layout);

		btnFolder = new Button(sourceGroup, SWT.RADIO);
		btnZipFile = new Button(sourceGroup, SWT.RADIO);

		btnFolder.setText(WizardMessages.getString("TableImport.folder_text"));

		btnZipFile.setText(WizardMessages.getString("TableImport.zip_text"));

		btnFolder.addListener(SWT.Selection, this);
		btnZipFile.addListener(SWT.Selection, this);
		// Folder mode is the initial choice.
		btnFolder.setSelection(true);

		new Label(sourceGroup, SWT.NONE);
		new Label(sourceGroup, SWT.NONE).setText(WizardMessages.getString("TableImport.select_text"));

		comboSourceDirectory = new Combo(sourceGroup, SWT.BORDER);
		comboSourceDirectory.addListener(SWT.Modify, this);
		comboSourceDirectory.addListener(SWT.Selection, this);

		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 250;
		comboSourceDirectory.setLayoutData(data);

		// The dropdown lists MRU paths in list order, most recent first.
		for (Iterator it = fMru.iterator(); it.hasNext();) {
			comboSourceDirectory.add(((ImportOptions) it.next()).path);
		}

		// Browse button
		btnBrowseSource = new Button(sourceGroup, SWT.PUSH);
		btnBrowseSource.setText(WizardMessages.getString("TableImport.browse2_text"));
		btnBrowseSource.addListener(SWT.Selection, this);
		btnBrowseSource.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));

		data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		data.heightHint = convertVerticalDLUsToPixels(IDialogConstants.BUTTON_HEIGHT);
		int widthHint = convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
		data.widthHint = Math.max(widthHint, btnBrowseSource.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
		btnBrowseSource.setLayoutData(data);

		// Create the file or folder selection tree
		createFileSelectionGroup(parent);
	}

	// Returns the appropriate file provider
	protected ITreeContentProvider getFileProvider() {
		// Supplies the files shown in the list pane. The provider is chosen on each call from the
		// current radio state, so expansions after a mode switch query the new mode's provider.
		return new WorkbenchContentProvider() {
			/**
			 * @see org.eclipse.ui.model.WorkbenchContentProvider#getChildren(java.lang.Object)
			 */
			public Object[] getChildren(Object element) {

				if (element instanceof MinimizedFileSystemElement) {
					IImportStructureProvider provider = btnZipFile.getSelection() ? (IImportStructureProvider) fProviderCache : (IImportStructureProvider) FileSystemStructureProvider.INSTANCE;
					MinimizedFileSystemElement fileSystemElement = (MinimizedFileSystemElement) element;
					return fileSystemElement.getFiles(provider).getChildren(fileSystemElement);
				} else
					return new Object[0];
			}
		};
	}

	// Returns the appropriate folder provider
	protected ITreeContentProvider getFolderProvider() {
		// Supplies the folders shown in the tree pane, with the same per-call provider choice as
		// getFileProvider.
		return new WorkbenchContentProvider() {
			/**
			 * @see org.eclipse.ui.model.WorkbenchContentProvider#getChildren(java.lang.Object)
			 */
			public Object[] getChildren(Object element) {

				if (element instanceof MinimizedFileSystemElement) {
					IImportStructureProvider provider = btnZipFile.getSelection() ? (IImportStructureProvider) fProviderCache : (IImportStructureProvider) FileSystemStructureProvider.INSTANCE;
					MinimizedFileSystemElement fileSystemElement = (MinimizedFileSystemElement) element;
					return fileSystemElement.getFolders(provider).getChildren(fileSystemElement);
				} else
					return new Object[0];
			}

			/**
			 * @see org.eclipse.ui.model.WorkbenchContentProvider#hasChildren(java.lang.Object)
			 */
			public boolean hasChildren(Object element) {
				// An unpopulated node claims children so the viewer shows an expander without
				// listing anything. A populated node answers from its real folder count.
				if (element instanceof MinimizedFileSystemElement) {

					MinimizedFileSystemElement fileSystemElement = (MinimizedFileSystemElement) element;

					// If the element is populated then return the true
					// number of children. Otherwise
					// return true.
					if (fileSystemElement.isPopulated())
						return getChildren(fileSystemElement).length > 0;
					else
						return true;

				}

				return false;
			}
		};
	}

	/**
	 *  Returns a provider for the corresponding structure
	 *  represented by the given zip file.
	 *  @param targetZip ZipFile
	 *  @return ZipFileStructureProvider
	 */
	protected ZipFileStructureProvider getStructureProvider(ZipFile targetZip) {
		// A different zip name replaces the cache and closes the old archive. The same name keeps
		// the cached provider and closes the newly opened handle if it is a different object, so
		// one archive per name stays open. For example, opening a.zip twice reuses the first
		// ZipFile and closes the second.
		if (fProviderCache == null)
			fProviderCache = new ZipFileStructureProvider(targetZip);
		else {
			// If it is a new zip file
			if (!fProviderCache.getZipFile().getName().equals(targetZip.getName())) {
				closeZipFile(fProviderCache.getZipFile());
				fProviderCache = new ZipFileStructureProvider(targetZip);
			}
			// If they have the same name
			// check the contents
			else {
				// If there are new contents
				if (!fProviderCache.getZipFile().equals(targetZip)) {
					// Do nothing at this point!
				}
				if (fProviderCache.getZipFile() != targetZip)
					closeZipFile(targetZip);
			}
		}
		return fProviderCache;
	}

	private static void closeZipFile(ZipFile zipFile) {
		try {
			// Close failures are ignored, since the handle is no longer used either way.
			zipFile.close();
		} catch (IOException e) {
			// ignore errors
		}
	}

	/**
	 * Create the checkbox list for the found resources
	 */
	protected void createFileSelectionGroup(Composite parent) {
		// Folders go in the tree and files in the list, each with workbench labels. If no group is
		// returned, the sorter and listener are not attached.
		selectionGroup = Util.getTreeAndListGroup(parent, null, getFolderProvider(), new WorkbenchLabelProvider(), getFileProvider(), new WorkbenchLabelProvider(), SWT.NONE);
		
		if (selectionGroup == null) {
			return;
		}
		
		ICheckStateListener listener = new ICheckStateListener() {

			/**
			 * @see org.eclipse.jface.viewers.ICheckStateListener#checkStateChanged(final
			 *           CheckStateChangedEvent)
			 */
			public void checkStateChanged(final CheckStateChangedEvent event) {
				// A check change refreshes only enablement; page completion is recomputed on the
				// next handleEvent.
				updateWidgetEnablements();
			}
		};
		
		// One sorter instance orders both the tree and the list.
		WorkbenchViewerSorter sorter = new WorkbenchViewerSorter();
		selectionGroup.setTreeComparator(sorter);
		selectionGroup.setListComparator(sorter);
		selectionGroup.addCheckStateListener(listener);
	}

	/**
	 * @return ImportOptions
	 */
	public ImportOptions getOptions() {
		// Refreshes from the widgets first, so the returned object, which may also be the front
		// MRU entry, matches the current UI.
		updateOptionsFromWidgets();
		return fOptions;
	}

	private void readDialogSettings() {
		// Settings are read only while the static list is empty, so they load once per JVM. A
		// missing section or path leaves the list empty and fOptions null.
		if (fMru.size() > 0)
			return;

		IDialogSettings d = DbEditPlugin.getDefault().getDialogSettings();
		IDialogSettings section = d.getSection(KEY_SECTION);
		if (null == section) {
			return;
		}

		String path = section.get(KEY_PATH);
		if (path == null)
			return;

		fOptions = new ImportOptions();
		fOptions.path = path;
		fOptions.target = section.get(KEY_TARGET);
		fOptions.zipped = section.getBoolean(KEY_ZIP);
		fOptions.createTables = section.getBoolean(KEY_TABLES);
		fOptions.createIndexes = section.getBoolean(KEY_INDEXES);
		fOptions.createConstraints = section.getBoolean(KEY_CONSTRAINTS);
		fOptions.insertContent = section.getBoolean(KEY_INSERT);
		fOptions.quoteIdentifiers = section.getBoolean(KEY_QUOTE_IDENTIFIERS);
		try {
			// The type map is read from the same section; on failure the error is logged and a
			// default map is used so the page still opens.
			fOptions.typeMap = new TypeMap(section);
		} catch (Exception e) {
			DbEditPlugin.logError(WizardMessages.getString("TableImport.error_read"), e);
			fOptions.typeMap = new TypeMap();
		}
		fMru.add(0, fOptions);
	}

	public void saveDialogSettings() {
		// can be null
		fMru.remove(fOptions);
		fMru.add(0, fOptions);

		IDialogSettings d = DbEditPlugin.getDefault().getDialogSettings();
		// A fresh section under the same key holds only the current options, not the whole MRU
		// list.
		IDialogSettings section = d.addNewSection(KEY_SECTION);

		section.put(KEY_PATH, fOptions.path);
		section.put(KEY_TARGET, fOptions.target);
		section.put(KEY_ZIP, fOptions.zipped);
		section.put(KEY_TABLES, fOptions.createTables);
		section.put(KEY_INDEXES, fOptions.createIndexes);
		section.put(KEY_CONSTRAINTS, fOptions.createConstraints);
		section.put(KEY_INSERT, fOptions.insertContent);
		section.put(KEY_QUOTE_IDENTIFIERS, fOptions.quoteIdentifiers );
		
		// The other values are already stored before this point. A missing type map is skipped,
		// and save failures are only logged.
		if( fOptions.typeMap == null) {
			return;
		}
		
		try {
			fOptions.typeMap.save(section);
		} catch (Exception e) {
			DbEditPlugin.logError(WizardMessages.getString("TableImport.error_save"), e);
		}
	}

	/**
	 * Method updateOptionsFromWidgets. Updates the field options according to
	 * the current state of the widgets.
	 */
	private void updateOptionsFromWidgets() {
		// Created lazily when no settings or MRU entry supplied one, then overwritten field by
		// field from the widgets.
		if (fOptions == null) {
			fOptions = new ImportOptions();
		}
		fOptions.path = comboSourceDirectory.getText();
		fOptions.target = txtTargetContainer.getText();
		fOptions.zipped = btnZipFile.getSelection();
		fOptions.createTables = btnCreateTable.getSelection();
		fOptions.createIndexes = btnCreateIndexes.getSelection();
		fOptions.createConstraints = btnCreateConstraints.getSelection();
		fOptions.insertContent = btnInsertContent.getSelection();
		fOptions.quoteIdentifiers = btnQuoteIdentifiers.getSelection(); 

		fOptions.source = new File(fOptions.path);

		// Elements are the checked list items from every folder of the tree, as an array.
		fOptions.elements = selectionGroup.getAllCheckedListItems()
				.toArray();

	}

	/**
	 * @see org.eclipse.jface.wizard.IWizard#getNextPage()
	 */
	public IWizardPage getNextPage() {
		IWizardPage page = super.getNextPage();
		// The second page receives the same options object, refreshed from the widgets, each time
		// navigation reaches it.
		if (page instanceof TableImportWizardPage2) {
			updateOptionsFromWidgets();
			TableImportWizardPage2 tiwp2 = (TableImportWizardPage2) page;
			tiwp2.setOptions(fOptions);

		}
		return page;
	}
}
