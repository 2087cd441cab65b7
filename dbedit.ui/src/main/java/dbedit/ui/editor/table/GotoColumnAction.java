/*
 * Opens a popup list of the active table editor's columns and jumps to the chosen one. run builds
 * a single ListPresenter on first use, fills it with the current table's columns and shows it at
 * the viewer's top-left corner. Selecting an entry selects that column in the editor, and Enter
 * also starts editing the matching cell of the selected row. The action listens to the plugin
 * preference store, so toggling column types or stored bounds updates the existing presenter, and
 * dispose removes that listener.
 */
package dbedit.ui.editor.table;

import dbedit.core.DataException;
import dbedit.core.IColumn;
import dbedit.core.ITable;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.DbElementLabelProvider;
import dbedit.ui.Images;
import dbedit.ui.actions.TogglePreferenceAction;
import dbedit.ui.editor.table.internal.TableEditorMessages;
import dbedit.ui.internal.SharedMessages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Jumps to a column.
 */
public class GotoColumnAction extends TableEditorAction implements IPropertyChangeListener {
	private ListPresenter fListPresenter;
	/**
	 * Set by showControl so that the first selection event after the list opens is ignored;
	 * handleListSelectionChanged clears it.
	 */
	private boolean fFirstSelection;
	private static final String PREF_COLUMN_DETAILS= "column_outline_show_types";  //$NON-NLS-1$
	private static final String PREF_STORE_BOUNDS= "column_outline_store_bounds";  //$NON-NLS-1$
	private MenuManager fMenuManager;

	private static class MoveAction extends Action {
		final GotoColumnAction owner;

		public MoveAction(GotoColumnAction owner) {
			super(TableEditorMessages.getString("goto_column.move.text")); //$NON-NLS-1$
			this.owner= owner;
		}

		/*
		 * @see Action#run()
		 */
		public void run() {
			// Relies on fListPresenter being set, which holds because this menu is only built
			// inside createPresenter.
			owner.fListPresenter.startTracking();
		}
	}
	

	/**
	 * Constructor for GotoColumnAction.
	 */
	public GotoColumnAction() {
		super(TableEditorMessages.getString("goto_column.text")); //$NON-NLS-1$
	}

	/*
	 * @see Action#run()
	 */
	public void run() {
		TableEditor editor= getActiveEditor();
		if (editor == null)
			return;
		// The presenter is created once and reused; later runs only reload its columns and reset
		// its text.
		if (fListPresenter == null)
			createPresenter(editor);
		initPresenter(editor.getTableFromEditorInput());
		showControl(editor.getViewer().getControl());
	}

	private MenuManager createViewMenuManager() {
		IAction prefAction;
		fMenuManager= new MenuManager();
		prefAction= new MoveAction(this);
		fMenuManager.add(prefAction);
		// Uses the same key string as PREF_STORE_BOUNDS, so toggling it reaches propertyChange.
		prefAction= new TogglePreferenceAction(TableEditorMessages.getString("goto_column.size.text"), "column_outline_store_bounds"); //$NON-NLS-1$ //$NON-NLS-2$
		fMenuManager.add(prefAction);
		fMenuManager.add(new Separator());
		prefAction= new TogglePreferenceAction(SharedMessages.getString("ToggleDetailsAction.label"), PREF_COLUMN_DETAILS); //$NON-NLS-1$
		prefAction.setImageDescriptor(Images.getEnabledImageDescriptor("types.gif"));
		fMenuManager.add(prefAction);
		return fMenuManager;
	}

