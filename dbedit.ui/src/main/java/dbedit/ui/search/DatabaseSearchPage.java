/*
 * Builds the search dialog page for database searches: a pattern combo with case and exact-match
 * checkboxes, a radio group for the search type, a radio group for the scope, and a message label.
 * The container must be set before createControl, which builds the widgets in order and then sets
 * up the case checkbox. Typing, type changes and scope changes go through handleInputChanged or
 * handleScopeChanged, which check the pattern, recompute which checkboxes are enabled and enable
 * or disable the dialog's perform button. performAction builds a scope and SearchOptions, moves
 * them to the front of a static history shared by every page instance, runs a DatabaseSearchQuery
 * and writes the newest entry to the plugin's dialog settings. The static initializer reads that
 * entry back when the class loads.
 */
package dbedit.ui.search;

import dbedit.core.DbEditCore;
import dbedit.core.IDatabase;
import dbedit.core.IDbElement;
import dbedit.ui.DbEditPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.search.ui.ISearchPage;
import org.eclipse.search.ui.ISearchPageContainer;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;

public class DatabaseSearchPage extends DialogPage implements ISearchPage {

	private Combo fSearchPattern;
	Button fCaseSensitive;
	Button fExactMatch;
	private Button fScopeAllConnections;
	private Button fScopeSelectedResource;
	private Button fCharSearch;
	private Button fIntSearch;
	private Button fBinSearch;
	private Button fRealSearch;
	private Button fColumnSearch;

	private Label fMessage;
	
	private ISearchPageContainer fContainer;

	private IStructuredSelection fSelection;

	/**
	 * The user's own case and exact-match choices, kept apart from the checkbox state because
	 * updateSelectionStates forces the boxes checked for numeric or binary searches and restores
	 * these values when the type changes back.
	 */
	boolean fIsCaseSensitive;
	boolean fIsExactMatch;
	/**
	 * True when any database in the dataspace supports case conversion, whether or not it is
	 * connected; the second flag covers only the selected element's database and also requires it
	 * to be connected.
	 */
	private boolean fCaseSensitivitySupportedByAny;
	private boolean fCaseSensitivitySupported;
	
	/**
	 * Raw list of SearchOptions, most recent first, shared by all instances of the page.
	 */
	private static List previousSearches = new ArrayList();
	
	public final static String PAGE_ID= "dbedit.ui.search.DatabaseSearchPage"; //$NON-NLS-1$
	/**
	 * Name of the dialog settings section that saveDialogSettings recreates on each search.
	 */
	private final static String KEY_SECTION= "search"; //$NON-NLS-1$
	private final static String KEY_PATTERN= "pattern"; //$NON-NLS-1$
	private final static String KEY_EXACT= "exact"; //$NON-NLS-1$
	private final static String KEY_CASE= "case"; //$NON-NLS-1$
	private final static String KEY_TYPE= "type"; //$NON-NLS-1$
	
	static {
		// Runs once when the class loads, so a persisted search seeds the history before any page
		// exists; this needs the plugin's default instance.
		readDialogSettings();
	}

	public boolean performAction() {
		return internalNewSearch();
	}
	
	private boolean internalNewSearch() {
		NewSearchUI.activateSearchResultView();
		DatabaseSearchScope scope= null;
		// A scope of -1 (neither radio selected) matches no case, leaves scope null and falls back
		// to the selected elements.
		switch (getSelectedScope()) {
			case DatabaseSearchScope.SELECTED_ELEMENTS: // selected element
				scope= createSelectedElementScope(fSelection);
				break;
			case DatabaseSearchScope.ALL_OPENED_CONNECTIONS: // all connections
				scope= createAllConnectionsScope();
				break;
		}
		if (scope == null)
			scope= createSelectedElementScope(fSelection);

		SearchOptions options= getOptions();
		// Moves a repeated search to the front, using SearchOptions equality: history [A, B, C]
		// searched with B again becomes [B, A, C].
		if (previousSearches.contains(options))
			previousSearches.remove(options);
		previousSearches.add(0, options);
		
		// Returning false tells the search dialog not to close, and no query runs.
		if (fSelection == null)	return false;
			
		DatabaseSearchQuery searchJob= new DatabaseSearchQuery(options, scope);
		NewSearchUI.runQuery(searchJob);
		// saveDialogSettings persists previousSearches.get(0), so it must run after the history
		// update above.
		saveDialogSettings();
		
		return true;
	}

