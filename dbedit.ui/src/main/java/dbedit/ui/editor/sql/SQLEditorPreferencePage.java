package dbedit.ui.editor.sql;

import dbedit.ui.DbEditPlugin;
import dbedit.ui.Images;
import dbedit.ui.TextTools;
import dbedit.ui.internal.SharedMessages;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * The page to configure the SQL editor.
 */
public class SQLEditorPreferencePage extends PreferencePage
	implements IWorkbenchPreferencePage, Listener
{

	/**
	 * A push button showing a color swatch for one preference key at a time. The key can be
	 * switched, so one button serves a whole color list. Chosen colors are written into the page's
	 * workingCopy.
	 */
	private static class ColorButton extends SelectionAdapter implements DisposeListener {

		/** The button widget */
		private Button button;
		/** The color chooser */
		private ColorDialog dialog;
		/** The current color */
		private RGB rgb;
		/** The color image */
		private Image image;
		/** The width and height */
		private int width, height;
		/** The current key */
		private String key;
		/**
		 * Used when the key has no stored color.
		 */
		private RGB defaultRGB;
		final SQLEditorPreferencePage page;

		public ColorButton(SQLEditorPreferencePage page) {
			this.page = page;
			defaultRGB = new RGB(0, 0, 0);
			width = 32;
			height = 10;
		}

		/**
		 * Creates the button for the preference page.
		 */
		public void createControl(Composite parent, String key) {
			button = new Button(parent, SWT.PUSH);
			// A 32 by 10 pixel swatch owned by this button and freed in widgetDisposed.
			image = new Image(page.getShell().getDisplay(), width, height);
			setCurrentKey(key);
			button.setImage(image);
			button.addSelectionListener(this);
			button.addDisposeListener(this);
		}

		/**
		 * Sets the key this button's color is managing.
		 */
		public void setCurrentKey(String key) {
			// createControl passes null, so the swatch stays undrawn until a list selection
			// supplies the first key.
			if (key == null) {
				return;
			}
			this.key = key;
			String rgbValue = page.workingCopy.getString(key);
			// An empty string means the key has no color. Black is used then, and setColor writes
			// it back into workingCopy under the key.
			setColor(rgbValue.length() > 0 ? StringConverter.asRGB(rgbValue) : defaultRGB);
		}

		/**
		 * Changes and stores the selected color.
		 */
		public void widgetSelected(SelectionEvent e) {
			dialog = new ColorDialog(page.getShell());
			dialog.setRGB(rgb);
			setColor(dialog.open());
		}

		/**
		 * Sets the color of the button.
		 */
		private void setColor(RGB rgb) {
			// ColorDialog.open returns null when the user cancels, which leaves both the swatch
			// and the stored value unchanged.
			if (rgb == null) {
				return;
			}
			this.rgb = rgb;
			Color color = new Color(page.getShell().getDisplay(), rgb);
			GC gc = new GC(image);
			gc.setForeground(page.getShell().getDisplay().getSystemColor(SWT.COLOR_BLACK));
			gc.setBackground(color);
			gc.fillRectangle(0, 0, width, height);
			gc.drawRectangle(0, 0, width, height);
			gc.dispose();
			// The color is only needed while filling the image, so it is freed right away; the
			// image keeps the pixels.
			color.dispose();
			// A color change goes into workingCopy only; it reaches the plugin store when
			// performOk copies the color and style settings over.
			page.workingCopy.setValue(key, StringConverter.asString(rgb));
			button.redraw();
			// syntaxPreview is still null while the appearance and annotations tabs select their
			// first color, and while the syntax tab selects its first entry before its preview
			// exists. The preview colors text through textTools, which reads workingCopy, so
			// invalidating it shows the new color at once.
			if (page.syntaxPreview != null) {
				page.syntaxPreview.invalidateTextPresentation();
			}
		}

		/**
		 * Cleans up the allocated image.
		 */
		public void widgetDisposed(DisposeEvent e) {
			if (image != null) {
				image.dispose();
			}
		}
	}

	/**
	 * Used to display associations of objects in a list.
	 * Falls back to the default label if no association exists.
	 */
	private static class ArrayLabelProvider extends LabelProvider {

		/**
		 * Each row is a two-element array holding a list element and its label.
		 */
		private Object[][] associations;
		final SQLEditorPreferencePage page;

		ArrayLabelProvider(SQLEditorPreferencePage page, Object[][] associations) {
			this.page = page;
			this.associations = associations;
		}

		/**
		 * Returns the string associated with the given object.
		 */
		public String getText(Object element) {
			for (int i = 0; i < associations.length; i++) {
				// The first pair whose element equals the given one wins. An element with no pair
				// falls back to LabelProvider's default text.
				if (associations[i][0].equals(element)) {
					return associations[i][1].toString();
				}
			}
			return super.getText(element);
		}
	}

	/**
	 * A dialog to edit a template.
	 */
	private static class TemplateEditor extends Dialog implements Listener {

		// widgets
		/** The name textfield */
		private Text txtName;
		/** The description textfield */
		private Text txtDesc;
		/** The source viewer */
		private SourceViewer viewer;
		/** The template */
		private Template template;
		/** The tools to format the text */
		private TextTools tools;
		/** Indicates if the template is a new one */
		private boolean add;
		final SQLEditorPreferencePage page;

		/**
		 * Creates a new dialog to edit template.
		 */
		public TemplateEditor(SQLEditorPreferencePage page, Shell parentShell,
												Template template, TextTools tools, boolean add) {
			super(parentShell);
			this.page = page;
			this.template = template;
			this.tools = tools;
			this.add = add;
			// Application modal and resizable, with close and maximize buttons.
			setShellStyle(SWT.CLOSE|SWT.MAX|SWT.TITLE|SWT.APPLICATION_MODAL|SWT.RESIZE);
		}

		/**
		 * Initializes the dialog.
		 */
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			// The title argument shows whether a template is being added or edited.
			newShell.setText(SQLEditorMessages.getFormattedString("SQLEditorPreferencePage.0", new Object[]{add ? SQLEditorMessages.getString("SQLEditorPreferencePage.1") : SQLEditorMessages.getString("SQLEditorPreferencePage.2")}));
		}

		/**
		 * Creates and initializes this dialog's widgets.
		 */
		protected Control createDialogArea(Composite parent) {
			// Must run before the convert*InCharsToPixels calls below, which use the font metrics
			// set up here.
			initializeDialogUnits(parent);
			Composite composite = (Composite)super.createDialogArea(parent);
			composite.setLayout(new GridLayout(2, false));

			GridData data = new GridData(GridData.FILL_BOTH);
			data.heightHint = convertHeightInCharsToPixels(15);
			data.widthHint = convertWidthInCharsToPixels(100);
			composite.setLayoutData(data);

			// create name of the template
			page.createLabel(composite, SharedMessages.getString("label.Name"), 1);
			txtName = new Text(composite, SWT.BORDER);
			txtName.setText(template != null ? template.getName() : "");
			txtName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			// create description for the template
			page.createLabel(composite, SQLEditorMessages.getString("SQLEditorPreferencePage.3"), 1);
			txtDesc = new Text(composite, SWT.BORDER);
			txtDesc.setText(template != null ? template.getDescription() : "");
			txtDesc.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			// create the source viewer
			viewer = new SourceViewer(composite, null, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
			data = new GridData(GridData.FILL_BOTH);
			data.horizontalSpan = 2;
			viewer.getControl().setLayoutData(data);
			viewer.getControl().setFont(JFaceResources.getFontRegistry().get(JFaceResources.TEXT_FONT));
			// Uses the tool set passed in, which performs coloring and partitioning, rather than
			// the page's syntax tools.
			viewer.configure(new SQLSourceViewerConfiguration(tools));

			Document document = new Document(template != null ? template.getStore() : "");
			IDocumentPartitioner partitioner = tools.createDocumentPartitioner();
			// The editor and every preview register their partitioner under this same partitioning
			// name.
			document.setDocumentPartitioner("___sql_partitioning", partitioner);
			partitioner.connect(document);
			viewer.setDocument(document);

			// Both events are needed: Verify suppresses the typed characters, and KeyDown runs the
			// operations.
			viewer.getTextWidget().addListener(SWT.Verify, this);
			viewer.getTextWidget().addListener(SWT.KeyDown, this);


			// Cleared once the widgets are seeded, so getTemplate returns null unless okPressed
			// built a new template.
			template = null;
			Dialog.applyDialogFont(composite);

			return composite;
		}

		/**
		 * Implements the CTRL-Space, CTRL-F, CTRL-Y and CTRL-Z bindings.
		 */
		protected void handleVerifyKey(Event event) {
			// Another listener may already have cancelled the edit.
			if (!event.doit) {
				return;
			}
			if ((event.stateMask & SWT.CTRL) == 0) {
				return;
			}
			switch (event.character) {
				// These are Ctrl with Space, Y, Z or F; with Ctrl held, Y, Z and F arrive as the
				// control characters 25, 26 and 6. Cancelling the verify keeps the key from being
				// inserted as text, and handleKeyPressed then runs the matching operation.
				case ' ':
				case 25:
				case 26:
				case 6:
					event.doit = false;
					break;
			}
		}

		/**
		 * Handles the key events for the Text widget.
		 */
		public void handleEvent(Event event) {
			switch (event.type) {
				case SWT.KeyDown:
					handleKeyPressed(event);
					break;
				case SWT.Verify:
					handleVerifyKey(event);
					break;
			}
		}

		/**
		 * Handles special key events.
		 */
		protected void handleKeyPressed(Event evt) {
			if ((evt.stateMask & SWT.CTRL) == 0) {
				return;
			}
			// Uses the same codes as handleVerifyKey: Space for content assist, 25 (Y) for redo,
			// 26 (Z) for undo and 6 (F) for format.
			switch (evt.character) {
				case ' ':
					viewer.doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
					break;
				case 25:
					viewer.doOperation(ITextOperationTarget.REDO);
					break;
				case 26:
					viewer.doOperation(ITextOperationTarget.UNDO);
					break;
				case 6:
					viewer.doOperation(ISourceViewer.FORMAT);
					break;
			}
		}

		/**
		 * Creates a new template.
		 */
		protected void okPressed() {
			try {
				// The template is built from the widget contents. If that throws, the error is
				// shown, the dialog stays open and template remains null.
				template = Template.createTemplate(txtName.getText(), txtDesc.getText(), viewer.getDocument().get(), true);
			} catch (Exception e) {
				DbEditPlugin.handleError(getShell(), SQLEditorMessages.getString("SQLEditorPreferencePage.4"), e);
				return;
			}
			super.okPressed();
		}

		/**
		 * Returns the template.
		 */
		public Template getTemplate() {
			return template;
		};
	}

	/*
	 * The widgets
	 */

	/** Contains the templates. */
	private Table templatesTable;
	/** The buttons to add, remove or edit a template */
	private Button btnAdd, btnRemove, btnEdit;
	/** Indicates if the outline should be kept up to date and synced with cursor position. */
	private Button btnOutlineUpToDate, btnOutlineSynced;
	/** Indicates if the editor has temporary problem annotations. */
	private Button btnTempProblems;
	/** Indicates if the editor should suppress error markers. */
	private Button btnSuppressMarkers;
	/** Indicates if an overview ruler should be displayed. */
	private Button btnOverviewRuler;
	/** Indicates if the editor should display line numbers. */
	private Button btnLineNumbers;
	/** Indicates if a print margin should be displayed. */
	private Button btnPrintMargin;
	/** Indicates if the line with the cursor should be highlighted. */
	private Button btnCurrentLine;
	/** Indicates if matching brackets should be highlighted. */
	private Button btnMatchingBrackets;
	/** Indicates if the auto activation is on. */
	private Button btnAutoActivation;
	/** Indicates if auto insert is on. */
	private Button btnAutoInsert;
	/** Indicates if identifiers should be quoted never. */
	private Button btnQuoteNever;
	/** Indicates if identifiers should be always quoted. */
	private Button btnQuoteAlways;
	/** Indicates if identifiers should be adaptively quoted. */
	private Button btnQuoteAdaptive;
	/** The image to display for templates. */
	private Image templateImage;
	/** The number of possible levels to undo. */
	private Text txtUndoLevels;
	/** The text field with the margin column position. */
	private Text txtMarginColumn;
	private Label labelAnnDelay;
	/** The text field with annotation analyzer delay. */
	private Text txtAnnDelay;
	/** Used to select the mask to activate identifier quoting */
	private Combo comboModifiers;
	/** The SQL syntax preview. */
	SourceViewer syntaxPreview;
	/** The formatter preview. */
	SourceViewer formatterPreview;
	/** The source viewer that displays the templates. */
	private SourceViewer templatePreview;
	/** The color list for different SQL syntax elements. */
	ListViewer syntaxColors;
	/** The color list for appearance. */
	private ListViewer appearanceColors;
	/** The color list for different annotation elements. */
	ListViewer annotationColors;

	/** The current set of values. */
	IPreferenceStore workingCopy = new PreferenceStore();
	/**
	 * Used for syntax coloring. Has to be manually disposed by the
	 * page.
	 */
	private TextTools textTools = new TextTools(workingCopy);
	/**
	 * A separate set of tools used to format the template code.
	 */
	private TextTools templateTools;

	/** Constants for PreferenceStore */

	/** Preference key for keeping the editor outline up to date. */
	public final static String PREF_KEEP_OUTLINE_UPTODATE = "sql_outline_uptodate";
	/** Preference key for syncing the editor outline with the current cursor position. */
	public final static String PREF_SYNC_OUTLINE_WITH_CURSOR = "sql_outline_synced";
	/** Preference key for the number of possible levels to undo. */
	public final static String PREF_UNDO_LEVEL_NUMBER = "undo_level_number";
	/** Preference key for the delay for analyzing editor annotations. */
	public final static String PREF_ANNOTATION_ALALYZE_DELAY = "annotation_analyze_delay";
	/** Preference key for evaluating temporary problems. */
	public final static String PREF_EVALUTE_TEMPORARY_PROBLEMS = "handleTemporaryProblems";
	/** Preference key for suppressing markers. */
	public final static String PREF_SUPPRESS_ERROR_MARKERS = "suppressErrorMarkers";

	/** Preference key for the color used to highlight comments. */
	public final static String PREF_COLOR_COMMENT = "color_comment";
	/** Preference key for the color used to highlight SQL keywords. */
	public final static String PREF_COLOR_KEYWORD = "color_keyword";
	/** Preference key for the color used to highlight SQL identifiers. */
	public final static String PREF_COLOR_IDENTIFIER = "color_identifier";
	/** Preference key for the color used to highlight numeric values. */
	public final static String PREF_COLOR_NUMERIC = "color_numeric";
	/** Preference key for the color used to highlight strings. */
	public final static String PREF_COLOR_STRING = "color_string";
	/** Preference key for the color used to highlight operators. */
	public final static String PREF_COLOR_OPERATOR = "color_operator";
	/** Preference key for the color used to highlight tasks. */
	public final static String PREF_COLOR_TASK = "color_task";
	/** Preference key for the color used to highlight variables. */
	public final static String PREF_COLOR_SUBSTITUTION = "color_substitution";

	/** Preference key for the text style of comments. */
	public final static String PREF_STYLE_COMMENT = "style_comment";
	/** Preference key for the text style of keywords. */
	public final static String PREF_STYLE_KEYWORD = "style_keyword";
	/** Preference key for the text style of identifiers. */
	public final static String PREF_STYLE_IDENTIFIER = "style_identifier";
	/** Preference key for the text style of numerics. */
	public final static String PREF_STYLE_NUMERIC = "style_numeric";
	/** Preference key for the text style of strings. */
	public final static String PREF_STYLE_STRING = "style_string";
	/** Preference key for the text style of operators. */
	public final static String PREF_STYLE_OPERATOR = "style_operator";
	/** Preference key for the text style of tasks. */
	public final static String PREF_STYLE_TASK = "style_task";
	/** Preference key for the text style of variables. */
	public final static String PREF_STYLE_SUBSTITUTION = "style_substitution";
	/** Preference key for showing the line number ruler. */
	public final static String PREF_LINE_NUMBER_RULER = "lineNumberRuler";
	/** Preference key for showing the overview ruler. */
	public final static String PREF_OVERVIEW_RULER = "overviewRuler";
	/** Preference key for highlighting current line. */
	public final static String PREF_CURRENT_LINE = "currentLine";
	/** Preference key for showing the print margin ruler. */
	public final static String PREF_PRINT_MARGIN = "printMargin";
	/** Preference key for line number color. */
	public final static String PREF_LINE_NUMBER_RULER_COLOR = "lineNumberColor";
	/** Preference key for the line highlighting color.. */
	public final static String PREF_CURRENT_LINE_COLOR = "currentLineColor";
	/** Preference key for the print margin color. */
	public final static String PREF_PRINT_MARGIN_COLOR = "printMarginColor";
	/** Preference key for the color of linked positions. */
	public final static String PREF_LINKED_POSITION_COLOR = "linkedPositionColor";
	/** Preference key for print margin column. */
	public final static String PREF_PRINT_MARGIN_COLUMN = "printMarginColumn";

	/** Preference key for search result indication */
	public final static String PREF_SEARCH_RESULT_INDICATION= "searchResultIndication";
	/** Preference key for the search result indication color */
	public final static String PREF_SEARCH_RESULT_INDICATION_COLOR= "searchResultIndicationColor";
	/** Preference key for search result indication in overview ruler. */
	public final static String PREF_SEARCH_RESULT_INDICATION_IN_OVERVIEW_RULER= "searchResultIndicationInOverviewRuler";
	/** Preference key for error indication */
	public final static String PREF_ERROR_INDICATION= "errorIndication";
	/** Preference key for the error indication color */
	public final static String PREF_ERROR_INDICATION_COLOR= "errorIndicationColor";
	/** Preference key for error indication in overview ruler */
	public final static String PREF_ERROR_INDICATION_IN_OVERVIEW_RULER= "errorIndicationInOverviewRuler";
	/** Preference key for warning indication */
	public final static String PREF_WARNING_INDICATION= "warningIndication";
	/** Preference key for the warning indication color */
	public final static String PREF_WARNING_INDICATION_COLOR= "warningIndicationColor";
	/** Preference key for warning indication in overview ruler */
	public final static String PREF_WARNING_INDICATION_IN_OVERVIEW_RULER= "warningIndicationInOverviewRuler";
	/** Preference key for info indication */
	public final static String PREF_INFO_INDICATION= "infoIndication";
	/** Preference key for the info indication color */
	public final static String PREF_INFO_INDICATION_COLOR= "infoIndicationColor";
	/** Preference key for info indication in overview ruler */
	public final static String PREF_INFO_INDICATION_IN_OVERVIEW_RULER= "infoIndicationInOverviewRuler";
	/** Preference key for task indication */
	public final static String PREF_TASK_INDICATION= "taskIndication";
	/** Preference key for the task indication color */
	public final static String PREF_TASK_INDICATION_COLOR= "taskIndicationColor";
	/** Preference key for task indication in overview ruler */
	public final static String PREF_TASK_INDICATION_IN_OVERVIEW_RULER= "taskIndicationInOverviewRuler";
	/** Preference key for bookmark indication */
	public final static String PREF_BOOKMARK_INDICATION= "bookmarkIndication";
	/** Preference key for the bookmark indication color */
	public final static String PREF_BOOKMARK_INDICATION_COLOR= "bookmarkIndicationColor";
	/** Preference key for bookmark indication in overview ruler */
	public final static String PREF_BOOKMARK_INDICATION_IN_OVERVIEW_RULER= "bookmarkIndicationInOverviewRuler";
	/** Preference key for other annotation indication */
	public final static String PREF_UNKNOWN_INDICATION= "othersIndication";
	/** Preference key for the other annotation indication color */
	public final static String PREF_UNKNOWN_INDICATION_COLOR= "othersIndicationColor";
	/** Preference key for other annotation indication in overview ruler */
	public final static String PREF_UNKNOWN_INDICATION_IN_OVERVIEW_RULER= "othersIndicationInOverviewRuler";
	/** Preference key for highlighting matching brackets*/
	public final static String PREF_MATCHING_BRACKETS= "matchingBrackets";
	/** Preference key for matching brackets color */
	public final static String PREF_MATCHING_BRACKETS_COLOR= "matchingBracketsColor";


	/** Preference key for auto activation. */
	public final static String PREF_AUTO_ACTIVATION = "autoActivation";
	/** Preference key for auto insertion. */
	public final static String PREF_AUTO_INSERT = "autoInsert";
	/** Preference key for the identifier quotation. */
	public final static String PREF_QUOTE_IDENTIFIERS = "quoteIdentifiers";
	/** Preference key for the modifier that activates idetifier quoting. */
	public final static String PREF_QUOTE_MODIFIER = "quoteModifier";
	/** Preference key for showing objects from all catalogs during content assist. */
	public final static String PREF_ASSIST_SHOW_ALL_CATALOGS = "assist_show_all_catalogs";

	/*
	 * Initialize and set the widget values.
	 */
	protected Control createContents(Composite parent) {
		// The convert*InCharsToPixels calls in the tab builders need the font metrics set up here.
		initializeDialogUnits(parent);

		PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "dbedit.ui.sql_editor_preferences");

		// workingCopy must be filled before the tabs are built, because the color buttons and the
		// list listeners read it while the tabs are created.
		resetWorkingCopy(false);

		createLabel(parent, SQLEditorMessages.getString("SQLEditorPreferencePage.5"), 1);

		// create tabs
		TabFolder tabFolder = new TabFolder(parent, SWT.NONE);
		tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));

		TabItem item = new TabItem(tabFolder, SWT.NONE);
		item.setText(SQLEditorMessages.getString("SQLEditorPreferencePage.6"));
		item.setControl(createAppearancePage(tabFolder));

		item = new TabItem(tabFolder, SWT.NONE);
		item.setText(SQLEditorMessages.getString("SQLEditorPreferencePage.7"));
		item.setControl(createSyntaxPage(tabFolder));

		item = new TabItem(tabFolder, SWT.NONE);
		item.setText(SQLEditorMessages.getString("SQLEditorPreferencePage.8"));
		item.setControl(createAnnotationsPage(tabFolder));

		item = new TabItem(tabFolder, SWT.NONE);
		item.setText(SQLEditorMessages.getString("SQLEditorPreferencePage.9"));
		item.setControl(createCodeAssistPage(tabFolder));

		item = new TabItem(tabFolder, SWT.NONE);
		item.setText(SQLEditorMessages.getString("SQLEditorPreferencePage.10"));
		item.setControl(createFormatterPage(tabFolder));

		item = new TabItem(tabFolder, SWT.NONE);
		item.setText(SQLEditorMessages.getString("SQLEditorPreferencePage.11"));
		item.setControl(createTemplatePage(tabFolder));

		Dialog.applyDialogFont(tabFolder);

		// Runs after every tab exists, because it sets widgets on all of them.
		setWidgetValues();

		return tabFolder;
	}

	/**
	 * Creates the tab for general appearance options.
	 */
	protected Control createAppearancePage(Composite parent) {

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(3, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		createLabel(composite, SQLEditorMessages.getString("SQLEditorPreferencePage.12"), 1);
		txtMarginColumn = new Text(composite, SWT.BORDER);
		GridData data = new GridData();
		data.widthHint = convertWidthInCharsToPixels(4);
		data.horizontalSpan = 2;
		txtMarginColumn.setLayoutData(data);

		btnOutlineUpToDate = createCheckbox(composite, SQLEditorMessages.getString("SQLEditorPreferencePage.13"), "dbedit.ui.SQLEditor", 3);
		btnOutlineSynced = createCheckbox(composite, SQLEditorMessages.getString("SQLEditorPreferencePage.14"), "dbedit.ui.SQLEditor", 3);
		btnOverviewRuler = createCheckbox(composite, SQLEditorMessages.getString("SQLEditorPreferencePage.15"), "dbedit.ui.SQLEditor", 3);
		btnLineNumbers = createCheckbox(composite, SQLEditorMessages.getString("SQLEditorPreferencePage.16"), "dbedit.ui.SQLEditor", 3);
		btnMatchingBrackets= createCheckbox(composite, SQLEditorMessages.getString("SQLEditorPreferencePage.17"), "dbedit.ui.SQLEditor", 3);
		btnCurrentLine = createCheckbox(composite, SQLEditorMessages.getString("SQLEditorPreferencePage.18"), "dbedit.ui.SQLEditor", 3);
		btnPrintMargin = createCheckbox(composite, SQLEditorMessages.getString("SQLEditorPreferencePage.19"), "dbedit.ui.SQLEditor", 3);

		// colors
		Composite g = new Composite(composite, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 10;
		g.setLayout(layout);
		data = new GridData(GridData.HORIZONTAL_ALIGN_FILL|GridData.VERTICAL_ALIGN_BEGINNING);
		data.horizontalSpan = 2;
		g.setLayoutData(data);

		createLabel(g, SQLEditorMessages.getString("SQLEditorPreferencePage.20"), 3);
		appearanceColors = new ListViewer(g, SWT.SINGLE| SWT.BORDER|SWT.V_SCROLL);
		data = new GridData(GridData.FILL_HORIZONTAL|GridData.VERTICAL_ALIGN_BEGINNING);
		data.heightHint = convertHeightInCharsToPixels(6);
		appearanceColors.getControl().setLayoutData(data);
		appearanceColors.setContentProvider(new ArrayContentProvider());
		appearanceColors.setLabelProvider(new ArrayLabelProvider(this, new Object[][] {
				{PREF_LINE_NUMBER_RULER_COLOR, SQLEditorMessages.getString("SQLEditorPreferencePage.21")},
				{PREF_MATCHING_BRACKETS_COLOR, SQLEditorMessages.getString("SQLEditorPreferencePage.22")},
				{PREF_CURRENT_LINE_COLOR, SQLEditorMessages.getString("SQLEditorPreferencePage.23")},
				{PREF_CURRENT_LINE_COLOR, SQLEditorMessages.getString("SQLEditorPreferencePage.24")},
				{PREF_PRINT_MARGIN_COLOR, SQLEditorMessages.getString("SQLEditorPreferencePage.25")},
				{PREF_LINKED_POSITION_COLOR, SQLEditorMessages.getString("SQLEditorPreferencePage.26")},
		}));
		appearanceColors.setInput(new Object[] {
				PREF_LINE_NUMBER_RULER_COLOR,
				PREF_MATCHING_BRACKETS_COLOR,
				PREF_CURRENT_LINE_COLOR,
				PREF_PRINT_MARGIN_COLOR,
				PREF_LINKED_POSITION_COLOR
		});
		Composite styleComp = new Composite(composite, SWT.NONE);
		styleComp.setLayout(new GridLayout(2, false));
		styleComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		createLabel(styleComp, "", 2);
		createLabel(styleComp, SQLEditorMessages.getString("SQLEditorPreferencePage.27"), 1);
		final ColorButton colorButton = new ColorButton(this);
		colorButton.createControl(styleComp, null);
		appearanceColors.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				String key = (String) ((IStructuredSelection)event.getSelection()).getFirstElement();
				if (key == null) {
					return;
				}
				colorButton.setCurrentKey(key);
				key = new StringBuffer("style").append(key.substring(5)).toString();
			}
		});
		// The color button must exist before this selection. The selection fires the listener,
		// which gives the button its first key and draws the swatch.
		appearanceColors.setSelection(new StructuredSelection(PREF_LINE_NUMBER_RULER_COLOR));

		// undo levels option
		createLabel(composite, SQLEditorMessages.getString("SQLEditorPreferencePage.28"), 1);
		txtUndoLevels = new Text(composite, SWT.BORDER);
		data = new GridData();
		data.widthHint = convertWidthInCharsToPixels(4);
		txtUndoLevels.setLayoutData(data);
		txtUndoLevels.addListener(SWT.Modify, this);

		createLabel(composite, SQLEditorMessages.getString("SQLEditorPreferencePage.29"), 1);
		return composite;
	}

	/**
	 * Creates the tab for the syntax options.
	 */
	protected Control createSyntaxPage(Composite parent) {

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite stylePane = new Composite(composite, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		stylePane.setLayout(layout);
		stylePane.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));

		createLabel(stylePane, SQLEditorMessages.getString("SQLEditorPreferencePage.30"), 1);
		this.syntaxColors = new ListViewer(stylePane, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
		data.heightHint = convertHeightInCharsToPixels(5);
		syntaxColors.getControl().setLayoutData(data);
		syntaxColors.setContentProvider(new ArrayContentProvider());
		syntaxColors.setLabelProvider(new ArrayLabelProvider(this, new Object[][] {
				{PREF_COLOR_KEYWORD, SQLEditorMessages.getString("SQLEditorPreferencePage.31")},
				{PREF_COLOR_IDENTIFIER, SQLEditorMessages.getString("SQLEditorPreferencePage.32")},
				{PREF_COLOR_STRING, SQLEditorMessages.getString("SQLEditorPreferencePage.33")},
				{PREF_COLOR_NUMERIC, SQLEditorMessages.getString("SQLEditorPreferencePage.34")},
				{PREF_COLOR_COMMENT, SQLEditorMessages.getString("SQLEditorPreferencePage.35")},
				{PREF_COLOR_TASK, SQLEditorMessages.getString("SQLEditorPreferencePage.36")},
				{PREF_COLOR_OPERATOR, SQLEditorMessages.getString("SQLEditorPreferencePage.37")},
				{PREF_COLOR_SUBSTITUTION, SQLEditorMessages.getString("SQLEditorPreferencePage.38")},
		}));
		syntaxColors.setInput(new Object[] {
				PREF_COLOR_KEYWORD,
				PREF_COLOR_IDENTIFIER,
				PREF_COLOR_STRING,
				PREF_COLOR_NUMERIC,
				PREF_COLOR_COMMENT,
				PREF_COLOR_TASK,
				PREF_COLOR_OPERATOR,
				PREF_COLOR_SUBSTITUTION
		});

		Composite styleComp = new Composite(composite, SWT.NONE);
		layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		styleComp.setLayout(layout);
		styleComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));

		createLabel(styleComp, "", 2);
		createLabel(styleComp, SQLEditorMessages.getString("SQLEditorPreferencePage.39"), 1);
		final ColorButton colorButton = new ColorButton(this);
		colorButton.createControl(styleComp, null);

		final Button btnBold = createButton(styleComp, SWT.CHECK, SQLEditorMessages.getString("SQLEditorPreferencePage.40"), "dbedit.ui.SQLEditor", 2);
		// The style bit is stored on the button, so one StyleButtonListener can serve both
		// checkboxes.
		btnBold.setData(new Integer(SWT.BOLD));

		final Button btnItalic = createButton(styleComp, SWT.CHECK, SQLEditorMessages.getString("SQLEditorPreferencePage.41"), "dbedit.ui.SQLEditor", 2);
		btnItalic.setData(new Integer(SWT.ITALIC));

		final SelectionListener styleHandler = new StyleButtonListener(this);
		btnBold.addSelectionListener(styleHandler);
		btnItalic.addSelectionListener(styleHandler);

		syntaxColors.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				String key = (String) ((IStructuredSelection)event.getSelection()).getFirstElement();
				if (key == null) {
					return;
				}
				colorButton.setCurrentKey(key);
				// Derives the style key from the color key by replacing the five-character "color"
				// prefix. For example, "color_keyword".substring(5) is "_keyword", which gives
				// "style_keyword". Every entry of syntaxColors must therefore start with "color"
				// and have a matching style key.
				key = new StringBuffer("style").append(key.substring(5)).toString();
				// The style value is a bit mask, and each checkbox shows whether its own bit is
				// set.
				btnBold.setSelection((workingCopy.getInt(key) & SWT.BOLD) > 0);
				btnItalic.setSelection((workingCopy.getInt(key) & SWT.ITALIC) > 0);
			}
		});
		// Fires the listener so the color button and style checkboxes show the keyword entry. This
		// happens before the preview is built.
		syntaxColors.setSelection(new StructuredSelection(PREF_COLOR_KEYWORD));

		createLabel(composite, SQLEditorMessages.getString("SQLEditorPreferencePage.42"), 2);
		syntaxPreview = new SourceViewer(composite, null, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		data = new GridData(GridData.FILL_BOTH | GridData.VERTICAL_ALIGN_BEGINNING );
		data.horizontalSpan = 2;
		data.heightHint = convertHeightInCharsToPixels(10);
		data.widthHint = convertWidthInCharsToPixels(15);
		syntaxPreview.getControl().setLayoutData(data);
		syntaxPreview.getControl().setFont(JFaceResources.getFontRegistry().get(JFaceResources.TEXT_FONT));
		// textTools reads workingCopy, so color and style edits appear here before OK.
		syntaxPreview.configure(new SQLSourceViewerConfiguration(textTools));
		syntaxPreview.setEditable(false);
		// The sample text is loaded from a resource next to this class; if the resource is
		// missing, the preview is empty.
		Document document = new Document(loadFile("syntaxpreview.txt"));
		IDocumentPartitioner partitioner = textTools.createDocumentPartitioner();
		document.setDocumentPartitioner("___sql_partitioning", partitioner);
		partitioner.connect(document);
		syntaxPreview.setDocument(document);

		return composite;
	}

	/**
	 * Creates the tab for the formatter options.
	 */
	protected Control createFormatterPage(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite g = new Composite(composite, SWT.NONE);
		g.setLayout(new GridLayout());
		g.setLayoutData(new GridData(GridData.FILL_BOTH));

		final SelectionListener editListener = new FormatterButtonListener(this);
		Button cb = createCheckbox(g, "The formatter is not yet ready to be used...", "dbedit.ui.SQLEditor", 1);
		cb.setEnabled(false);

		createLabel(composite, SQLEditorMessages.getString("SQLEditorPreferencePage.43"), 2);
		formatterPreview = new SourceViewer(composite, null, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = convertHeightInCharsToPixels(10);
		data.widthHint = convertWidthInCharsToPixels(15);
		formatterPreview.getControl().setLayoutData(data);
		formatterPreview.getControl().setFont(JFaceResources.getFontRegistry().get(JFaceResources.TEXT_FONT));
		// Uses the same tools as the syntax preview, so it shows the same unsaved colors.
		formatterPreview.configure(new SQLSourceViewerConfiguration(textTools));
		formatterPreview.setEditable(false);
		Document document = new Document(loadFile("formatterpreview.txt"));
		IDocumentPartitioner partitioner = textTools.createDocumentPartitioner();
		document.setDocumentPartitioner("___sql_partitioning", partitioner);
		partitioner.connect(document);
		formatterPreview.setDocument(document);

		return composite;
	}

	/**
	 * Creates the tab for the Content Assist options.
	 */
	protected Control createCodeAssistPage(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// General options
		btnAutoInsert = createCheckbox(composite, SQLEditorMessages.getString("SQLEditorPreferencePage.44"), "dbedit.ui.SQLEditor", 1);
		btnAutoActivation = createCheckbox(composite, SQLEditorMessages.getString("SQLEditorPreferencePage.45"), "dbedit.ui.SQLEditor", 1);

		// Quoting
		Group group = new Group(composite, SWT.NONE);
		group.setLayout(new GridLayout(3, false));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		group.setText(SQLEditorMessages.getString("SQLEditorPreferencePage.46"));
		btnQuoteNever = createButton(group, SWT.RADIO, SQLEditorMessages.getString("SQLEditorPreferencePage.47"), "dbedit.ui.SQLEditor", 3);
		btnQuoteAdaptive = createButton(group, SWT.RADIO, SQLEditorMessages.getString("SQLEditorPreferencePage.48"), "dbedit.ui.SQLEditor", 3);
		Label empty = createLabel(group, "", 1);
		((GridData)empty.getLayoutData()).widthHint = 30;
		createLabel(group, SQLEditorMessages.getString("SQLEditorPreferencePage.49"), 1);
		comboModifiers = new Combo(group, SWT.READ_ONLY);
		comboModifiers.setItems(new String[] {
				SQLEditorMessages.getString("SQLEditorPreferencePage.50"),
				SQLEditorMessages.getString("SQLEditorPreferencePage.51"),
				SQLEditorMessages.getString("SQLEditorPreferencePage.52")
		}); // must match the data values below!
		// Masks are looked up by combo index, so this array must stay in the same order as the
		// items above: index 1 means SWT.CTRL.
		comboModifiers.setData(new int[] { SWT.SHIFT, SWT.CTRL, SWT.ALT });
		btnQuoteAlways = createButton(group, SWT.RADIO, SQLEditorMessages.getString("SQLEditorPreferencePage.53"), "dbedit.ui.SQLEditor", 3);

		SelectionListener handler = new QuoteModeListener(this);
		btnQuoteAdaptive.addSelectionListener(handler);
		btnQuoteAlways.addSelectionListener(handler);
		btnQuoteNever.addSelectionListener(handler);

		return composite;
	}

	/**
	 * Creates the tab for annotation options.
	 */
	protected Control createAnnotationsPage(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(3, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		btnSuppressMarkers = createCheckbox(composite, SQLEditorMessages.getString("SQLEditorPreferencePage.54"), "dbedit.ui.SQLEditor", 3);
		btnTempProblems = createCheckbox(composite, SQLEditorMessages.getString("SQLEditorPreferencePage.55"), "dbedit.ui.SQLEditor", 3);
		btnTempProblems.addListener(SWT.Selection, this);
		labelAnnDelay = createLabel(composite, SQLEditorMessages.getString("SQLEditorPreferencePage.56"), 1);
		txtAnnDelay = new Text(composite, SWT.BORDER);
		GridData data = new GridData();
		data.widthHint = convertWidthInCharsToPixels(5);
		data.horizontalSpan = 2;
		txtAnnDelay.setLayoutData(data);
		txtAnnDelay.addListener(SWT.Modify, this);

		Composite g = new Composite(composite, SWT.NONE);
		g.setLayout(new GridLayout(3, false));
		data = new GridData(GridData.FILL_HORIZONTAL|GridData.VERTICAL_ALIGN_BEGINNING);
		data.horizontalSpan = 2;
		g.setLayoutData(data);

		createLabel(g, SQLEditorMessages.getString("SQLEditorPreferencePage.57"), 3);
		annotationColors = new ListViewer(g, SWT.SINGLE| SWT.BORDER|SWT.V_SCROLL);
		data = new GridData(GridData.FILL_HORIZONTAL|GridData.VERTICAL_ALIGN_BEGINNING);
		data.heightHint = convertHeightInCharsToPixels(8);
		annotationColors.getControl().setLayoutData(data);
		annotationColors.setContentProvider(new ArrayContentProvider());
		annotationColors.setLabelProvider(new ArrayLabelProvider(this, new Object[][] {
				{PREF_ERROR_INDICATION, SQLEditorMessages.getString("SQLEditorPreferencePage.58")},
				{PREF_WARNING_INDICATION, SQLEditorMessages.getString("SQLEditorPreferencePage.59")},
				{PREF_INFO_INDICATION, SQLEditorMessages.getString("SQLEditorPreferencePage.60")},
				{PREF_TASK_INDICATION, SQLEditorMessages.getString("SQLEditorPreferencePage.61")},
				{PREF_SEARCH_RESULT_INDICATION, SQLEditorMessages.getString("SQLEditorPreferencePage.62")},
				{PREF_BOOKMARK_INDICATION, SQLEditorMessages.getString("SQLEditorPreferencePage.63")},
				{PREF_UNKNOWN_INDICATION, SQLEditorMessages.getString("SQLEditorPreferencePage.64")},
		}));
		annotationColors.setInput(new Object[] {
				PREF_ERROR_INDICATION,
				PREF_WARNING_INDICATION,
				PREF_INFO_INDICATION,
				PREF_TASK_INDICATION,
				PREF_SEARCH_RESULT_INDICATION,
				PREF_BOOKMARK_INDICATION,
				PREF_UNKNOWN_INDICATION
		});

		Composite styleComp = new Composite(composite, SWT.NONE);
		styleComp.setLayout(new GridLayout(2, false));
		styleComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		createLabel(styleComp, "", 2);
		final Button btnText = createCheckbox(styleComp, SQLEditorMessages.getString("SQLEditorPreferencePage.65"), "dbedit.ui.SQLEditor", 2);
		final Button btnOverView = createCheckbox(styleComp, SQLEditorMessages.getString("SQLEditorPreferencePage.66"), "dbedit.ui.SQLEditor", 2);
		final SelectionListener btnTextListener = new AnnotationTextListener(this);
		btnText.addSelectionListener(btnTextListener);

		final SelectionListener btnOverviewListener = new AnnotationOverviewListener(this);
		btnOverView.addSelectionListener(btnOverviewListener);


		createLabel(styleComp, SQLEditorMessages.getString("SQLEditorPreferencePage.67"), 1);
		final ColorButton colorButton = new ColorButton(this);
		colorButton.createControl(styleComp, null);
		annotationColors.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				String key = (String) ((IStructuredSelection)event.getSelection()).getFirstElement();
				if (key == null) {
					return;
				}
				// Annotation list entries are base keys. The color key is the base plus "Color",
				// so "errorIndication" becomes "errorIndicationColor", which is
				// PREF_ERROR_INDICATION_COLOR. The base key itself holds the text flag.
				colorButton.setCurrentKey(new StringBuffer(key).append("Color").toString());
				btnText.setSelection(workingCopy.getBoolean(key));
				// The overview ruler flag is the base key plus "InOverviewRuler", e.g.
				// "warningIndicationInOverviewRuler".
				btnOverView.setSelection(workingCopy.getBoolean(new StringBuffer(key).append("InOverviewRuler").toString()));
			}
		});
		// Loads the first annotation's color and both flags into the controls.
		annotationColors.setSelection(new StructuredSelection(PREF_ERROR_INDICATION));

		return composite;
	}

	/**
	 * Creates the tab for the templates options.
	 * @param parent the parent component
	 * @return the tab contents
	 */
	protected Control createTemplatePage(Composite parent) {

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		templatesTable = new Table(composite, SWT.CHECK|SWT.BORDER|SWT.FULL_SELECTION|SWT.MULTI|SWT.V_SCROLL|SWT.H_SCROLL);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.widthHint = convertWidthInCharsToPixels(50);
		data.heightHint = convertHeightInCharsToPixels(10);
		templatesTable.setLayoutData(data);
		TableLayout tableLayout = new TableLayout();
		tableLayout.addColumnData(new ColumnWeightData(40));
		tableLayout.addColumnData(new ColumnWeightData(60));
		templatesTable.setLayout(tableLayout);
		templatesTable.setLinesVisible(true);
		templatesTable.setHeaderVisible(true);
		templatesTable.addListener(SWT.MouseDoubleClick, this);
		TableColumn column1 = new TableColumn(templatesTable, SWT.LEFT);
		TableColumn column2 = new TableColumn(templatesTable, SWT.LEFT);
		column1.setText(SQLEditorMessages.getString("SQLEditorPreferencePage.68"));
		column2.setText(SQLEditorMessages.getString("SQLEditorPreferencePage.69"));
		templatesTable.addListener(SWT.Selection, this);
		initializeTemplatesTable(Template.getInstance().getAllTemplates());
		column1.pack();
		column2.pack();
		Composite compButtons = new Composite(composite, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, true);
		compButtons.setLayout(gridLayout);
		data = new GridData(GridData.FILL_VERTICAL | GridData.HORIZONTAL_ALIGN_END);
		compButtons.setLayoutData(data);
		btnAdd = new Button(compButtons, SWT.PUSH);
		btnAdd.setText(SharedMessages.getString("button_Add"));
		btnEdit = new Button(compButtons, SWT.PUSH);
		btnEdit.setText(SharedMessages.getString("button_Edit"));
		btnRemove = new Button(compButtons, SWT.PUSH);
		btnRemove.setText(SharedMessages.getString("button_Remove"));
		setButtonLayoutData(btnAdd);
		setButtonLayoutData(btnEdit);
		setButtonLayoutData(btnRemove);
		btnAdd.addListener(SWT.Selection, this);
		btnEdit.addListener(SWT.Selection, this);
		btnRemove.addListener(SWT.Selection, this);

		createLabel(composite, SQLEditorMessages.getString("SQLEditorPreferencePage.70"), 2);
		templatePreview = new SourceViewer(composite, null, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 2;
		templatePreview.getControl().setLayoutData(data);
		// Given the widget background so the read-only preview stands apart from editable text.
		templatePreview.getControl().setBackground(getShell().getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		templatePreview.getControl().setFont(JFaceResources.getFontRegistry().get(JFaceResources.TEXT_FONT));
		templatePreview.configure(new SQLSourceViewerConfiguration(templateTools));
		templatePreview.setEditable(false);
		handleTemplateListSelectionChanged();

		return composite;
	}

	/**
	 * Clear's any existing templates and sets the given ones as input for the
	 * table.
	 * @param templates the templates
	 */
	private void initializeTemplatesTable(Template[] templates) {
		templateImage = Images.getImage("icons/full/clcl16/template.gif");
		TableItem[] items = templatesTable.getItems();
		for (int i = 0; i < items.length; i++) {
			// Existing rows are disposed first, so that performDefaults replaces the rows instead
			// of appending to them.
			items[i].dispose();
		}
		for (int i = 0; i < templates.length; i++) {
			TableItem item = new TableItem(templatesTable, SWT.NONE);
			Template template = templates[i];
			item.setText(0, template.getName());
			item.setText(1, template.getDescription());
			// Rows hold template.clone(). performOk later sets the enabled flag on these row
			// objects and adds them to the list.
			item.setData(template.clone());
			item.setImage(templateImage);
			item.setChecked(template.isEnabled());
		}
	}

	private void resetWorkingCopy(boolean useDefault) {
		// true loads the store's defaults, false its current values.
		copyColorAndStyleSettings(getPreferenceStore(), workingCopy, useDefault);
	}

	/**
	 * Sets the values of the configuration elements from the preferences.
	 */
	private void setWidgetValues() {

		IPreferenceStore store = getPreferenceStore();

		btnOutlineSynced.setSelection(store.getBoolean(PREF_SYNC_OUTLINE_WITH_CURSOR));
		btnOutlineUpToDate.setSelection(store.getBoolean(PREF_KEEP_OUTLINE_UPTODATE));
		btnTempProblems.setSelection(store.getBoolean(PREF_EVALUTE_TEMPORARY_PROBLEMS));
		btnLineNumbers.setSelection(store.getBoolean(PREF_LINE_NUMBER_RULER));
		btnMatchingBrackets.setSelection(store.getBoolean(PREF_MATCHING_BRACKETS));
		btnOverviewRuler.setSelection(store.getBoolean(PREF_OVERVIEW_RULER));
		btnCurrentLine.setSelection(store.getBoolean(PREF_CURRENT_LINE));
		btnPrintMargin.setSelection(store.getBoolean(PREF_PRINT_MARGIN));
		btnSuppressMarkers.setSelection(store.getBoolean(PREF_SUPPRESS_ERROR_MARKERS));
		btnAutoInsert.setSelection(store.getBoolean(PREF_AUTO_INSERT));
		btnAutoActivation.setSelection(store.getBoolean(PREF_AUTO_ACTIVATION));

		int quoteIds = store.getInt(PREF_QUOTE_IDENTIFIERS);
		// Quote mode encoding, shared with performOk and performDefaults: 1 means adaptive, 2
		// always and 3 never. Any other stored value leaves all three radios unselected.
		btnQuoteNever.setSelection(quoteIds == SQLCompletionProcessor.QUOTE_IDENTIFIERS_NEVER);
		btnQuoteAlways.setSelection(quoteIds == SQLCompletionProcessor.QUOTE_IDENTIFIERS_ALWAYS);
		btnQuoteAdaptive.setSelection(quoteIds == SQLCompletionProcessor.QUOTE_IDENTIFIERS_ADAPTIVE);

		this.selectModifierCombo(store.getInt(PREF_QUOTE_MODIFIER));
		handleModifiersComboEnabling();

		txtAnnDelay.setText(Integer.toString(store.getInt(PREF_ANNOTATION_ALALYZE_DELAY)));
		txtUndoLevels.setText(Integer.toString(store.getInt(PREF_UNDO_LEVEL_NUMBER)));
		txtMarginColumn.setText(Integer.toString(store.getInt(PREF_PRINT_MARGIN_COLUMN)));

		boolean b = store.getBoolean(PREF_EVALUTE_TEMPORARY_PROBLEMS);
		btnTempProblems.setSelection(b);
		// The delay label and field are enabled only while temporary problems are evaluated.
		handleTemporaryProblemsSelected(b);

		resetWorkingCopy(false);
	}

	/*
	 * Uses the modifier mask to select the combo box entry
	 */
	private void selectModifierCombo(int modifier) {
		int[] mods = (int[])comboModifiers.getData();
		// A modifier not in the array leaves the combo selection as it was.
		for (int i = 0; i < mods.length; i++) {
			if (modifier == mods[i]) {
				comboModifiers.select(i);
				break;
			}
		}
	}

	/*
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {

		// The workbench calls init before the contents are created, so templateTools is ready when
		// createTemplatePage configures the template preview.
		IPreferenceStore store = new PreferenceStore();
		copyColorAndStyleSettings(getPreferenceStore(), store, true);
		RGB black = new RGB(0, 0, 0);
		store.setValue(PREF_COLOR_NUMERIC, StringConverter.asString(black));
		store.setValue(PREF_COLOR_IDENTIFIER, StringConverter.asString(black));
		// The template preview and the template editor use this separate tool set. It is built
		// from default colors, with numerics and identifiers forced to black, whatever the syntax
		// tab holds.
		this.templateTools = new TextTools(store);
	}

	/*
	 * @see org.eclipse.jface.preference.PreferencePage#doGetPreferenceStore()
	 */
	protected IPreferenceStore doGetPreferenceStore() {
		return DbEditPlugin.getDefault().getPreferenceStore();
	}

	/*
	 * Stores the values of the controls back to the preference store.
	 */
	public boolean performOk() {

		IPreferenceStore store = getPreferenceStore();

		store.setValue(PREF_SYNC_OUTLINE_WITH_CURSOR, btnOutlineSynced.getSelection());
		store.setValue(PREF_KEEP_OUTLINE_UPTODATE, btnOutlineUpToDate.getSelection());
		store.setValue(PREF_EVALUTE_TEMPORARY_PROBLEMS, btnTempProblems.getSelection());
		store.setValue(PREF_LINE_NUMBER_RULER, btnLineNumbers.getSelection());
		store.setValue(PREF_MATCHING_BRACKETS, btnMatchingBrackets.getSelection());
		store.setValue(PREF_OVERVIEW_RULER, btnOverviewRuler.getSelection());
		store.setValue(PREF_CURRENT_LINE, btnCurrentLine.getSelection());
		store.setValue(PREF_PRINT_MARGIN, btnPrintMargin.getSelection());
		store.setValue(PREF_SUPPRESS_ERROR_MARKERS, btnSuppressMarkers.getSelection());
		store.setValue(PREF_AUTO_ACTIVATION, btnAutoActivation.getSelection());

		// quote identifiers
		int quoteIds = btnQuoteAlways.getSelection() ? SQLCompletionProcessor.QUOTE_IDENTIFIERS_ALWAYS : btnQuoteAdaptive.getSelection() ? SQLCompletionProcessor.QUOTE_IDENTIFIERS_ADAPTIVE : SQLCompletionProcessor.QUOTE_IDENTIFIERS_NEVER;
		store.setValue(PREF_QUOTE_IDENTIFIERS, quoteIds);

		int index = comboModifiers.getSelectionIndex();
		// -1 means no combo entry is selected, e.g. when the stored modifier matched none of the
		// masks. The stored modifier is then kept.
		if (index != -1) {
			store.setValue(PREF_QUOTE_MODIFIER, ((int[])comboModifiers.getData())[index]);
		}

		store.setValue(PREF_AUTO_INSERT, btnAutoInsert.getSelection());
		// Text that fails to parse keeps the value already stored; for example, "abc" leaves the
		// old delay in place.
		store.setValue(PREF_ANNOTATION_ALALYZE_DELAY, checkText(txtAnnDelay.getText(), store.getInt(PREF_ANNOTATION_ALALYZE_DELAY)));
		store.setValue(PREF_PRINT_MARGIN_COLUMN, checkText(txtMarginColumn.getText(), store.getInt(PREF_PRINT_MARGIN_COLUMN)));
		store.setValue(PREF_UNDO_LEVEL_NUMBER, checkText(txtUndoLevels.getText(), store.getInt(PREF_UNDO_LEVEL_NUMBER)));

		copyColorAndStyleSettings(workingCopy, store, false);

		// Rebuilds the template list from the table. All existing templates are removed, then each
		// row's object is added in table order, with its checkbox as the enabled flag, and the
		// list is saved.
		Template[] templates = Template.getInstance().getAllTemplates();
		for (int i = 0; i < templates.length; i++) {
			Template.getInstance().removeTemplate(templates[i]);
		}
		TableItem[] items = templatesTable.getItems();
		for (int i = 0; i < items.length; i++) {
			Template template = (Template)items[i].getData();
			template.setEnabled(items[i].getChecked());
			Template.getInstance().addTemplate(template);
		}
		Template.getInstance().save();

		return super.performOk();
	}

	/*
	 * @see org.eclipse.swt.widgets.Listener#handleEvent(Event)
	 */
	public void handleEvent(Event event) {

		// Serves several widgets: Selection from the temporary problems checkbox, the table and
		// the three buttons; double clicks on the table; and Modify from the undo and delay
		// fields.
		switch(event.type) {

			case SWT.Selection:
				if (event.widget == btnTempProblems) {
					handleTemporaryProblemsSelected(btnTempProblems.getSelection());
				} else if (event.widget == templatesTable) {
					handleTemplateListSelectionChanged();
				} else if (event.widget == btnAdd) {
					handleAddOrEditTemplate(true);
				} else if (event.widget == btnEdit) {
					handleAddOrEditTemplate(false);
				} else if (event.widget == btnRemove) {
					handleRemoveTemplates();
				}
				break;

			case SWT.MouseDoubleClick :
				if (event.widget == templatesTable) {
					handleAddOrEditTemplate(false);
				}
				break;

			case SWT.Modify:
				// Both fields must parse to at least 1. Text that fails to parse counts as 0, so
				// "", "abc" and "-2" all mark the page invalid. The margin column has no Modify
				// listener and is not checked here.
				if (checkText(txtUndoLevels.getText(), 0) < 1 || checkText(txtAnnDelay.getText(), 0) < 1) {
					setErrorMessage(SharedMessages.getString("error_allowed_values"));
					setValid(false);
				} else {
					setErrorMessage(null);
					setValid(true);
				}
				break;
		}
	}

	/**
	 * Enables/disables the combo box for the modifier choice
	 */
	final void handleModifiersComboEnabling() {
		// The modifier applies only in adaptive mode, so the combo is enabled just then.
		comboModifiers.setEnabled(btnQuoteAdaptive.getSelection());
	}

	/**
	 * Enables and disables the annotation analyzer delay depending on the selection state.
	 * @param b <code>true</code> to enable the delay field, <code>false</code> to disable it.
	 */
	private void handleTemporaryProblemsSelected(boolean b) {
		labelAnnDelay.setEnabled(b);
		txtAnnDelay.setEnabled(b);
	}

	/**
	 * Removes all selected templates.
	 */
	private void handleRemoveTemplates() {
		TableItem[] items = templatesTable.getSelection();
		for (int i = 0; i < items.length; i++) {
			items[i].dispose();
		}
		handleTemplateListSelectionChanged();
	}

	/**
	 * Adds a new or edits an existing template.
	 * @param add if <code>true</code> a new template is added, otherwise edited
	 */
	private void handleAddOrEditTemplate(boolean add) {

		// Editing needs exactly one selected row, while adding ignores the selection. A double
		// click with several rows selected therefore does nothing.
		if (templatesTable.getSelectionCount() != 1 && !add) {
			return;
		}

		// When editing, the dialog is seeded from the selected row's template. On OK the dialog
		// builds a new Template, and that object replaces the row's data below.
		TemplateEditor dlg = new TemplateEditor(this, this.getShell(), !add && templatesTable.getSelection().length == 1 ? (Template)templatesTable.getSelection()[0].getData() : null, templateTools, add);

		if (dlg.open() != Dialog.OK) {
			return;
		}
		Template template = dlg.getTemplate();
		if (template == null) {
			return;
		}

		// An edit updates the selected row in place. An add appends a row, which sort then moves
		// into place by name.
		TableItem item = add ? new TableItem(templatesTable, SWT.NONE) : templatesTable.getSelection()[0];
		item.setText(new String[] { template.getName(), template.getDescription() });
		item.setData(template);
		item.setImage(templateImage);
		item.setChecked(template.isEnabled());
		sort(templatesTable.getItems());
		// Sorting moves row contents rather than rows, so the row is found again by name. With
		// duplicate names, the first match is selected.
		selectItem(templatesTable, template.getName());
		handleTemplateListSelectionChanged();
	}

	/**
	 * Updates the preview text and enables or disables the edit and remove buttons.
	 */
	private void handleTemplateListSelectionChanged() {

		String newPreview = null;
		int count = templatesTable.getSelectionCount();
		// A preview is shown only for a single selected row whose data is a Template.
		if (count == 1) {
			Object data = templatesTable.getSelection()[0].getData();
			if (data instanceof Template) {
				newPreview = ((Template)data).getPreview();
			}
		}
		// Edit needs exactly one row; remove works on any non-empty selection.
		btnEdit.setEnabled(count == 1);
		btnRemove.setEnabled(count > 0);

		// Each selection gets a new document and partitioner built from templateTools, so the
		// preview colors match the template editor.
		Document document = new Document(newPreview);
		IDocumentPartitioner partitioner = templateTools.createDocumentPartitioner();
		document.setDocumentPartitioner("___sql_partitioning", partitioner);
		partitioner.connect(document);
		templatePreview.setInput(document);
	}

	/**
	 * Creates a button.
	 * @param parent the parent
	 * @param style the style
	 * @param text the label
	 * @param helpId the context help id
	 * @param hSpan the horizontal span
	 * @return the new button.
	 */
	private Button createButton(Composite parent, int style, String text, String helpId, int hSpan) {
		Button button = new Button(parent, style);
		button.setText(text);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(button, helpId);
		GridData grid = new GridData();
		grid.horizontalSpan = hSpan;
		button.setLayoutData(grid);
		return button;
	}

	/**
	 * Creates a check box button.
	 * @param parent the parent
	 * @param text the label
	 * @param helpId the context help id
	 * @param hSpan the horizontal span
	 * @return the new button.
	 */
	private Button createCheckbox(Composite parent, String text, String helpId, int hSpan) {
		return createButton(parent, SWT.CHECK, text, helpId, hSpan);
	}

	/**
	 * Creates a label.
	 * @param parent the parent
	 * @param text the label
	 * @param span the horizontal span
	 * @return the new label
	 */
	private Label createLabel(Composite parent, String text, int span) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		GridData grid = new GridData();
		grid.horizontalSpan = span;
		label.setLayoutData(grid);
		return label;
	}

	/*
	 * @see IPreferencePage#performDefaults()
	 */
	protected void performDefaults() {

		IPreferenceStore store = getPreferenceStore();

		btnOutlineSynced.setSelection(store.getDefaultBoolean(PREF_SYNC_OUTLINE_WITH_CURSOR));
		btnOutlineUpToDate.setSelection(store.getDefaultBoolean(PREF_KEEP_OUTLINE_UPTODATE));
		btnTempProblems.setSelection(store.getDefaultBoolean(PREF_EVALUTE_TEMPORARY_PROBLEMS));
		btnCurrentLine.setSelection(store.getDefaultBoolean(PREF_CURRENT_LINE));
		btnLineNumbers.setSelection(store.getDefaultBoolean(PREF_LINE_NUMBER_RULER));
		btnMatchingBrackets.setSelection(store.getDefaultBoolean(PREF_MATCHING_BRACKETS));
		btnOverviewRuler.setSelection(store.getDefaultBoolean(PREF_OVERVIEW_RULER));
		btnPrintMargin.setSelection(store.getDefaultBoolean(PREF_PRINT_MARGIN));
		btnSuppressMarkers.setSelection(store.getDefaultBoolean(PREF_SUPPRESS_ERROR_MARKERS));
		btnAutoActivation.setSelection(store.getDefaultBoolean(PREF_AUTO_ACTIVATION));

		btnAutoInsert.setSelection(store.getDefaultBoolean(PREF_AUTO_INSERT));
		int quoteIds = store.getDefaultInt(PREF_QUOTE_IDENTIFIERS);
		btnQuoteNever.setSelection(quoteIds == SQLCompletionProcessor.QUOTE_IDENTIFIERS_NEVER);
		btnQuoteAlways.setSelection(quoteIds == SQLCompletionProcessor.QUOTE_IDENTIFIERS_ALWAYS);
		btnQuoteAdaptive.setSelection(quoteIds == SQLCompletionProcessor.QUOTE_IDENTIFIERS_ADAPTIVE);
		this.selectModifierCombo(store.getDefaultInt(PREF_QUOTE_MODIFIER));
		handleModifiersComboEnabling();

		txtMarginColumn.setText(Integer.toString(store.getDefaultInt(PREF_PRINT_MARGIN_COLUMN)));
		txtUndoLevels.setText(Integer.toString(store.getDefaultInt(PREF_UNDO_LEVEL_NUMBER)));
		txtAnnDelay.setText(Integer.toString(store.getDefaultInt(PREF_ANNOTATION_ALALYZE_DELAY)));
		handleTemporaryProblemsSelected(btnTempProblems.getSelection());
		// Refills workingCopy with the store's defaults; the plugin store itself changes only on
		// OK.
		resetWorkingCopy(true);

		// Clearing and then restoring each selection runs the listeners again. They reread
		// workingCopy, which resetWorkingCopy(true) has just filled with defaults.
		ISelection selection = syntaxColors.getSelection();
		syntaxColors.setSelection(StructuredSelection.EMPTY);
		syntaxColors.setSelection(selection);
		selection = appearanceColors.getSelection();
		appearanceColors.setSelection(StructuredSelection.EMPTY);
		appearanceColors.setSelection(selection);
		selection = annotationColors.getSelection();
		annotationColors.setSelection(StructuredSelection.EMPTY);
		annotationColors.setSelection(selection);

		// The default templates replace the table rows, and are saved only when OK is pressed.
		initializeTemplatesTable(Template.getInstance().getDefaultTemplates());
		super.performDefaults();
	}

	/**
	 * Copies all color and  style settings.
	 * @param source - source preference store
	 * @param target - target preference store
	 * @param useDefault - indicates whether the copy uses and source should use defaults
	 */
	static void copyColorAndStyleSettings(IPreferenceStore source, IPreferenceStore target, boolean useDefault) {

		// Only the keys listed here move between a store and workingCopy, and each one is written
		// whether or not it changed. A color key left out would read as empty in workingCopy, and
		// its button would show black.
		target.setValue(PREF_LINE_NUMBER_RULER_COLOR, useDefault ? source.getDefaultString(PREF_LINE_NUMBER_RULER_COLOR) : source.getString(PREF_LINE_NUMBER_RULER_COLOR));
		target.setValue(PREF_CURRENT_LINE_COLOR, useDefault ? source.getDefaultString(PREF_CURRENT_LINE_COLOR) : source.getString(PREF_CURRENT_LINE_COLOR));
		target.setValue(PREF_PRINT_MARGIN_COLOR, useDefault ? source.getDefaultString(PREF_PRINT_MARGIN_COLOR) : source.getString(PREF_PRINT_MARGIN_COLOR));
		target.setValue(PREF_LINKED_POSITION_COLOR, useDefault ? source.getDefaultString(PREF_LINKED_POSITION_COLOR) : source.getString(PREF_LINKED_POSITION_COLOR));

		target.setValue(PREF_SEARCH_RESULT_INDICATION_COLOR, useDefault ? source.getDefaultString(PREF_SEARCH_RESULT_INDICATION_COLOR) : source.getString(PREF_SEARCH_RESULT_INDICATION_COLOR));
		target.setValue(PREF_ERROR_INDICATION_COLOR, useDefault ? source.getDefaultString(PREF_ERROR_INDICATION_COLOR) : source.getString(PREF_ERROR_INDICATION_COLOR));
		target.setValue(PREF_WARNING_INDICATION_COLOR, useDefault ? source.getDefaultString(PREF_WARNING_INDICATION_COLOR) : source.getString(PREF_WARNING_INDICATION_COLOR));
		target.setValue(PREF_INFO_INDICATION_COLOR, useDefault ? source.getDefaultString(PREF_INFO_INDICATION_COLOR) : source.getString(PREF_INFO_INDICATION_COLOR));
		target.setValue(PREF_TASK_INDICATION_COLOR, useDefault ? source.getDefaultString(PREF_TASK_INDICATION_COLOR) : source.getString(PREF_TASK_INDICATION_COLOR));
		target.setValue(PREF_BOOKMARK_INDICATION_COLOR, useDefault ? source.getDefaultString(PREF_BOOKMARK_INDICATION_COLOR) : source.getString(PREF_BOOKMARK_INDICATION_COLOR));
		target.setValue(PREF_UNKNOWN_INDICATION_COLOR, useDefault ? source.getDefaultString(PREF_UNKNOWN_INDICATION_COLOR) : source.getString(PREF_UNKNOWN_INDICATION_COLOR));

		// The annotation flags are copied as well, because the annotations tab edits them in
		// workingCopy.
		target.setValue(PREF_SEARCH_RESULT_INDICATION, useDefault ? source.getDefaultBoolean(PREF_SEARCH_RESULT_INDICATION) : source.getBoolean(PREF_SEARCH_RESULT_INDICATION));
		target.setValue(PREF_SEARCH_RESULT_INDICATION_IN_OVERVIEW_RULER, useDefault ? source.getDefaultBoolean(PREF_SEARCH_RESULT_INDICATION_IN_OVERVIEW_RULER) : source.getBoolean(PREF_SEARCH_RESULT_INDICATION_IN_OVERVIEW_RULER));
		target.setValue(PREF_ERROR_INDICATION, useDefault ? source.getDefaultBoolean(PREF_ERROR_INDICATION) : source.getBoolean(PREF_ERROR_INDICATION));
		target.setValue(PREF_ERROR_INDICATION_IN_OVERVIEW_RULER, useDefault ? source.getDefaultBoolean(PREF_ERROR_INDICATION_IN_OVERVIEW_RULER) : source.getBoolean(PREF_ERROR_INDICATION_IN_OVERVIEW_RULER));
		target.setValue(PREF_WARNING_INDICATION, useDefault ? source.getDefaultBoolean(PREF_WARNING_INDICATION) : source.getBoolean(PREF_WARNING_INDICATION));
		target.setValue(PREF_WARNING_INDICATION_IN_OVERVIEW_RULER, useDefault ? source.getDefaultBoolean(PREF_WARNING_INDICATION_IN_OVERVIEW_RULER) : source.getBoolean(PREF_WARNING_INDICATION_IN_OVERVIEW_RULER));
		target.setValue(PREF_INFO_INDICATION, useDefault ? source.getDefaultBoolean(PREF_INFO_INDICATION) : source.getBoolean(PREF_INFO_INDICATION));
		target.setValue(PREF_INFO_INDICATION_IN_OVERVIEW_RULER, useDefault ? source.getDefaultBoolean(PREF_INFO_INDICATION_IN_OVERVIEW_RULER) : source.getBoolean(PREF_INFO_INDICATION_IN_OVERVIEW_RULER));
		target.setValue(PREF_TASK_INDICATION, useDefault ? source.getDefaultBoolean(PREF_TASK_INDICATION) : source.getBoolean(PREF_TASK_INDICATION));
		target.setValue(PREF_TASK_INDICATION_IN_OVERVIEW_RULER, useDefault ? source.getDefaultBoolean(PREF_TASK_INDICATION_IN_OVERVIEW_RULER) : source.getBoolean(PREF_TASK_INDICATION_IN_OVERVIEW_RULER));
		target.setValue(PREF_BOOKMARK_INDICATION, useDefault ? source.getDefaultBoolean(PREF_BOOKMARK_INDICATION) : source.getBoolean(PREF_BOOKMARK_INDICATION));
		target.setValue(PREF_BOOKMARK_INDICATION_IN_OVERVIEW_RULER, useDefault ? source.getDefaultBoolean(PREF_BOOKMARK_INDICATION_IN_OVERVIEW_RULER) : source.getBoolean(PREF_BOOKMARK_INDICATION_IN_OVERVIEW_RULER));
		target.setValue(PREF_UNKNOWN_INDICATION, useDefault ? source.getDefaultBoolean(PREF_UNKNOWN_INDICATION) : source.getBoolean(PREF_UNKNOWN_INDICATION));
		target.setValue(PREF_UNKNOWN_INDICATION_IN_OVERVIEW_RULER, useDefault ? source.getDefaultBoolean(PREF_UNKNOWN_INDICATION_IN_OVERVIEW_RULER) : source.getBoolean(PREF_UNKNOWN_INDICATION_IN_OVERVIEW_RULER));

		target.setValue(PREF_MATCHING_BRACKETS_COLOR, useDefault ? source.getDefaultString(PREF_MATCHING_BRACKETS_COLOR) : source.getString(PREF_MATCHING_BRACKETS_COLOR));

		target.setValue(PREF_COLOR_COMMENT, useDefault ? source.getDefaultString(PREF_COLOR_COMMENT) : source.getString(PREF_COLOR_COMMENT));
		target.setValue(PREF_COLOR_IDENTIFIER, useDefault ? source.getDefaultString(PREF_COLOR_IDENTIFIER) : source.getString(PREF_COLOR_IDENTIFIER));
		target.setValue(PREF_COLOR_KEYWORD, useDefault ? source.getDefaultString(PREF_COLOR_KEYWORD) : source.getString(PREF_COLOR_KEYWORD));
		target.setValue(PREF_COLOR_NUMERIC, useDefault ? source.getDefaultString(PREF_COLOR_NUMERIC) : source.getString(PREF_COLOR_NUMERIC));
		target.setValue(PREF_COLOR_OPERATOR, useDefault ? source.getDefaultString(PREF_COLOR_OPERATOR) : source.getString(PREF_COLOR_OPERATOR));
		target.setValue(PREF_COLOR_STRING, useDefault ? source.getDefaultString(PREF_COLOR_STRING) : source.getString(PREF_COLOR_STRING));
		target.setValue(PREF_COLOR_TASK, useDefault ? source.getDefaultString(PREF_COLOR_TASK) : source.getString(PREF_COLOR_TASK));
		target.setValue(PREF_COLOR_SUBSTITUTION, useDefault ? source.getDefaultString(PREF_COLOR_SUBSTITUTION) : source.getString(PREF_COLOR_SUBSTITUTION));

		// Style values are SWT font style bit masks built from SWT.BOLD and SWT.ITALIC.
		target.setValue(PREF_STYLE_COMMENT, useDefault ? source.getDefaultInt(PREF_STYLE_COMMENT) : source.getInt(PREF_STYLE_COMMENT));
		target.setValue(PREF_STYLE_IDENTIFIER, useDefault ? source.getDefaultInt(PREF_STYLE_IDENTIFIER) : source.getInt(PREF_STYLE_IDENTIFIER));
		target.setValue(PREF_STYLE_KEYWORD, useDefault ? source.getDefaultInt(PREF_STYLE_KEYWORD) : source.getInt(PREF_STYLE_KEYWORD));
		target.setValue(PREF_STYLE_NUMERIC, useDefault ? source.getDefaultInt(PREF_STYLE_NUMERIC) : source.getInt(PREF_STYLE_NUMERIC));
		target.setValue(PREF_STYLE_OPERATOR, useDefault ? source.getDefaultInt(PREF_STYLE_OPERATOR) : source.getInt(PREF_STYLE_OPERATOR));
		target.setValue(PREF_STYLE_STRING, useDefault ? source.getDefaultInt(PREF_STYLE_STRING) : source.getInt(PREF_STYLE_STRING));
		target.setValue(PREF_STYLE_TASK, useDefault ? source.getDefaultInt(PREF_STYLE_TASK) : source.getInt(PREF_STYLE_TASK));
		target.setValue(PREF_STYLE_SUBSTITUTION, useDefault ? source.getDefaultInt(PREF_STYLE_SUBSTITUTION) : source.getInt(PREF_STYLE_SUBSTITUTION));
	}

	/**
	 * Loads a given file and then returns its contents as a string.
	 * @param filename the name of the file to load
	 * @return the contents of the given file or an empty string, if an error
	 * occurred loading the file
	 */
	private String loadFile(String filename) {
		// Lines are rejoined with the platform line separator, so the result ends with a separator
		// after the last line.
		String separator = System.getProperty("line.separator");
		StringBuffer buffer = new StringBuffer(512);
		// The name is resolved relative to this class's package.
		InputStream stream = getClass().getResourceAsStream(filename);
		if (stream == null) {
			// A missing resource is logged and yields an empty string.
			DbEditPlugin.logError("Missing resource: " + filename, null);
			return buffer.toString();
		}
		try {
			// The reader uses the platform default charset.
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			String line;
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
				buffer.append(separator);
			}
		} catch (IOException e) {
			// On a read error the error is logged and the text read so far is returned.
			DbEditPlugin.logError("Couldn't load file: " + filename, e);
		} finally {
			try {
				stream.close();
			} catch (IOException e) {}
		}
		return buffer.toString();
	}

	/**
	 * Parses a given string to an <code>int</code>.
	 * @param s the string to parse.
	 * @param def the value returned if parsing fails.
	 * @return the parsed int value or the default value.
	 */
	private int checkText(String s, int def) {
		try {
			// Any failure, including null or empty text, returns def. For example, "12" gives 12,
			// "-3" gives -3 and "" gives def.
			return Integer.parseInt(s);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Dispose any acquired resources.
	 */
	public void dispose() {
		textTools.dispose();
		// templateTools exists only once init has run; textTools is created together with the
		// page.
		if (templateTools != null) {
			templateTools.dispose();
		}
		super.dispose();
	}

	/**
	 * A very simple but slow sort rutine.
	 * @param items the items to sort
	 */
	private void sort(TableItem[] items) {
		for (int i = 0; i < items.length; i++) {
			for (int j = i; j > 0; j--) {
				// Insertion sort on the name column, ignoring case. Each row is swapped back until
				// its left neighbour sorts before or equal to it; for example, "b", "A", "c"
				// becomes "A", "b", "c". The work grows with the square of the row count.
				if (items[j - 1].getText(0).compareToIgnoreCase(items[j].getText(0)) > 0) {
					swap(items[j], items[j - 1]);
				} else {
					// Setting j to 0 ends the inner loop, because the rows before it are already
					// in order.
					j = 0;
				}
			}
		}
	}

	/** 
	 * Swaps two elements in a table.
	 * @param item1
	 * @param item2
	 */
	private void swap(TableItem item1, TableItem item2) {
		// Swaps name, description, data and checked state. The image is left alone because every
		// row uses templateImage.
		String name = item1.getText(0);
		String value = item1.getText(1);
		Object data = item1.getData();
		boolean checked = item1.getChecked();
		
		item1.setText(0, item2.getText(0));
		item1.setText(1, item2.getText(1));
		item1.setData(item2.getData());
		item1.setChecked(item2.getChecked());
		
		item2.setText(0, name);
		item2.setText(1, value);
		item2.setData(data);
		item2.setChecked(checked);
	}

	/**
	 * Selects the item with the given value in the table.
	 * @param table the table
	 * @param name the name
	 */
	private void selectItem(Table table, String name) {
		TableItem[] items = table.getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].getText(0).equals(name)) {
				table.setSelection(i);
				return;
			}
		}
	}
}
