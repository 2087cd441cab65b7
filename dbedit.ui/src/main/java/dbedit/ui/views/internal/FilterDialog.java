/*
 * Lets the user edit a working copy of a FilterConfiguration in a two-column tree, where each
 * Filter is a top row with an include child and an exclude child. Check boxes switch the patterns
 * on and the second column holds the pattern text. Check clicks and cell edits write straight into
 * the working copy's Filter objects, and updateCheckState keeps parent and child check marks in
 * step. Only apply copies the working copy into the constructor's configuration: OK applies and
 * closes, Apply applies and refreshes the tables view, Cancel drops unapplied edits.
 */
package dbedit.ui.views.internal;

import dbedit.ui.DbEditPlugin;
import dbedit.ui.internal.SharedMessages;
import dbedit.ui.views.TablesView;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TreeAdapter;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.SelectionDialog;
import org.eclipse.ui.PlatformUI;

/**
 * The dialog allows to specify filter patterns that filter the elements inside a TablesView
 */

public class FilterDialog extends SelectionDialog {
	private TreeViewer fFilterTable;
	private Button fHideDisconnected;
	/**
	 * The configuration that is currently applied to the viewer
	 */
	private FilterConfiguration fConf, fWorkingCopy;

	/**
	 * Only include and exclude rows are editable. The property is ignored, so the wrapper's
	 * exclude flag alone decides which pattern is read and written.
	 */
	private class FilterCellModifier implements ICellModifier {
		
		FilterCellModifier() {}
		
		public boolean canModify(Object element, String property) {
			return !((InputWrapper) element).top;
		}
		public Object getValue(Object element, String property) {
			InputWrapper wrapper = (InputWrapper) element;
			return wrapper.exclude ? wrapper.wrapped.excludePattern : wrapper.wrapped.includePattern;
		}
		public void modify(Object element, String property, Object value) {
			// The viewer hands in the TreeItem rather than the element, so the wrapper comes from
			// its data. Child wrappers share the working copy's Filter, so the new text is stored
			// there directly.
			InputWrapper wrapper = (InputWrapper) ((TreeItem) element).getData();
			if (wrapper.exclude)
				wrapper.wrapped.excludePattern = String.valueOf(value);
			else
				wrapper.wrapped.includePattern = String.valueOf(value);
			// Redraws the row so the pattern column shows the new text.
			fFilterTable.refresh(wrapper);
		}
	}