	private void createPresenter(TableEditor editor) {
		DbElementLabelProvider labelProvider= new DbElementLabelProvider();
		IPreferenceStore store= DbEditPlugin.getDefault().getPreferenceStore();
		labelProvider.setShowColumnTypes(store.getBoolean(PREF_COLUMN_DETAILS));
		// The listener is registered only here, alongside presenter creation, which is why dispose
		// removes it only when fListPresenter is non-null.
		store.addPropertyChangeListener(this);
		// The single stored-bounds preference drives both the save-location and the save-size
		// flags, as propertyChange does.
		fListPresenter= new ListPresenter(editor.getViewer().getControl(), labelProvider, getClass().getName(), store.getBoolean(PREF_STORE_BOUNDS), store.getBoolean(PREF_STORE_BOUNDS), createViewMenuManager());
		fListPresenter.setAdditionalInfoProvider(new LabelProvider() {
			/*
			 * @see ILabelProvider#getText(Object)
			 */
			public String getText(Object element) {
				// Columns show their remarks as extra information; other elements fall back to the
				// default label text.
				return (element instanceof IColumn) ? ((IColumn)element).getRemarks() : super.getText(element);
			}
		});
		fListPresenter.addListSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				handleEnter();
			}

			public void widgetSelected(SelectionEvent e) {
				handleListSelectionChanged();
			}
		});

	}

	private void initPresenter(ITable table) {
		updatePresenter(table);
		fListPresenter.setText(new String());
	}

	private void updatePresenter(final ITable table) {
		try {
			// On DataException the previous element list stays in place and the error is only
			// logged.
			fListPresenter.setElements(table.getColumns());
		} catch (DataException e) {
			DbEditPlugin.logError("Cannot get the columns", e);
		}
	}

	protected void showControl(Control parent) {
		fFirstSelection= true;

		Point location= parent.toDisplay(0, 0);
		// Requests a 200 by 200 popup at the viewer control's origin converted to display
		// coordinates.
		fListPresenter.show(location.x, location.y, 200, 200);
	}

	protected TableEditor handleListSelectionChanged() {
		// Returns null when skipping the first event, when nothing is selected (index -1) or when
		// there is no active editor; handleEnter stops on null.
		if (fFirstSelection) {
			fFirstSelection= false;
			return null;
		}
		if (fListPresenter.getListSelectionIndex() == -1) {
			return null;
		}
		TableEditor editor= getActiveEditor();
		if (editor == null) {
			return null;
		}

		editor.selectColumn(new StructuredSelection(fListPresenter.getSelection()));
		return editor;
	}

	protected void handleEnter() {
		TableEditor editor= handleListSelectionChanged();

		if (editor == null) {
			return;
		}
		RowTableViewer viewer= editor.getViewer();
		// Editing needs a selected row; with none, Enter only selects the column.
		Object element= ((IStructuredSelection)viewer.getSelection()).getFirstElement();
		if (element == null) {
			return;
		}
		String columnName= ((IColumn)fListPresenter.getSelection()[0]).getName();
		TableColumn[] columns= viewer.getTable().getColumns();
		// Finds the viewer column whose header text equals the chosen column's name, so i is the
		// index passed to editElement; the first match wins.
		for (int i= 0; i < columns.length; i++) {
			if (columnName.equals(columns[i].getText())) {
				// If the cell is already being edited, just leave it.
				if ((viewer.getCellEditors() == null) || !viewer.getCellEditors()[i].isActivated()) {
					editor.editElement(element, i);
				}
				break;
			}
		}
	}

	/*
	 * @see TableEditorAction#dispose()
	 */
	public void dispose() {
		if (fMenuManager != null) {
			fMenuManager.dispose();
		}
		if (fListPresenter != null) {
			// Listener removal shares the presenter check because both were set up together in
			// createPresenter.
			DbEditPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(this);
			fListPresenter.dispose();
		}
	}

	/*
	 * @see IPropertyChangeListener#propertyChange(PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent event) {
		String changedProperty= event.getProperty();
		if (PREF_COLUMN_DETAILS.equals(changedProperty)) {
			((DbElementLabelProvider)fListPresenter.getList().getLabelProvider()).setShowColumnTypes(((Boolean)event.getNewValue()).booleanValue());
			TableEditor editor= getActiveEditor();
			if (editor == null)
				return;
			updatePresenter(editor.getTableFromEditorInput());
		} else if (PREF_STORE_BOUNDS.equals(changedProperty)) {
			// One boolean drives both flags, matching how createPresenter initialised them.
			boolean value= ((Boolean)event.getNewValue()).booleanValue();
			fListPresenter.setSaveLocation(value);
			fListPresenter.setSaveSize(value);
		}
	}
}