	public void setContainer(ISearchPageContainer container) {
		fContainer = container;
	}

	/**
	 * Order matters: fSelection must be set before createScopeGroup reads it, and every widget
	 * must exist before initialSelection touches fCaseSensitive.
	 */
	public void createControl(Composite parent) {
        initializeDialogUnits(parent);
		
		fSelection = getStructuredSelection();
		
		Composite control= new Composite(parent, SWT.NONE);
		// Four columns: the label spans all four, the combo takes three and the checkbox box one,
		// then the type and scope groups take two each.
		GridLayout layout= new GridLayout(4, false);
		layout.horizontalSpacing = 10;
		control.setLayout(layout);
		control.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		createPatternComposite(control);
		
		createTypesGroup(control);
		
		createScopeGroup(control);
		
		createMessageArea(control);
		
		PlatformUI.getWorkbench().getHelpSystem().setHelp(control, "dbedit.ui.search");	//$NON-NLS-1$
		
		Dialog.applyDialogFont(control);

		initialSelection();

		setControl(control);
	}

	/* (non-javadoc)
	 * create a message area that shows error messages of the search page
	 */
	protected void createMessageArea(Composite parent) {
		fMessage = new Label(parent, SWT.NONE);
		GridData grid = new GridData(GridData.FILL_HORIZONTAL);
		fMessage.setLayoutData(grid);
	}

	private ISearchPageContainer getContainer() {
		return fContainer;
	}