	/**
	 * Column 0 names the row; column 1 shows the pattern of an include or exclude row and stays
	 * blank for top rows.
	 */
	private static class FilterLabelProvider extends LabelProvider implements
			ITableLabelProvider {
		final FilterDialog dialog;
		FilterLabelProvider(final FilterDialog dialog) {
			this.dialog = dialog;
		}
		public String getColumnText(Object element, int columnIndex) {
			InputWrapper wrapper = (InputWrapper) element;

			return columnIndex == 0 ? toString(wrapper)
					: wrapper.top ? "" 
								+ ""
							: wrapper.exclude ? wrapper.wrapped.excludePattern
									: wrapper.wrapped.includePattern;
		}
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}
		public String toString(InputWrapper wrapper) {
			if( !wrapper.top ) 
				return wrapper.exclude ? SharedMessages.getString("filter.exclude")
					: SharedMessages.getString("filter.include");

			// Top rows are captioned by Filter type, e.g. type 512 reads as the filter.table
			// message; an unlisted type falls back to the provider's inherited toString.
			switch (wrapper.wrapped.type) {
			case 2048:
				return SharedMessages.getString("filter.alias");

			case 64:
				return SharedMessages.getString("filter.catalog");

			case 32:
				return SharedMessages.getString("filter.connection");

			case 128:
				return SharedMessages.getString("filter.schema");

			case 8192:
				return SharedMessages.getString("filter.systable");

			case 1024:
				return SharedMessages.getString("filter.view");

			case 512:
				return SharedMessages.getString("filter.table");
			}
			return super.toString();
		}
	}

	private class FilterContentProvider implements ITreeContentProvider {
		FilterContentProvider() {}

		/**
		 * Wraps each Filter as a top row in array order, so root items line up index by index with
		 * fFilters; any other input yields no rows.
		 */
		public Object[] getElements(Object inputElement) {
			if (!(inputElement instanceof Filter[])) return new Object[0];

			Filter[] filters = (Filter[]) inputElement;
			Object[] elements = new Object[filters.length];

			for (int i = 0; i < elements.length; i++)
				elements[i] = new InputWrapper(filters[i], true, false);

			return elements;
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
		public void dispose() {
		}
		/**
		 * Two new wrappers on each call, both sharing the parent's Filter: the include row first,
		 * then the exclude row.
		 */
		public Object[] getChildren(Object parentElement) {
			return new InputWrapper[] {
					new InputWrapper(((InputWrapper) parentElement).wrapped,
							false, false),
					new InputWrapper(((InputWrapper) parentElement).wrapped,
							false, true) };
		}
		public Object getParent(Object element) {
			return null;
		}
		public boolean hasChildren(Object element) {
			return ((InputWrapper) element).top;
		}
	}

	/**
	 * top marks a Filter row; on child rows, exclude picks the exclude rather than the include
	 * pattern and flag.
	 */
	class InputWrapper {
		boolean top,
						exclude;
		Filter wrapped;
		public InputWrapper(Filter filter, boolean top, boolean exclude) {
			wrapped = filter;
			this.top = top;
			this.exclude = exclude;
		}
	}
	/**
	 * Create a new filter dialog. The configurations are not applied until the
	 * "OK" or "Apply" button is pressed.
	 */
	public FilterDialog(Shell parentShell, FilterConfiguration configuration) {
		super(parentShell);
		setTitle(SharedMessages.getString("FilterDialog.title"));
		fConf = configuration;
		// Edits go to a fresh copy, so the passed configuration stays untouched until apply.
		fWorkingCopy = configuration.copy(new FilterConfiguration());
	}

	protected Control createDialogArea(Composite parent) {
		Composite control = new Composite(parent, SWT.NONE);

		control.setLayout(new GridLayout());
		control.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL));

		createFiltersTable(control);
		fHideDisconnected = new Button(control, SWT.CHECK);
		fHideDisconnected
				.setText(SharedMessages.getString("FilterDialog.hidedisconnected"));
		fHideDisconnected.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The check box starts from the working copy and is read back only in apply.
		fHideDisconnected.setSelection(fWorkingCopy.fHideDisconnected);

		Dialog.applyDialogFont(control);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(control, "dbedit.ui.filterDialog");

		return control;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				SharedMessages.getString("cancel_label"), false);
		createButton(parent, 9876, SharedMessages
				.getString("FilterDialog.apply.label"), false);
	}

	protected void buttonPressed(int buttonId) {
		// The base class acts only on the OK and Cancel ids, so the Apply id reaches just the code
		// below.
		super.buttonPressed(buttonId);

		if (buttonId == 9876) {
			// Apply button
		      apply();
			  // Once applied, Cancel no longer undoes the changes, so it is relabelled.
			  getButton(IDialogConstants.CANCEL_ID).setText(SharedMessages.getString("close_label"));

			// Refresh db elements
			TablesView view = DbEditPlugin.findTablesView();
			// The tables view is refreshed only if the plugin finds one open.
			if (view != null)
				view.getTreeViewer().refresh();
		}
	}
	/**
	 * Creates the table that contains all filters
	 */
	protected void createFiltersTable(Composite parent) {
		Composite group = new Composite(parent, SWT.NONE);
		GridData gridData;

		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL);
		group.setLayoutData(gridData);
		group.setLayout(new GridLayout());
		Label label = new Label(group, SWT.NONE);
		label.setText(SharedMessages.getString("FilterDialog.hint.label"));

		Tree table = new Tree(group, SWT.BORDER | SWT.CHECK
				| SWT.MULTI | SWT.FULL_SELECTION);
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL);
		// Determine size
		gridData.widthHint = convertWidthInCharsToPixels(60);
		gridData.heightHint = convertHeightInCharsToPixels(15);
		table.setLayoutData(gridData);

		TableLayout tableLayout = new TableLayout();

		tableLayout.addColumnData(new ColumnWeightData(50));
		tableLayout.addColumnData(new ColumnWeightData(50));
		table.setLayout(tableLayout);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		fFilterTable = new TreeViewer(table);
		fFilterTable.setLabelProvider(new FilterLabelProvider(this));
		fFilterTable.setContentProvider(new FilterContentProvider());
		fFilterTable.setCellModifier(new FilterCellModifier());

		TreeColumn c1 = new TreeColumn(table, SWT.LEFT);
		TreeColumn c2 = new TreeColumn(table, SWT.LEFT);

		c1.setText(SharedMessages.getString("FilterDialog.element.caption"));
		c2.setText(SharedMessages.getString("FilterDialog.pattern.caption"));
		// Property names are needed for cell editing; FilterCellModifier ignores their values.
		fFilterTable.setColumnProperties(new String[] { "1", "2" });
		fFilterTable.setInput(fWorkingCopy.fFilters);
		fFilterTable.addDoubleClickListener(new IDoubleClickListener() {
			long	time;
			public void doubleClick(DoubleClickEvent event) {
				// time keeps when the previous double-click came, so a second event in the same
				// millisecond is skipped; otherwise the first selected row edits column 1, which
				// canModify refuses for top rows.
				if( System.currentTimeMillis() > time ) {
					Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
					if (element != null)
						fFilterTable.editElement(element, 1);
				}
				time = System.currentTimeMillis();
			}
		});
		table.addTreeListener(new TreeAdapter() {
			public void treeExpanded(TreeEvent evt) {
				// Child items exist only after expansion, so their check marks are set then.
				updateCheckState((TreeItem) evt.item);
			}
		});
		table.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				if (evt.detail != SWT.CHECK)
					return;

				TreeItem item = (TreeItem) evt.item;
				InputWrapper wrapper = (InputWrapper) item.getData();
				boolean value = item.getChecked();

				// Checking a top row switches both include and exclude; a child toggles only its
				// own flag, then updateCheckState syncs the other rows.
				if (wrapper.top) {
					wrapper.wrapped.includeOn = value;
					wrapper.wrapped.excludeOn = value;
				} else if (wrapper.exclude)
					wrapper.wrapped.excludeOn = value;
				else
					wrapper.wrapped.includeOn = value;

				updateCheckState(item);
			}
		});
		// Column 0 gets no editor, so only the pattern column can be edited.
		fFilterTable.setCellEditors(new CellEditor[] {
				null,
				new TextCellEditor(table) });

		// Check elements that must be checked and expand appropriate types
		TreeItem[] items = table.getItems();

		// Index i pairs a Filter with its root row. Rows with any pattern switched on are expanded
		// so their children exist and can be checked.
		for (int i = 0; i < fWorkingCopy.fFilters.length && i < items.length; ++i) {
			boolean exclude = fWorkingCopy.fFilters[i].excludeOn;
			boolean include = fWorkingCopy.fFilters[i].includeOn;

			if (!(exclude || include))
				continue;

			fFilterTable.setExpandedState(items[i].getData(), true);
			updateCheckState(items[i]);
		}
		// Checked the ones that must be checked
		for (int i = 0; i < items.length; ++i) {
			// Second pass over rows that have both children: updating from each child sets the top
			// row's check and gray state from the child check marks.
			TreeItem[] children = items[i].getItems();

			if ((children == null) || (children.length < 2))
				continue;

			for (int j = 0; j < children.length; ++j)
				updateCheckState(children[j]);
		}
	}
	/**
	 * Only saves the states. Does not refresh views
	 */
	private void apply() {
		fWorkingCopy.fHideDisconnected = fHideDisconnected.getSelection();
		// Copies field by field into the existing Filter objects of fConf, so any holder of that
		// configuration sees the new values.
		fWorkingCopy.copy(fConf);
	}
	/**
	 * Saves the states and closes the dialog
	 */
	protected void okPressed() {
		// Applying first means the configuration is updated before the dialog closes and open
		// returns OK.
		apply();
		super.okPressed();
	}

	/**
	 * For a top row, sets both children from the Filter's flags, then checks the row only when
	 * both flags are on and grays it when exactly one is. Include on and exclude off give a
	 * checked include child and a grayed, unchecked top row. For a child row, the parent is
	 * checked when either child is and grayed when only one is.
	 */
	final void updateCheckState(TreeItem item) {
		InputWrapper wrapper = (InputWrapper) item.getData();

		if (wrapper.top) {
			TreeItem[] items = item.getItems();

			if ((items != null) && (items.length > 1)) {
				items[0].setChecked(wrapper.wrapped.includeOn);
				items[1].setChecked(wrapper.wrapped.excludeOn);
			}

			boolean bothOn = wrapper.wrapped.excludeOn
					& wrapper.wrapped.includeOn;
			item.setChecked(bothOn);
			item.setGrayed(
					((wrapper.wrapped.excludeOn | wrapper.wrapped.includeOn)
							& !bothOn));
		} else {
			TreeItem[] items = item.getParentItem().getItems();

			// Does nothing unless the parent has both child items.
			if ((items == null) || (items.length < 2))
				return;

			boolean excludeOn = items[0].getChecked();
			boolean includeOn = items[1].getChecked();
			boolean bothOn = (excludeOn & includeOn);

			item.getParentItem().setChecked((excludeOn | includeOn));
			item.getParentItem().setGrayed(
					((excludeOn | includeOn) & !bothOn));
		}
	}
}
