/*
 * Shows the SQL log as an Eclipse view: a sortable table of log entries beside a details pane with
 * the selected entry's connection name, open and close times, and its statements. The SQL log
 * notifies fLogHandler, and handleLogEvent turns each event into one of three things: a new row, a
 * closed entry (removed when it is empty and the log deletes empty entries), or a statement
 * appended to the details tree. fEntries is the shared model that the table's content provider,
 * the actions and the find target all read, and both the log listener and the UI write it. Long
 * work such as loading entries, copying statements and searching runs in forked progress
 * runnables, and widget access is posted back to the display thread. createPartControl must build
 * the table before the details pane, because the details pane creates the clipboard and copy
 * action that initActionBars then registers.
 */
package dbedit.ui.views;

import dbedit.core.DbEditCore;
import dbedit.core.ISQLLogListener;
import dbedit.internal.core.LogEntry;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.Images;
import dbedit.ui.actions.CopyAction;
import dbedit.ui.actions.FindAction;
import dbedit.ui.internal.LogEntryContentProvider;
import dbedit.ui.internal.SharedMessages;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.SelectionProviderAction;
import org.eclipse.ui.dialogs.PropertyDialogAction;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.ui.part.ViewPart;

public class LogView extends ViewPart {

	/**
	 * Supplies the table rows as an array taken from fEntries, whatever the input object is.
	 */
	private class ContentProvider implements IStructuredContentProvider {
		public Object[] getElements(Object inputElement) {
			return fEntries.toArray();
		}
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
		public void dispose() {
		}
	};
	/**
	 * Labels each LogEntry row: column 0 shows its name and column 1 its start date in the default
	 * locale's date-time format. No column has an image. The details pane's statement tree uses a
	 * second instance.
	 */
	private static class LabelProvider extends org.eclipse.jface.viewers.LabelProvider implements ITableLabelProvider {

		private final DateFormat format = DateFormat.getDateTimeInstance();
		final LogView logView;
		LabelProvider(LogView view) {
			this.logView = view;
		}
		/**
		 * @see ITableLabelProvider#getColumnText(Object, int)
		 */
		public String getColumnText(Object element, int columnIndex) {
			switch (columnIndex) {
				case 0 :
					return ((LogEntry) element).getName();
				case 1 :
					return format.format(((LogEntry) element).getStartDate());
				default :
					return null;
			}
		}
		/**
		 * @see ITableLabelProvider#getColumnImage(Object, int)
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}
	};

	/**
	 * Orders entries by the two low bits of the view's fSortIndex. Bit 0 picks the primary key
	 * (set for start date, clear for name) and bit 1 the direction (set for ascending). The other
	 * key breaks ties in the same direction, so with fSortIndex 1 entries run newest first and
	 * equal start dates fall back to descending names.
	 */
	private static class LogSorter extends ViewerSorter {
		final LogView logView;
		LogSorter(LogView view) {
			this.logView = view;
		}
		public int compare(Viewer viewer, Object o1, Object o2) {
			Date d1 = ((LogEntry) o1).getStartDate();
			Date d2 = ((LogEntry) o2).getStartDate();
			String n1 = ((LogEntry) o1).getName();
			String n2 = ((LogEntry) o2).getName();
			if ((logView.fSortIndex & 1) > 0) {
				int cmp = compareDates(d1, d2);
				return cmp != 0 ? cmp : compareNames(n1, n2);
			} else {
				int cmp = compareNames(n1, n2);
				return cmp != 0 ? cmp : compareDates(d1, d2);
			}
		}
		private int compareDates(Date d1, Date d2) {
			return (logView.fSortIndex & 2) > 0 ? d1.compareTo(d2) : d2.compareTo(d1);
		}
		private int compareNames(String n1, String n2) {
			return (logView.fSortIndex & 2) > 0 ? n1.compareTo(n2) : n2.compareTo(n1);
		}
	};

	/**
	 * Deletes the selected entries after one confirmation. The message names the entry when
	 * exactly one is selected and otherwise gives the count. Each LogEntry has its log file
	 * deleted and is removed from both fEntries and the table; other selected objects are skipped.
	 */
	private static class DeleteAction extends SelectionProviderAction {
		final LogView logView;
		public DeleteAction(LogView view, ISelectionProvider provider) {
			super(provider, ViewsMessages.getString("LogView.delete.label")); //$NON-NLS-1$
			this.logView = view;
			setImageDescriptor(Images.getImageDescriptor("icons/full/clcl16/delete.gif")); //$NON-NLS-1$
			setToolTipText(ViewsMessages.getString("LogView.delete.tooltip")); //$NON-NLS-1$
			PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "dbedit.ui.delete_logentry");
		}
		/*
		 * @see IAction#run()
		 */
		public void run() {
			Object[] objects = getStructuredSelection().toArray();
			if (MessageDialog.openConfirm(logView.getSite().getShell(), ViewsMessages.getString("LogView.confirm_delete.title"), //$NON-NLS-1$
			objects.length == 1 ? ViewsMessages.getFormattedString("LogView.confirm_delete.text.one", new Object[] { objects[0] instanceof LogEntry ? ((LogEntry) objects[0]).getName() : "noname" }) //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
			: ViewsMessages.getFormattedString("LogView.confirm_delete.text.more", new Object[] { new Integer(objects.length)
			})) ) {
				for (int i = 0; i < objects.length; i++) {
					if (objects[i] instanceof LogEntry) {
						LogEntry entry = (LogEntry) objects[i];
						entry.getFile().delete();
						logView.fEntries.remove(entry);
						logView.fLogViewer.remove(entry);
					}
				}
			}
		}
	};