	/**
	 * Stops at the first connected database and returns false for an empty list. It is asked again
	 * on each state update, so connection changes are picked up.
	 */
	protected boolean isAtLeastOneOpen() {
		IDatabase[] databases = DbEditCore.getDataspace().getRoot().getDatabases();
		for (int i= 0; i < databases.length; i++) {
			IDatabase database = databases[i];
			if (database.isConnected()) {
				return true;
			}
		}
		return false;
	}
	/**
	 * False only when column search is selected; that search does not need open connections, so
	 * several checks combine it with connection state.
	 */
	protected boolean isContentDepended() {
		return !fColumnSearch.getSelection();
	}
	/**
	 * Returns the parent it was given, not a new control.
	 */
	protected Control createPatternComposite(Composite group) {

        Label label= new Label(group, SWT.LEFT);
        label.setText(SearchMessages.getString("SearchPage.pattern_label")); //$NON-NLS-1$
		GridData grid = new GridData(GridData.BEGINNING);
		grid.horizontalSpan = 4;
		label.setLayoutData(grid);
		
		fSearchPattern= new Combo(group, SWT.SINGLE | SWT.BORDER);
		grid= new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
		grid.horizontalSpan= 3;
		fSearchPattern.setLayoutData(grid);
		// Every edit checks the pattern again at once.
		fSearchPattern.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				handleInputChanged();
			}
		});
		// Choosing a history entry restores all of that search's options, not only its text.
		fSearchPattern.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleSelectionChanged(((Combo)e.widget).getSelectionIndex());
			}
		}); 
		
		Composite boxes= new Composite(group, SWT.NONE);
		grid = new GridData(GridData.HORIZONTAL_ALIGN_END);
		boxes.setLayoutData(grid);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		boxes.setLayout(layout);

		fCaseSensitive= new Button(boxes, SWT.CHECK);
		fCaseSensitive.setText(SearchMessages.getString("SearchPage.case_label")); //$NON-NLS-1$
		fCaseSensitive.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				fIsCaseSensitive= fCaseSensitive.getSelection();
			}
		});
		
		fExactMatch= new Button(boxes, SWT.CHECK);
		fExactMatch.setText(SearchMessages.getString("SearchPage.match_label")); //$NON-NLS-1$
		// The case checkbox gets its first state later, in initialSelection.
		fExactMatch.setSelection(fIsExactMatch);
		fExactMatch.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				fIsExactMatch= fExactMatch.getSelection();
			}
		});
		
		return group;
	}
	
	protected void createTypesGroup(Composite parent) {
		Group group= new Group(parent, SWT.NONE);
		group.setText(SearchMessages.getString("SearchPage.search_label")); //$NON-NLS-1$
		// Three equal columns, so the five radios wrap onto two rows.
		group.setLayout(new GridLayout(3, true));
		GridData grid= new GridData();
		grid.horizontalSpan = 2;
		grid.horizontalAlignment = GridData.FILL;
		group.setLayoutData(grid);		
		
		fCharSearch= new Button(group, SWT.RADIO);
		fIntSearch= new Button(group, SWT.RADIO);
		fBinSearch= new Button(group, SWT.RADIO);
		fRealSearch= new Button(group, SWT.RADIO);
		fColumnSearch= new Button(group, SWT.RADIO);
		
		fCharSearch.setText(SearchMessages.getString("SearchPage.char_label")); //$NON-NLS-1$
		fIntSearch.setText(SearchMessages.getString("SearchPage.int_label")); //$NON-NLS-1$
		fBinSearch.setText(SearchMessages.getString("SearchPage.bin_label")); //$NON-NLS-1$
		fRealSearch.setText(SearchMessages.getString("SearchPage.real_label")); //$NON-NLS-1$
		fColumnSearch.setText(SearchMessages.getString("SearchPage.column_label")); //$NON-NLS-1$
		
		fCharSearch.setSelection(true);
		SelectionListener selectionHandler= new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Radio buttons also fire when they are deselected; this guard checks the input
				// once per change, for the button that became selected.
				if (((Button)e.widget).getSelection())
					handleInputChanged();
			}
		};
		fCharSearch.addSelectionListener(selectionHandler);
		fIntSearch.addSelectionListener(selectionHandler);
		fBinSearch.addSelectionListener(selectionHandler);
		fRealSearch.addSelectionListener(selectionHandler);
		fColumnSearch.addSelectionListener(selectionHandler);
		
	}	
	protected void createScopeGroup(Composite parent) {
		Group group= new Group(parent, SWT.NONE);
		group.setText(SearchMessages.getString("SearchPage.scope_label")); //$NON-NLS-1$
		group.setLayout(new GridLayout());
		GridData grid= new GridData();
		grid.horizontalSpan = 2;
		grid.horizontalAlignment = GridData.FILL;
		group.setLayoutData(grid);

		fScopeAllConnections= new Button(group, SWT.RADIO);
		fScopeAllConnections.setText(SearchMessages.getString("SearchPage.all_open_label")); //$NON-NLS-1$
		// Enabled only if a connection is open now; updateSelectionStates later enables it for
		// column search as well. It stays selected even when disabled.
		fScopeAllConnections.setEnabled(isAtLeastOneOpen());
		fScopeAllConnections.setSelection(true);

		fScopeSelectedResource= new Button(group, SWT.RADIO);
		fScopeSelectedResource.setText(SearchMessages.getString("SearchPage.selected_label")); //$NON-NLS-1$

		// Only the first selected element is checked for IDbElement.
		boolean dbResourceSelected= !fSelection.isEmpty() && fSelection.getFirstElement() instanceof IDbElement;
		fScopeSelectedResource.setEnabled(dbResourceSelected);

		SelectionListener selectionHandler= new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (((Button)e.widget).getSelection())
					handleScopeChanged();
			}
		};
		fScopeAllConnections.addSelectionListener(selectionHandler);
		fScopeSelectedResource.addSelectionListener(selectionHandler);
	}

	/**
	 * An empty database list leaves the flag false.
	 */
	protected void setIsCaseSensitiveSupportedByAny() {
		IDatabase[] databases= DbEditCore.getDataspace().getRoot().getDatabases();
		for (int i= 0; i < databases.length; i++) {
			IDatabase database = databases[i];
			if (database.supportsCaseConversion()) {
				fCaseSensitivitySupportedByAny= true;
				return;
			}
		}
		fCaseSensitivitySupportedByAny= false;
	}
	protected void setIsCaseSensitiveSupported(IDatabase database) {
		fCaseSensitivitySupported= database != null && database.isConnected() && database.supportsCaseConversion();
	}
	/**
	 * Returns null for elements that are not IAdaptable, including the null first element of an
	 * empty selection.
	 */
	protected IDatabase getDatabaseFromElement(Object element) {
		IDatabase database= null;
		if (element instanceof IAdaptable)
			database= ((IAdaptable)element).getAdapter(IDatabase.class);
		return database;
	}
	private IStructuredSelection getStructuredSelection() {
		ISelection selection= getContainer().getSelection();
		if (selection instanceof IStructuredSelection)
			return (IStructuredSelection)selection;
		else
			return StructuredSelection.EMPTY;
	}
	/**
	 * If no database supports case conversion, the checkbox is disabled and shown checked;
	 * otherwise it shows the stored fIsCaseSensitive.
	 */
	private void initialSelection() {
		setIsCaseSensitiveSupportedByAny();
		setIsCaseSensitiveSupported(getDatabaseFromElement(getStructuredSelection().getFirstElement()));
		fCaseSensitive.setEnabled(fCaseSensitivitySupported || fCaseSensitivitySupportedByAny);
		fCaseSensitive.setSelection(fCaseSensitivitySupported || fCaseSensitivitySupportedByAny ? fIsCaseSensitive : true);
	}
	public void setVisible(boolean visible) {
		// Skipped before createControl has run. Patterns are added in history order without
		// duplicates, so on first display the combo lists the most recent search first.
		if (visible && fSearchPattern != null) {
			SearchOptions[] options= (SearchOptions[])previousSearches.toArray(
					new SearchOptions[previousSearches.size()]);
			for (int i= 0; i < options.length; i++) {
				if (fSearchPattern.indexOf(options[i].getPattern()) == -1) {
					fSearchPattern.add(options[i].getPattern());
				}
			}
			// Restores the most recent search, then checks it so the error message and buttons
			// match.
			setPrevious(0);
			fSearchPattern.setFocus();
			handleInputChanged();
		}
		super.setVisible(visible);
	}
	protected void handleScopeChanged() {
		Object element= fSelection.getFirstElement();
		IDatabase database= getDatabaseFromElement(element);
		setIsCaseSensitiveSupported(database);
		updateSelectionStates();
		// The search may run when there is no error and the scope is all connections, or the
		// selected element's database is connected, or it is a column search;
		// setPerformActionEnabled then also requires an open connection unless it is a column
		// search.
		setPerformActionEnabled(getErrorMessage() == null && (fScopeAllConnections.getSelection() ||
				(database != null && database.isConnected()) || !isContentDepended()));
	}
	protected void handleSelectionChanged(int index) {
		String pattern= fSearchPattern.getItem(index);
		// The first and therefore most recent history entry with that pattern wins; if there is no
		// match, nothing changes.
		for (int i= 0; i < previousSearches.size(); i++) {
			if (pattern.equals(((SearchOptions)previousSearches.get(i)).getPattern())) {
				setPrevious(i);
				return;
			}
		}
	}
	protected void handleInputChanged() {
		String pattern= fSearchPattern.getText();
		String errorMessage= null;
		if (pattern.length() == 0) {
			errorMessage= SearchMessages.getString("SearchPage.no_value_msg"); //$NON-NLS-1$
		} else {
			try {
				// Each numeric case sets the error first and clears it only after parsing
				// succeeds, so a parse exception leaves the error in place. Example: "12a" or
				// "3.5" with integer type keeps bad_int_msg, while "3.5" with real type passes.
				// Character, binary and column searches accept any non-empty text.
				switch (getSelectedType()) {
					case SearchOptions.SEARCH_INT: // integer search
						errorMessage= SearchMessages.getString("SearchPage.bad_int_msg"); //$NON-NLS-1$
						if (pattern.length() > 0)
							Integer.parseInt(pattern);
						errorMessage= null;
						break;
					case SearchOptions.SEARCH_REAL: // real search
						errorMessage= SearchMessages.getString("SearchPage.bad_real_msg"); //$NON-NLS-1$
						if (pattern.length() > 0)
							Double.parseDouble(pattern);
						errorMessage= null;
						break;
				}
			} catch(Exception e) {
			}
		}
		setErrorMessage(errorMessage);
		setPerformActionEnabled(errorMessage == null);
		updateSelectionStates();
	}
	/**
	 * An index past the end of the history is ignored. Only the fields change for case and exact
	 * match; updateSelectionStates later pushes them to the checkboxes.
	 */
	protected void setPrevious(int index) {
		SearchOptions[] options= (SearchOptions[])previousSearches.toArray(
				new SearchOptions[previousSearches.size()]);
		if (options.length > index) {
			SearchOptions op= options[index];
			fIsCaseSensitive= op.isCaseSensitive();
			fIsExactMatch= op.isExactMatch();
			// Setting a radio in code does not clear its siblings, so all five are set explicitly.
			fBinSearch.setSelection(op.isBinSearch());
			fCharSearch.setSelection(op.isCharSearch());
			fIntSearch.setSelection(op.isIntSearch());
			fRealSearch.setSelection(op.isRealSearch());
			fColumnSearch.setSelection(op.isColumnSearch());
			fScopeAllConnections.setSelection(op.getSearchScope() == DatabaseSearchScope.ALL_OPENED_CONNECTIONS);
			// If the selected-element radio is disabled now, fall back to all connections. For
			// example, a stored selected-element search with nothing selected becomes an
			// all-connections search.
			if (fScopeSelectedResource.isEnabled()) {
				fScopeSelectedResource.setSelection(op.getSearchScope() == DatabaseSearchScope.SELECTED_ELEMENTS);
			} else if (!fScopeAllConnections.getSelection()) {
				fScopeAllConnections.setSelection(true);
			}
			fSearchPattern.setText(op.getPattern());
		}
	}
	/**
	 * Works out checkbox state from the type and scope without changing fIsCaseSensitive or
	 * fIsExactMatch, so the user's choices come back when the forcing stops.
	 */
	protected void updateSelectionStates() {
		boolean caseEnabled= true;
		boolean matchEnabled= true;
		boolean caseSelected= fIsCaseSensitive;
		boolean matchSelected= fIsExactMatch;
		// Integer, real and binary searches force both options checked and disabled.
		if (fIntSearch.getSelection() || fRealSearch.getSelection() || fBinSearch.getSelection()) {
			caseEnabled= false;
			matchEnabled= false;
			caseSelected= true;
			matchSelected= true;
		}
		if (caseEnabled) {
			// Case sensitivity depends on the scope: support by any database for all connections,
			// and support by the selected database for selected elements. Column search always
			// allows it, and a disabled box is shown checked.
			switch (getSelectedScope()) {
				case DatabaseSearchScope.ALL_OPENED_CONNECTIONS: // all connections
					caseEnabled= fCaseSensitivitySupportedByAny;
					break;
				case DatabaseSearchScope.SELECTED_ELEMENTS: // selected element
					caseEnabled= fCaseSensitivitySupported;
					break;
			}
			caseEnabled|= !isContentDepended();
			if (!caseEnabled)
				caseSelected= true;
		}
		fCaseSensitive.setEnabled(caseEnabled);
		fCaseSensitive.setSelection(caseSelected);

		fExactMatch.setEnabled(matchEnabled);
		fExactMatch.setSelection(matchSelected);
		
		// With column search the first radio stays usable even with no open connection, and its
		// label changes from open connections to all connections.
		fScopeAllConnections.setEnabled(isAtLeastOneOpen() | !isContentDepended());
		fScopeAllConnections.setText(isContentDepended() ? 
			SearchMessages.getString("SearchPage.all_open_label") : //$NON-NLS-1$
			SearchMessages.getString("SearchPage.all_label") //$NON-NLS-1$
		); 
	}
	public void setPerformActionEnabled(boolean newSetActionEnabled) {
		// Example: with no connection open and character search selected, the button stays
		// disabled whatever the caller passes.
		getContainer().setPerformActionEnabled((isAtLeastOneOpen() | !isContentDepended()) & newSetActionEnabled);
	}
	public void setErrorMessage(String newMessage) {
		super.setErrorMessage(newMessage);
		// A null message is shown as empty text in the page's own label.
		updateMessage(newMessage != null ? newMessage : ""); //$NON-NLS-1$
	}
	protected void updateMessage(String message) {
		// The label does not exist until createMessageArea has run.
		if (fMessage != null)
			fMessage.setText(message);
	}
	protected DatabaseSearchScope createAllConnectionsScope() {
		DatabaseSearchScope scope= new DatabaseSearchScope("All open Connections");
		IDatabase[] databases= DbEditCore.getDataspace().getRoot().getDatabases();
		// Content searches include only connected databases; column search includes every
		// database.
		boolean isContentDepended= isContentDepended();
		for (int i= 0; i < databases.length; i++) {
			IDatabase database= databases[i];
			if (!isContentDepended || database.isConnected())
				scope.add(database);
		}
		return scope;
	}
	/**
	 * Reads the checkbox widgets, not the fields, so forced-checked values are what gets stored.
	 */
	protected SearchOptions getOptions() {
		return new SearchOptions(
	    		fSearchPattern.getText(),
		    	fCaseSensitive.getSelection(),
		    	fExactMatch.getSelection(),
		    	getSelectedType(), 
		    	getSelectedScope() );
	}
	// 1: char, 2: integer, 3: binary, 4: real, 6: column, -1: none
	protected int getSelectedType() {
		// If more than one radio is selected, the first match in this order wins.
		return fIntSearch.getSelection() ? SearchOptions.SEARCH_INT :
			fCharSearch.getSelection() ? SearchOptions.SEARCH_CHAR :
			fBinSearch.getSelection() ? SearchOptions.SEARCH_BIN :
			fRealSearch.getSelection() ? SearchOptions.SEARCH_REAL :
			fColumnSearch.getSelection() ? SearchOptions.SEARCH_COLUMN : -1;
	}
	
	protected DatabaseSearchScope createSelectedElementScope(IStructuredSelection selection) {
		return new DatabaseSearchScope("Selected elements", selection.toList());
	}

	// 2: all connections, 1: selected element, -1: none
	public int getSelectedScope() {
		return fScopeAllConnections.getSelection() ? DatabaseSearchScope.ALL_OPENED_CONNECTIONS :
			fScopeSelectedResource.getSelection() ? DatabaseSearchScope.SELECTED_ELEMENTS : -1;
	}
	
	protected static void readDialogSettings() {
		// Returns quietly if the section or pattern is missing. Only pattern, case, exact match
		// and type are stored, so a restored search always gets the all-connections scope.
		IDialogSettings s= DbEditPlugin.getDefault().getDialogSettings().getSection(KEY_SECTION);
		if (s == null) return;
		String pattern= s.get(KEY_PATTERN);
		if (pattern == null) return;
		SearchOptions options= new SearchOptions(
				pattern,
				s.getBoolean(KEY_CASE), s.getBoolean(KEY_EXACT), 
				s.getInt(KEY_TYPE),
				DatabaseSearchScope.ALL_OPENED_CONNECTIONS );
		previousSearches.add(0, options);
	}
	protected void saveDialogSettings() {
		// Writes only the newest history entry into a fresh section.
		IDialogSettings s= DbEditPlugin.getDefault().getDialogSettings().addNewSection(KEY_SECTION);
		SearchOptions options= (SearchOptions)previousSearches.get(0);
		s.put(KEY_PATTERN, options.getPattern());
		s.put(KEY_CASE, options.isCaseSensitive());
		s.put(KEY_EXACT, options.isExactMatch());
		s.put(KEY_TYPE, options.getSearchType());
	}
}