	/**
	 * Reloads every entry from the SQL log through restoreView, replacing the current list.
	 */
	private static class RestoreAction extends Action {
		final LogView logView;
		public RestoreAction(LogView view) {
			super(ViewsMessages.getString("LogView.restore.label")); //$NON-NLS-1$
			this.logView = view;
			setToolTipText(ViewsMessages.getString("LogView.restore")); //$NON-NLS-1$
			setImageDescriptor(Images.getImageDescriptor("icons/full/clcl16/restore_log.gif")); //$NON-NLS-1$
			PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "dbedit.ui.restore_log");
		}
		public void run() {
			logView.restoreView();
		}
	};

	/**
	 * Shows or hides the details pane. When unchecked, the sash maximizes the table so only it is
	 * visible; when checked, both panes show and the details are reloaded for the current
	 * selection.
	 */
	private static class TogglePaneAction extends Action {
		final LogView logView;
		public TogglePaneAction(LogView view) {
			super(ViewsMessages.getString("LogView.toggle_text")); //$NON-NLS-1$
			this.logView = view;
			setToolTipText(ViewsMessages.getString("LogView.toggle_tooltip")); //$NON-NLS-1$
			setImageDescriptor(Images.getEnabledImageDescriptor("toggledetails.gif")); //$NON-NLS-1$
			setChecked(false);
		}
		public void run() {
			toggleView(isChecked());
		}
		private void toggleView(boolean enableDetailsView) {
			// Passing null to setMaximizedControl restores both sash children.
			logView.fSashForm.setMaximizedControl(enableDetailsView ? null : logView.fLogViewer.getControl());
			// updateDetails returns at once while the action is unchecked, so this only reloads
			// details when the pane becomes visible.
			logView.updateDetails(null, null);
			// The copy action is reset either from the details viewer's selection, which
			// DetailsViewer.getSelection always reports as empty, or directly to empty when the
			// pane is hidden.
			logView.fCopyAction.selectionChanged(enableDetailsView ? (IStructuredSelection) logView.fDetailsViewer.getSelection()
			: StructuredSelection.EMPTY);
		}
	};

	/**
	 * Mirrors its checked state into the SQL log's delete-empty-on-close flag, which
	 * handleLogEvent reads when an entry closes. Because setChecked is overridden, the initial
	 * value loaded from preferences in createLogViewer reaches the log too, not only user clicks.
	 */
	private static class DeleteEmptyAction extends Action {
		final LogView logView;
		public DeleteEmptyAction(LogView view) {
			super(ViewsMessages.getString("LogView.delete_empty.label")); //$NON-NLS-1$
			this.logView = view;
		}
		public void run() {
			valueChanged(isChecked());
		}
		public void setChecked(boolean checked) {
			super.setChecked(checked);
			valueChanged(checked);
		}
		private void valueChanged(boolean value) {
			DbEditCore.getDefault().getSQLLog().setDeleteEmptyOnClose(value);
		}
	};

	/**
	 * Empties fEntries and the table without touching the entries' log files, unlike DeleteAction;
	 * restoreView later reloads whatever the SQL log reports.
	 */
	private static class ClearAction extends Action {
		final LogView logView;
		public ClearAction(LogView logView) {
			super(ViewsMessages.getString("LogView.clear.label")); //$NON-NLS-1$
			this.logView = logView;
			setToolTipText(ViewsMessages.getString("LogView.clearOutput")); //$NON-NLS-1$
			setImageDescriptor(Images.getImageDescriptor("icons/full/clcl16/clear.gif")); //$NON-NLS-1$
			PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "dbedit.ui.clear_log");
		}
		public void run() {
			logView.fEntries.clear();
			logView.fLogViewer.getTable().removeAll();
			logView.fLogViewer.getTable().update();
			// Clearing the selection lets the selection listener disable delete and copy-all and
			// clear the details pane.
			logView.fLogViewer.setSelection(StructuredSelection.EMPTY);
		}
	};

	/**
	 * Copies the statements of every selected entry to the clipboard as one selection. Loading
	 * runs in a forked, cancelable progress runnable with one unit of work per entry. A cancel
	 * stops collecting but still copies what was gathered so far.
	 */
	static class CopyAllAction extends Action {
		final LogView logView;
		public CopyAllAction(LogView view) {
			super(ViewsMessages.getString("LogView.copyall.label")); //$NON-NLS-1$
			this.logView = view;
			setToolTipText(ViewsMessages.getString("LogView.copyall.tooltip")); //$NON-NLS-1$
			setImageDescriptor(Images.getImageDescriptor("icons/full/clcl16/copy.gif")); //$NON-NLS-1$
			PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "dbedit.ui.copy_all");
		}
		public void run() {
			final IStructuredSelection selection = (IStructuredSelection) logView.fLogViewer.getSelection();
			IRunnableWithProgress op = new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					List statements = new ArrayList();
					Object[] elements = selection.toArray();
					monitor.beginTask(ViewsMessages.getString("LogView.copy_progress"), elements.length); //$NON-NLS-1$
					try {
						for (int i = 0; i < elements.length; i++) {
							if (elements[i] instanceof LogEntry) {
								if (monitor.isCanceled()) {
									break;
								}
								statements.addAll(Arrays.asList(((LogEntry) elements[i]).getStatements(new SubProgressMonitor(
								monitor, 1))));
								monitor.worked(1);
							}
						}
						// The gathered statements become the copy action's selection. Its run is
						// forced onto the display thread with syncExec because it uses the
						// clipboard, an SWT resource tied to that thread.
						logView.fCopyAction.selectionChanged(new StructuredSelection(statements));
						logView.getSite().getShell().getDisplay().syncExec(new Runnable() {public void run() {logView.fCopyAction.run();
					}});
						// syncExec has returned by now, so the copy is complete before the list is
						// emptied.
						statements.clear();
					} finally {
						monitor.done();
					}
				}
			};
			try {
				// The runnable is forked and cancelable; any failure, including an
				// InvocationTargetException from the runnable, goes to DbEditPlugin.handleError
				// with the view's shell.
				logView.getSite().getWorkbenchWindow().run(true, true, op);
			} catch (Exception e) {
				DbEditPlugin.handleError(logView.getSite().getShell(), ViewsMessages.getString("LogView.copy_error_msg"), e); //$NON-NLS-1$
			}
		}
	};

	/**
	 * A Viewer built from a composite rather than a single widget: three label pairs for the
	 * entry's connection name, open time and close time, with a StatementsViewer tree below. Its
	 * input is a LogEntry or null. getSelection is always empty, so statement selection is read
	 * from the inner tree instead.
	 */
	static class DetailsViewer extends Viewer {

		/**
		 * Tree of an entry's statements, laid out flat or grouped under top-level items, filled by
		 * LogEntryContentProvider.
		 */
		static class StatementsViewer extends TreeViewer {

			final DetailsViewer detailsViewer;

			public StatementsViewer(DetailsViewer viewer, Composite parent, int style) {
				super(parent, style);
				this.detailsViewer = viewer;
			}
			/*
			 * @see TreeViewer#inputChanged(Object, Object)
			 */
			protected void inputChanged(final Object input, final Object oldInput) {
				// The superclass's widget work is posted to the display thread because
				// DetailsViewer.refresh calls setInput from the forked runnable in updateDetails,
				// which is not the UI thread. The tree therefore updates after setInput returns.
				getTree().getDisplay().asyncExec(new Runnable() {
					public void run() {
						StatementsViewer.super.inputChanged(input, oldInput);
					}
				});
			}
			/*
			 * @see AbstractTreeViewer#setSelection(ISelection, boolean)
			 */
			public void setSelection(ISelection selection, boolean reveal) {
				// Children of top-level items may not exist yet, so each group is materialized
				// with createChildren until one holds a child whose data equals the first selected
				// element. Only then can the superclass find the item to select. Groups after the
				// match are left unexpanded.
				TreeItem[] items = getTree().getItems();
				Object element = ((IStructuredSelection) selection).getFirstElement();
				if (element != null) {
					outer_loop: for (int i = 0; i < items.length; i++) {
						createChildren(items[i]);
						TreeItem[] child = items[i].getItems();
						for (int j = 0; j < child.length; j++) {
							if (element.equals(child[j].getData())) {
								break outer_loop;
							}
						}
					}
				}
				super.setSelection(selection, reveal);
			}
			/**
			 * Numbers the statement items consecutively across all top-level items, in tree order;
			 * a single group is shown flat, its statements being the top-level items.
			 * findAndSelect uses this number as an index into an entry's statement array. Returns
			 * -1 when nothing is selected.
			 */
			public int getSelectionIndex() {
				int index = -1;
				TreeItem[] items = getTree().getItems();
				TreeItem[] selection = getTree().getSelection();
				if (selection.length == 0) {
					return index;
				}
				for (int i = 0; i < items.length; i++) {
					// A top-level item holding a String is itself a statement (flat layout); any
					// other top-level item counts only through its children. Example: with groups
					// of 2 and 3 statements, selecting the second statement of the second group
					// returns 3.
					TreeItem[] child = items[i].getData() instanceof String ? new TreeItem[] { items[i] } : items[i].getItems();
					for (int j = 0; j < child.length; j++) {
						++index;
						if (child[j] == selection[0]) {
							return index;
						}
					}
				}
				// Reached only when the selected item is not a statement, such as a group item;
				// the result is then the number of statements minus one.
				return index;
			}
		};

		final LogView logView;
		Composite fControl;
		/**
		 * Entry shown in the pane, or null; only setInput assigns it.
		 */
		LogEntry fLogEntry;
		Label fNameLabel;
		Label fOpenLabel;
		Label fCloseLabel;
		StatementsViewer fStatements;

		private LogEntryContentProvider fContentProvider;

		private final DateFormat FORMAT = DateFormat.getDateTimeInstance();

		public DetailsViewer(LogView view, Composite parent) {
			logView = view;
			createControl(parent);
		}
		/**
		 * @return Control
		 */
		public Control getControl() {
			return fControl;
		}
		private void createControl(Composite parent) {
			// The clipboard belongs to the view and is disposed in its dispose, so it is created
			// here only once. The copy action is built anew with each DetailsViewer.
			if (logView.fClipboard == null) {
				logView.fClipboard = new Clipboard(parent.getDisplay());
			}
			logView.fCopyAction = new CopyAction(logView.fClipboard);
			logView.fCopyAction.setEnabled(false);

			fControl = new Composite(parent, SWT.NONE);
			GridLayout layout = new GridLayout();
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			fControl.setLayout(layout);
			// Reading the table's background requires createLogViewer to have run first, which
			// createPartControl ensures.
			fControl.setBackground(logView.fLogViewer.getControl().getBackground());
			Composite labels = new Composite(fControl, SWT.NONE);
			labels.setBackground(fControl.getBackground());
			labels.setLayout(new GridLayout(2, false));
			Label label;
			label = createLabel(labels);
			label.setText(ViewsMessages.getString("LogView.connection_label")); //$NON-NLS-1$
			fNameLabel = createLabel(labels);

			label = createLabel(labels);
			label.setText(ViewsMessages.getString("LogView.open_label")); //$NON-NLS-1$
			fOpenLabel = createLabel(labels);

			label = createLabel(labels);
			label.setText(ViewsMessages.getString("LogView.close_label")); //$NON-NLS-1$
			fCloseLabel = createLabel(labels);

			// An empty spacer label separates the date rows from the statements heading.
			label = createLabel(fControl);

			label = createLabel(fControl);
			label.setText(ViewsMessages.getString("LogView.statements_label")); //$NON-NLS-1$
			Label separator = new Label(fControl, SWT.SEPARATOR | SWT.HORIZONTAL);
			separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			fStatements = new StatementsViewer(this, fControl, SWT.MULTI);
			GridData data = new GridData(GridData.FILL_BOTH);
			data.horizontalSpan = 2;
			fStatements.getControl().setLayoutData(data);
			fStatements.setContentProvider(fContentProvider = new LogEntryContentProvider());
			fStatements.setLabelProvider(new LogView.LabelProvider(logView));

			fStatements.getControl().addKeyListener(new KeyAdapter() {
				public void keyReleased(KeyEvent evt) {
					// Ctrl+Insert copies the selected statements, in addition to the COPY global
					// handler.
					if (evt.keyCode == SWT.INSERT && (evt.stateMask & SWT.CONTROL) > 0) {
						logView.fCopyAction.run();
					}
				}
			});

			// Each tree selection change is passed to the copy action and shown on the status
			// line.
			fStatements.addSelectionChangedListener(new ISelectionChangedListener() {
				public void selectionChanged(SelectionChangedEvent event) {
					logView.updateStatusMessage((IStructuredSelection) event.getSelection());
					logView.fCopyAction.selectionChanged(event);
				}
			});

			MenuManager manager = new MenuManager();
			// With remove-all-when-shown set, the menu is rebuilt on each opening and holds only
			// the copy action.
			manager.setRemoveAllWhenShown(true);
			manager.addMenuListener(new IMenuListener() {
				public void menuAboutToShow(IMenuManager manager) {
					manager.add(logView.fCopyAction);
				}
			});
			Menu contextMenu = manager.createContextMenu(fStatements.getControl());
			fStatements.getControl().setMenu(contextMenu);
		}
		private Label createLabel(Composite parent) {
			Label label = new Label(parent, SWT.NONE);
			label.setBackground(parent.getBackground());
			label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			return label;
		}
		/**
		 * @see Viewer#getInput()
		 */
		public Object getInput() {
			return fLogEntry;
		}
		/**
		 * @see Viewer#getSelection()
		 */
		public ISelection getSelection() {
			// Always empty; code that needs the statement selection reads fStatements directly, as
			// the select-all action does.
			return StructuredSelection.EMPTY;
		}
		/**
		 * @see Viewer#refresh()
		 */
		public void refresh() {
			// Label texts are set on the display thread because refresh runs from the forked
			// runnable in updateDetails. The statements input is set directly, and
			// StatementsViewer defers its own widget work.
			fNameLabel.getDisplay().asyncExec(new Runnable() {
				public void run() {
					fNameLabel.setText(fLogEntry != null ? fLogEntry.getName() : ""); //$NON-NLS-1$
					fOpenLabel.setText(fLogEntry != null ? format(fLogEntry.getStartDate()) : ""); //$NON-NLS-1$
					fCloseLabel.setText(fLogEntry != null ? format(fLogEntry.getEndDate()) : ""); //$NON-NLS-1$
					fControl.layout();
				}
			});
			fStatements.setInput(fLogEntry != null ? fLogEntry : null);
		}
		final String format(Date date) {
			// A missing date, such as an end date not yet set, shows as empty text.
			return date != null ? FORMAT.format(date) : ""; //$NON-NLS-1$
		}
		/**
		 * @see Viewer#setInput(Object)
		 */
		public void setInput(Object input) {
			// Anything other than a LogEntry clears the pane, including the null that
			// updateDetails passes for zero or several selected rows.
			fLogEntry = input instanceof LogEntry ? (LogEntry) input : null;
			refresh();
		}
		/**
		 * @see Viewer#setSelection(ISelection, boolean)
		 */
		public void setSelection(ISelection selection, boolean reveal) {
			fStatements.setSelection(selection, reveal);
		}
		/**
		 * updateDetails calls this just before setInput, so the content provider holds the forked
		 * runnable's monitor when the new input reaches it.
		 */
		public void setProgressMonitor(IProgressMonitor monitor) {
			fContentProvider.setProgressMonitor(monitor);
		}
		/**
		 * Adds a statement live as it is logged. It goes to the top level when the tree is empty
		 * or flat (its first item has no children), and otherwise becomes a child of the last
		 * top-level item.
		 */
		public void appendStatement(String statement) {
			Tree tree = fStatements.getTree();
			int count = tree.getItemCount();
			TreeItem newItem = null;
			if (count == 0) {
				newItem = new TreeItem(tree, SWT.NONE);
			} else {
				TreeItem firstItem = tree.getItems()[0];
				if (firstItem.getItemCount() == 0) {
					newItem = new TreeItem(tree, SWT.NONE);
				} else {
					TreeItem item = tree.getItems()[count - 1];
					count = item.getItemCount();
					newItem = new TreeItem(item, SWT.NONE);
				}
			}
			newItem.setText(statement);
			tree.redraw();
		}
	}

	/**
	 * Lets the Find dialog search entry statements in table order. The search starts after the
	 * current row or, when the details pane is shown, after the selected statement of the current
	 * row. A match selects its entry in the table and, if the pane is shown, the matching
	 * statement.
	 */
	private class FindReplaceTarget implements IFindReplaceTarget {

		/**
		 * Reads a table row's data on the display thread for the forked search loop. The single
		 * instance is reused: its fields are set before each syncExec and read after it.
		 */
		private class GetData implements Runnable {
			private Table fTable;
			private int fIndex;
			private LogEntry fEntry;
			public void run() {
				fEntry = (LogEntry) fTable.getItem(fIndex).getData();
			}
		}
		private String fText;
		/**
		 * Reused for every getSelection call: x holds the selected table row and y stays 0.
		 */
		private Point fPos = new Point(0, 0);
		private GetData fGetData = new GetData();
		FindReplaceTarget() {
		}
		/*
		 * @see IFindReplaceTarget#canPerformFind()
		 */
		public boolean canPerformFind() {
			if (fEntries.size() > 0) {
				return true;
			}
			return false;
		}
		/*
		 * @see IFindReplaceTarget#findAndSelect(int, String, boolean, boolean, boolean)
		 */
		public int findAndSelect(int offset, final String findString, boolean searchForward, final boolean caseSensitive, boolean wholeWord) {
			fText = findString;
			// Index of the selected statement across the details tree, or -1 when the pane is
			// hidden or nothing is selected there.
			final int detailsIndex = fTogglePaneAction.isChecked() ? fDetailsViewer.fStatements.getSelectionIndex() : -1;
			// Chooses the first row to scan. It is 0 when offset is -1, the same row when a
			// details statement is selected (so the search resumes inside it), and otherwise the
			// row after offset. Example: with row 2 selected and the pane hidden, start is 3; with
			// statement 4 of row 2 selected, start is 2 and row 2 is scanned from statement 5.
			final int start = offset == -1 ? 0 : detailsIndex != -1 ? offset : offset + 1;
			// Results leave the forked runnable through one-element arrays, because locals
			// captured by the anonymous class must be final.
			final int[] ret = { -1
			};
			final LogEntry[] foundEntry = new LogEntry[1];
			final String[] foundText = new String[1];
			getViewSite().getActionBars().getStatusLineManager().setErrorMessage(null);
			IRunnableWithProgress op = new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					int n = fEntries.size();
					// An empty search string scans nothing, so the method returns -1.
					if (start != -1 && !"".equals(findString)) { //$NON-NLS-1$
						// Total work is the number of rows left to scan, n - start.
						monitor.beginTask(ViewsMessages.getFormattedString("LogView.scan_progress", new Object[] { findString //$NON-NLS-1$
						}), n - start);
						IProgressMonitor subMonitor = new SubProgressMonitor(monitor, 1);
						fGetData.fTable = fLogViewer.getTable();
						try {
							// Rows are read by table index, so the search follows the sorted
							// display order rather than the order of fEntries; n is the entry
							// count.
							for (int i = start; i < n; ++i) {
								fGetData.fIndex = i;
								fLogViewer.getTable().getDisplay().syncExec(fGetData);
								LogEntry entry = fGetData.fEntry;
								String[] strings = entry.getStatements(subMonitor);
								monitor.subTask(ViewsMessages.getFormattedString("LogView.scan_entry", new Object[] { //$NON-NLS-1$
								new Integer(i + 1), new Integer(n)
								}));
								// The scan resumes after the selected statement only in the start
								// row; later rows start at statement 0.
								for (int j = detailsIndex != -1 && i == start ? detailsIndex + 1 : 0; j < strings.length; ++j) {
									if (monitor.isCanceled()) {
										return;
									}
									String current = strings[j];
									// Matching is a plain substring test; case-insensitive mode
									// lowercases both strings in the default locale.
									int result = caseSensitive ? current.indexOf(findString) : current.toLowerCase().indexOf(
									findString.toLowerCase());
									if (result != -1) {
										// Returning from run ends the search at the first match,
										// and finally still calls monitor.done.
										ret[0] = i;
										foundEntry[0] = entry;
										foundText[0] = current;
										return;
									}
								}
							}
						} finally {
							monitor.done();
						}
					}
				}
			};
			try {
				getSite().getWorkbenchWindow().run(true, true, op);
			} catch (Exception e) {
				DbEditPlugin.handleError(getSite().getShell(), SharedMessages.getString("unexpected_error"), e); //$NON-NLS-1$
			}
			// Selection happens on the display thread after the runnable finishes. The tree is
			// selected by the statement text, which StatementsViewer.setSelection matches against
			// item data.
			if (foundEntry[0] != null && foundText[0] != null) {
				getSite().getShell().getDisplay().syncExec(new Runnable() {
					public void run() {
						fLogViewer.setSelection(new StructuredSelection(foundEntry[0]));
						if (fTogglePaneAction.isChecked()) {
							fDetailsViewer.setSelection(new StructuredSelection(foundText[0]));
						}
					}
				});
			}
			// Returns the matched row's table index, or -1 when nothing matched, the search was
			// canceled or it failed.
			return ret[0];
		}
		/*
		 * @see IFindReplaceTarget#getSelection()
		 */
		public Point getSelection() {
			// Reports the first selected row as x with a length of 0, or (0, 0) when nothing is
			// selected.
			fPos.y = 0;
			fPos.x = 0;
			if (fLogViewer.getTable().getSelectionCount() == 0) {
				return fPos;
			}
			fPos.x = fLogViewer.getTable().getSelectionIndex();
			return fPos;
		}
		/*
		 * @see IFindReplaceTarget#getSelectionText()
		 */
		public String getSelectionText() {
			// Returns the last searched string, not any selected text.
			return fText;
		}
		/*
		 * @see IFindReplaceTarget#isEditable()
		 */
		public boolean isEditable() {
			return false;
		}
		/*
		 * @see IFindReplaceTarget#replaceSelection(String)
		 */
		public void replaceSelection(String text) {
		}
	};

	/**
	 * Receives SQL log events. Because log is synchronized, handleLogEvent never runs twice at
	 * once through this listener.
	 */
	private ISQLLogListener fLogHandler = new ISQLLogListener() {
		public synchronized void log(Object message, int code, File logFile, Date when) {
			handleLogEvent(message, code, logFile, when);
		}
	};

	private SashForm fSashForm;
	TableViewer fLogViewer;
	DetailsViewer fDetailsViewer;
	/**
	 * Bit 0 makes start date the primary key and bit 1 selects ascending order; 1 therefore means
	 * by start date, newest first.
	 */
	private int fSortIndex = 1;
	/**
	 * Shared entry list with the newest entries inserted first. It is synchronized because the log
	 * listener may write it outside the UI thread while the UI and forked runnables read it.
	 */
	private List fEntries = Collections.synchronizedList(new ArrayList());
	private IAction fDeleteEmptyAction;
	SelectionProviderAction fDeleteAction;
	private PropertyDialogAction fDialogAction;
	private IAction fRestoreAction = new LogView.RestoreAction(this);
	private IAction fClearAction = new LogView.ClearAction(this);
	private IAction fTogglePaneAction = new LogView.TogglePaneAction(this);
	private IAction fSelectAllAction;
	private IAction fCopyAllAction = new LogView.CopyAllAction(this);
	/**
	 * Created by DetailsViewer.createControl, so it is null until the details pane exists.
	 */
	CopyAction fCopyAction;
	private Clipboard fClipboard;
	private IFindReplaceTarget fFindReplaceTarget;

	public final static String VIEW_ID = LogView.class.getName();

	/**
	 * The table must be built first because the details pane copies its background, and
	 * initActionBars needs the copy action that the details pane creates. run() then applies the
	 * toggle state that init may have restored from the memento.
	 */
	public void createPartControl(Composite parent) {
		fSashForm = new SashForm(parent, SWT.HORIZONTAL);

		createLogViewer(fSashForm);
		createDetailsView(fSashForm);

		initActionBars(getViewSite().getActionBars());

		fTogglePaneAction.run();
		PlatformUI.getWorkbench().getHelpSystem().setHelp(fLogViewer.getControl(), "dbedit.ui.LogView");
	}
	protected void createLogViewer(Composite parent) {
		fLogViewer = new TableViewer(parent, SWT.MULTI | SWT.FULL_SELECTION);
		fLogViewer.setSorter(new LogSorter(this));
		fLogViewer.setContentProvider(new ContentProvider());
		fLogViewer.setLabelProvider(new LabelProvider(this));

		TableColumn c1 = new TableColumn(fLogViewer.getTable(), SWT.LEFT);
		TableColumn c2 = new TableColumn(fLogViewer.getTable(), SWT.LEFT);
		c1.setText(ViewsMessages.getString("view_log_caption_logentry")); //$NON-NLS-1$
		c2.setText(ViewsMessages.getString("view_log_caption_time")); //$NON-NLS-1$
		// The time column starts as the sort column, matching fSortIndex 1, with the descending
		// arrow.
		setColumnSortIndicator(c2);
		fLogViewer.getTable().setHeaderVisible(true);

		fLogViewer.setInput(fEntries);

		// Both columns share one handler, which tells them apart by the widget that fired.
		final TableColumn[] columns = fLogViewer.getTable().getColumns();
		SelectionListener selectionHandler = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleColumnSelected(columns, e.widget);
			}
		};
		c1.addSelectionListener(selectionHandler);
		c2.addSelectionListener(selectionHandler);

		fDialogAction = new PropertyDialogAction(getSite().getShell(), fLogViewer);
		fDialogAction.setText(ViewsMessages.getString("LogView.properties.text")); //$NON-NLS-1$
		fDialogAction.setToolTipText(ViewsMessages.getString("LogView.properties.tooltip")); //$NON-NLS-1$
		fDialogAction.setImageDescriptor(Images.getImageDescriptor("icons/full/clcl16/properties.gif")); //$NON-NLS-1$

		fDeleteAction = new DeleteAction(this, fLogViewer);
		fDeleteEmptyAction = new LogView.DeleteEmptyAction(this);
		fDeleteEmptyAction.setToolTipText(ViewsMessages.getString("LogView.delete_empty.tooltip")); //$NON-NLS-1$
		fDeleteEmptyAction.setImageDescriptor(Images.getImageDescriptor("icons/full/clcl16/delete_empty.gif")); //$NON-NLS-1$
		// delete_empty defaults to true; setChecked also pushes the stored value to the SQL log
		// through DeleteEmptyAction.
		DbEditPlugin.getDefault().getPluginPreferences().setDefault("delete_empty", true); //$NON-NLS-1$
		fDeleteEmptyAction.setChecked(DbEditPlugin.getDefault().getPluginPreferences().getBoolean("delete_empty")); //$NON-NLS-1$

		fSelectAllAction = new Action() {
			public void run() {
				// Select-all acts on whichever pane has focus; for the table it selects every
				// element the content provider supplies.
				if (fLogViewer.getControl().isFocusControl()) {
					fLogViewer.setSelection(new StructuredSelection(((IStructuredContentProvider) fLogViewer.getContentProvider()).getElements(fLogViewer.getInput())));
				}
				else if (fDetailsViewer.fStatements.getTree().isFocusControl()) {
					fDetailsViewer.fStatements.getTree().selectAll();
					// Tree.selectAll sends no selection event, so the copy action is updated here
					// by hand.
					fCopyAction.selectionChanged((IStructuredSelection) fDetailsViewer.fStatements.getSelection());
				}
			}
		};

		fLogViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			private IStructuredSelection fSelection;
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				// Ignores a repeat of an equal selection so the details pane is not reloaded when
				// nothing changed.
				if (selection.equals(fSelection)) {
					return;
				}
				fSelection = selection;
				handleSelectionChanged(selection);
			}
		});

		MenuManager manager = new MenuManager();
		manager.setRemoveAllWhenShown(true);
		manager.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		Menu contextMenu = manager.createContextMenu(fLogViewer.getControl());
		fLogViewer.getControl().setMenu(contextMenu);

		// Registering the menu lets contributions land in the MB_ADDITIONS group that
		// fillContextMenu adds.
		getSite().registerContextMenu(manager, fLogViewer);

		TableLayout layout = new TableLayout();
		// The name column takes the spare width, while the time column keeps 130 pixels.
		layout.addColumnData(new ColumnWeightData(70));
		layout.addColumnData(new ColumnPixelData(130));
		fLogViewer.getTable().setLayout(layout);

		fLogViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// A double-click opens the properties dialog only when it is enabled for the
				// selection.
				if (fDialogAction.isEnabled()) {
					fDialogAction.run();
				}
			}
		});

		fLogViewer.getControl().addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				// The Delete key runs the same confirming delete as the toolbar button.
				if (e.character == SWT.DEL) {
					fDeleteAction.run();
				}
			}
		});

		DbEditCore.getDefault().getSQLLog().addLogListener(fLogHandler);

		restoreView();

		// fDetailsViewer is still null here, so if this notifies the selection listener,
		// updateDetails returns at once.
		fLogViewer.setSelection(StructuredSelection.EMPTY);
	}
	protected void createDetailsView(Composite parent) {
		fDetailsViewer = new DetailsViewer(this, parent);
		fDetailsViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
	}
	public void dispose() {
		// Unregisters from the SQL log first so no later event reaches this view, then saves the
		// delete-empty choice to preferences.
		DbEditCore.getDefault().getSQLLog().removeLogListener(fLogHandler);
		DbEditPlugin.getDefault().getPluginPreferences().setValue("delete_empty", fDeleteEmptyAction.isChecked()); //$NON-NLS-1$
		if (fClipboard != null) {
			fClipboard.dispose();
		}
		// SelectionProviderAction must be disposed so it stops listening to the table.
		fDeleteAction.dispose();
		super.dispose();
	}
	public void setFocus() {
		if (!fLogViewer.getTable().isDisposed()) {
			fLogViewer.getTable().setFocus();
		}
	}
	protected void restoreView() {
		try {
			// Loading runs forked and cancelable. The list is cleared before all entries are read,
			// and any error is only logged, leaving the list as the runnable left it.
			getSite().getWorkbenchWindow().run(true, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask(ViewsMessages.getString("LogView.progress"), 1); //$NON-NLS-1$
					fEntries.clear();
					LogEntry[] entries = DbEditCore.getDefault().getSQLLog().getAllEntries(monitor);
					monitor.done();
					fEntries.addAll(Arrays.asList(entries));
				}
			});
		} catch (Exception e) {
			DbEditPlugin.logError(SharedMessages.getString("unexpected_error"), e); //$NON-NLS-1$
		}
		// Refreshes on the calling thread once the runnable has finished.
		fLogViewer.refresh();
	}
	/**
	 * Updates the actions from the table selection: properties follow it, delete and copy-all need
	 * at least one entry, and the details pane is reloaded.
	 */
	protected void handleSelectionChanged(IStructuredSelection selection) {
		fDialogAction.selectionChanged(selection);
		fDeleteAction.setEnabled(!selection.isEmpty());
		fCopyAllAction.setEnabled(!selection.isEmpty());
		updateDetails(null, null);
		updateStatusMessage(selection);
	}
	final void updateStatusMessage(IStructuredSelection selection) {
		Object element = selection.getFirstElement();
		String msg = null;
		// A single element is shown by its workbench label when it adapts to IWorkbenchAdapter,
		// and otherwise by String.valueOf. Any other count, zero included, shows the count
		// followed by a message, so 3 selected rows give "3" and that text.
		if (selection.size() == 1) {
			msg = String.valueOf(element);
			if (element instanceof IAdaptable) {
				IAdaptable adaptable = (IAdaptable) element;
				Object adapter = adaptable.getAdapter(IWorkbenchAdapter.class);
				if (adapter instanceof IWorkbenchAdapter) {
					msg = ((IWorkbenchAdapter) adapter).getLabel(element);
				}
			}
		} else {
			msg = new StringBuffer(String.valueOf(selection.size())).append(ViewsMessages.getString("LogView.entries_selected")).toString(); //$NON-NLS-1$
		}
		getViewSite().getActionBars().getStatusLineManager().setMessage(msg);
	}
	/**
	 * Works in two modes. With optionalStatement and target set, it appends the statement to the
	 * tree if the single selected entry logs to target. With nulls, it reloads the pane for the
	 * single selected entry, or clears it for zero or several. It does nothing while the pane is
	 * hidden.
	 */
	private void updateDetails(final String optionalStatement, final File target) {
		if (fDetailsViewer == null || !fTogglePaneAction.isChecked()) {
			return;
		}
		final Object[] element = new Object[1];
		// The selection is read on the display thread because handleLogEvent may call this from
		// another thread.
		fLogViewer.getControl().getDisplay().syncExec(new Runnable() {
			public void run() {
				IStructuredSelection selection = (IStructuredSelection) fLogViewer.getSelection();
				element[0] = selection.size() == 1 ? selection.getFirstElement() : null;
				if (optionalStatement != null && element[0] instanceof LogEntry && target != null && target.equals(((LogEntry) element[0]).getFile())) {
					fDetailsViewer.appendStatement(optionalStatement);
				}
			}
		});
		// Appending is the whole job for a logged statement; no reload follows.
		if (optionalStatement != null) {
			return;
		}
		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				fDetailsViewer.setProgressMonitor(monitor);
				fDetailsViewer.setInput(element[0]);
			}
		};
		try {
			getSite().getWorkbenchWindow().run(true, true, op);
		} catch (Exception e) {
			DbEditPlugin.handleError(getSite().getShell(), SharedMessages.getString("unexpected_error"), e); //$NON-NLS-1$
		}
	}
	protected void handleColumnSelected(TableColumn[] columns, Widget widget) {
		// Recomputes fSortIndex: the clicked column goes to bit 0, re-clicking the current column
		// flips the direction bit, and a new column always starts ascending. From 1 (date,
		// descending), clicking the time column gives 1|0|2 = 3 (ascending), while clicking the
		// name column gives 0|2|2 = 2 (name, ascending).
		int index = widget == columns[0] ? 0 : 1;
		fSortIndex = index | (index ^ (fSortIndex & 1)) << 1 | ((fSortIndex & 2) ^ 2);
		setColumnSortIndicator(columns[index]);
		// Only the active sort column shows an arrow.
		columns[1 - index].setImage(null);
		refresh();
	}
	protected void setColumnSortIndicator(TableColumn column) {
		column.setImage((fSortIndex & 2) > 0 ? Images.getImage("icons/full/clcl16/sort_asc.gif") : //$NON-NLS-1$
		Images.getImage("icons/full/clcl16/sort_desc.gif")); //$NON-NLS-1$
	}
	protected void refresh() {
		// Posted so the table refresh runs on the display thread.
		getSite().getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				fLogViewer.refresh();
			}
		});
	}
	private LogEntry findEntry(File logFile) {
		// Iterating a synchronized list needs its own lock held, so no entry is added or removed
		// between size() and get(). Returns the first entry logging to logFile, or null.
		synchronized (fEntries) {
			int n = fEntries.size();
			for (int i = 0; i < n; ++i) {
				LogEntry entry = (LogEntry) fEntries.get(i);
				if (entry.getFile().equals(logFile)) {
					return entry;
				}
			}
			return null;
		}
	}
	protected void initActionBars(IActionBars actionBars) {
		// Routes the workbench's Select All, Delete, Properties, Copy and Find commands to this
		// view's actions; fCopyAction must already exist.
		actionBars.setGlobalActionHandler(ActionFactory.SELECT_ALL.getId(), fSelectAllAction);
		actionBars.setGlobalActionHandler(ActionFactory.DELETE.getId(), fDeleteAction);
		actionBars.setGlobalActionHandler(ActionFactory.PROPERTIES.getId(), fDialogAction);
		actionBars.setGlobalActionHandler(ActionFactory.COPY.getId(), fCopyAction);
		actionBars.setGlobalActionHandler(ActionFactory.FIND.getId(), new FindAction());
		IToolBarManager barManager = actionBars.getToolBarManager();
		barManager.add(fDeleteAction);
		barManager.add(new Separator());
		barManager.add(fClearAction);
		barManager.add(fRestoreAction);
		barManager.add(new Separator());
		barManager.add(fDialogAction);
		barManager.add(new Separator());
		barManager.add(fTogglePaneAction);
		barManager.add(fDeleteEmptyAction);
		IMenuManager menu = actionBars.getMenuManager();
		menu.add(fTogglePaneAction);
		menu.add(fDeleteEmptyAction);
	}
	protected void fillContextMenu(IMenuManager manager) {
		manager.add(fDialogAction);
		manager.add(fCopyAllAction);
		manager.add(fDeleteAction);
		manager.add(new Separator());
		manager.add(fRestoreAction);
		manager.add(fClearAction);
		manager.add(new Separator());
		manager.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
	}
	/**
	 * @see IViewPart#saveState(IMemento)
	 */
	public void saveState(IMemento memento) {
		if (memento == null) {
			return;
		}
		// Only the details-pane toggle is saved, as 1 or 0.
		memento.putInteger("togglePane", fTogglePaneAction.isChecked() ? 1 : 0);//$NON-NLS-1$
	}
	/**
	 * @see IViewPart#init(IViewSite, IMemento)
	 */
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		super.init(site, memento);
		if (memento == null) {
			return;
		}
		Integer integer = memento.getInteger("togglePane");//$NON-NLS-1$
		// init runs before createPartControl, where fTogglePaneAction.run() applies this state; a
		// missing key leaves the pane hidden.
		fTogglePaneAction.setChecked(integer != null ? integer.intValue() == 1 : false);
	}
	/*
	 * @see IAdaptable#getAdapter(Class)
	 */
	public Object getAdapter(Class adapter) {
		if (IFindReplaceTarget.class.equals(adapter)) {
			// One find target per view keeps its last search string and selection point between
			// calls.
			if (fFindReplaceTarget == null) {
				fFindReplaceTarget = new FindReplaceTarget();
			}
			return fFindReplaceTarget;
		}
		return super.getAdapter(adapter);
	}
	private void handleLogEvent(final Object message, int code, final File logFile, final Date when) {
		// Code 1 starts a new entry named by message with start date when, code 2 closes an entry,
		// and any other code adds message as a statement.
		if (code == 1) {
			final LogEntry entry = new LogEntry(String.valueOf(message), when, logFile);
			// The entry is inserted first in fEntries; its table row is added on the display
			// thread, where the sorter places it.
			fEntries.add(0, entry);
			fLogViewer.getControl().getDisplay().asyncExec(new Runnable() {
				public void run() {
					fLogViewer.add(entry);
				}
			});
		} else {
			final LogEntry entry = findEntry(logFile);
			// Events for a file with no entry, such as one cleared or deleted from the view, are
			// ignored.
			if (entry == null) {
				return;
			}
			if (code == 2) {
				entry.setEndDate(when);
				// An entry that closes without statements is dropped from view when the SQL log's
				// delete-empty-on-close flag is set; otherwise the details pane is refreshed if
				// shown.
				if (!entry.containsStatements() && DbEditCore.getDefault().getSQLLog().isDeleteEmptyOnClose()) {
					fEntries.remove(entry);
					fLogViewer.getControl().getDisplay().asyncExec(new Runnable() {
						public void run() {
							fLogViewer.remove(entry);
						}
					});
				} else {
					if (fDetailsViewer != null && fTogglePaneAction.isChecked()) {
						fDetailsViewer.refresh();
					}
				}
			} else {
				// The entry records the statement, and its text is appended live if that entry is
				// the one shown in the details pane.
				entry.statementAdded();
				updateDetails(String.valueOf(message), logFile);
			}
		}
	}
}
