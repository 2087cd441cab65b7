/*
 * Navigates from a selected column to related columns in the tables view. In reference mode it
 * looks up the column's reference column under a busy indicator and selects it. In referrer mode
 * it gathers, from the primary-key references of the column's table, each referrer whose pair
 * origin equals the column. Then: none does nothing, one is chosen at once, and several are listed
 * in a borderless popup that runs its own event loop until a click, Enter, focus loss or another
 * key closes it. fSelection is the shared result slot: ok fills it, cancel clears it, and run
 * passes it to activate.
 */
package dbedit.ui.actions;

import dbedit.core.DataException;
import dbedit.core.IColumn;
import dbedit.core.IColumnPair;
import dbedit.core.IDbElement;
import dbedit.core.IPrimaryKeyRef;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.Images;
import dbedit.ui.views.TablesView;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.HelpEvent;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.PlatformUI;

public class GotoReferenceAction extends DbElementSelectionAction {

	private Shell fShell;
	private ILabelProvider fLabelProvider;
	/**
	 * Result of the last lookup or popup choice; null means nothing to select.
	 */
	private Object fSelection;
	private boolean fReference;
	/**
	 * The open popup shell, or null. Setting it to null, as ok and cancel do, ends the popup's
	 * event loop.
	 */
	private Shell fDialog;
	private final static ImageDescriptor DESC_REFERER_PAIR= Images.getImageDescriptor("icons/full/obj16/column_pair_referer_obj.gif");
	private final static ImageDescriptor DESC_REFERENCE_PAIR= Images.getImageDescriptor("icons/full/obj16/column_pair_reference_obj.gif");

	public GotoReferenceAction(IWorkbenchSite site, ILabelProvider labelProvider, boolean reference) {
		super(site.getSelectionProvider(),
			reference ? ActionMessages.getString("GotoReferenceAction.reference.label") 
				: ActionMessages.getString("GotoReferenceAction.referrer.label"));
		setImageDescriptor(reference ? DESC_REFERENCE_PAIR : DESC_REFERER_PAIR);
		fShell= site.getShell();
		fReference= reference;
		fLabelProvider= labelProvider;
		PlatformUI.getWorkbench().getHelpSystem().setHelp(this, reference ? "dbedit.ui.goto_reference"
			: "dbedit.ui.goto_referrer");
	}

	public void run() {
		final IDbElement element= getSelectedElement();
		if (element == null) 
			return;
		if (!(element instanceof IColumn))
			return;
		if (!fReference)
			openDialog();
		else 
			BusyIndicator.showWhile(fShell.getDisplay(), new Runnable() {

				public void run() {
					// Reset first, so a failed lookup leaves null and activate does nothing.
					fSelection= null;
					try {
						fSelection= ((IColumn)element).getReferenceColumn();
					}
					catch (DataException e) {
						DbEditPlugin.handleError(
							fShell,
							ActionMessages.getString("GotoReferenceAction.error_columns"),
							e);
					}
				}
			});
		// In referrer mode openDialog returns only after the popup is gone, so fSelection then
		// holds the user's choice or null.
		activate(fSelection);
	}

	private void openDialog() {
		// Closes any popup still open from an earlier call and clears the old result.
		cancel();
		fSelection= null;
		fDialog= new Shell(fShell, SWT.NONE);
		Display display= fDialog.getDisplay();
		fDialog.setLayout(new FillLayout());
		Table table= new Table(fDialog, SWT.SINGLE | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		TableColumn tableColumn= new TableColumn(table, SWT.NONE);
		tableColumn.setResizable(false);
		tableColumn.setText(ActionMessages.getString("GotoReferenceAction.referrer.column.label"));
		final IDbElement element= getSelectedElement();
		if (element instanceof IColumn)
			addItems(table, (IColumn)element);
		// With no rows the popup is discarded. With one row it is accepted without ever being
		// shown.
		switch (table.getItemCount()) {
			case 0 : 
				cancel();
				return;
			case 1 : 
				table.setSelection(0);
				ok(table);
				return;
			default :
				table.setSelection(0);
				// The column, table and shell are packed to their natural sizes, then the single
				// column is widened to the table's client width so it fills the popup.
				tableColumn.pack();
				table.pack();
				fDialog.pack();
				tableColumn.setWidth(table.getClientArea().width);
				table.setFocus();
				table.addFocusListener(new FocusListener() {
					
					public void focusGained(FocusEvent e) {
						//ignore
					}

					// Clicking outside the popup closes it with no selection.
					public void focusLost(FocusEvent e) {
						cancel();
					}
					
				});
				
				Rectangle dialogBounds= fDialog.getBounds();
				Rectangle displayBounds= display.getClientArea();
				Rectangle parentBounds= fDialog.getParent().getBounds();
				// Centers the popup over the parent shell. For example, parent x 100 and width 800
				// with popup width 200 gives x = 100 + 300 = 400. If either corner falls outside
				// the display's client area, it is centered on the display instead.
				dialogBounds.x= parentBounds.x + (parentBounds.width - dialogBounds.width) / 2;
				dialogBounds.y= parentBounds.y + (parentBounds.height - dialogBounds.height) / 2;
				if (!displayBounds.contains(dialogBounds.x, dialogBounds.y)
					|| !displayBounds.contains(dialogBounds.x + dialogBounds.width, dialogBounds.y + dialogBounds.height)) {
					dialogBounds.x= (displayBounds.width - dialogBounds.width) / 2;
					dialogBounds.y= (displayBounds.height - dialogBounds.height) / 2;
				}
				// Height becomes the packed height plus 3 minus the horizontal scroll bar's
				// height. For example, 150 with a 17-pixel bar gives 136.
				dialogBounds.height= dialogBounds.height + 3 - table.getHorizontalBar().getSize().y;
				fDialog.setBounds(dialogBounds);
	
				// swallows help requests inside the popup
				table.addHelpListener(new HelpListener() {
					public void helpRequested(HelpEvent event) {
					}
				});
				
				try {
					fDialog.open();
					addMouseListener(table);
					addKeyListener(table);
					// Local event loop. It ends when ok or cancel disposes the popup and nulls
					// fDialog, which keeps openDialog blocked until the user decides.
					while (fDialog != null && !fDialog.isDisposed()) 
						if (!display.readAndDispatch()) 
							display.sleep();
				}
				finally {
					// Disposes the popup if the loop was left by an exception.
					if (fDialog != null)
						cancel();
				}
		}
	}
	
	/**
	 * Uses fDialog's display, so it must run after the popup shell is created. If
	 * getPrimaryKeyRefs fails, the error is reported and the table stays empty.
	 */
	protected void addItems(final Table table, final IColumn column) {
		BusyIndicator.showWhile(fDialog.getDisplay(), new Runnable() {

			public void run() {
				IPrimaryKeyRef[] keyRefs= null;
				try {
					keyRefs= column.getTable().getPrimaryKeyRefs();
				}
				catch (DataException e) {
					DbEditPlugin.handleError(
						fShell, 
						ActionMessages.getString("GotoReferenceAction.error_pkrefs"),
						e);
				}
				if (keyRefs == null)
					return;
				for (int i= 0; i < keyRefs.length; i++) {
					IColumnPair[] pairs= keyRefs[i].getPairs();
					for (int j= 0; j < pairs.length; j++) {
						IColumnPair pair= pairs[j];
						// Each matching pair becomes a row labelled "table.column" with the
						// referrer as its data, which ok later returns.
						if (column.equals(pair.getOrigin())) {
							IColumn referrer= pair.getReferrer();
							TableItem item= new TableItem(table, SWT.NONE);
							item.setText(fLabelProvider.getText(referrer.getTable()) + "." + fLabelProvider.getText(referrer));
							item.setImage(fLabelProvider.getImage(referrer));
							item.setData(referrer);
						}
					}
				}
			}
		});
	}
	
	private void cancel() {
		fSelection= null;
		if (fDialog != null)
			fDialog.dispose();
		fDialog= null;
	}
	
	private void addKeyListener(final Table table) {
		table.addKeyListener(new KeyListener() {
				
			// firstKey is true until the first key press has been handled. quickReleaseMode is
			// only ever set by the accelerator branches.
			private boolean firstKey= true;
			private boolean quickReleaseMode= false;
				
			public void keyPressed(KeyEvent e) {
				final int keyCode= e.keyCode;
				final char character= e.character;
				boolean acceleratorForward= false;
				boolean acceleratorBackward= false;
				// Enter confirms the selected row.
				if (character == SWT.CR || character == '\n') 
					ok(table);
				else if (acceleratorForward) {
					if (firstKey) {
						firstKey= false;
						if (e.stateMask != 0) 
							quickReleaseMode= true;
					}
					int index= table.getSelectionIndex();
					table.setSelection((index + 1) % table.getItemCount());
				}
				else if (acceleratorBackward) {
					if (firstKey) {
						firstKey= false;
						if (e.stateMask != 0) 
							quickReleaseMode= true;
					}
					int index= table.getSelectionIndex();
					table.setSelection(index >= 1 ? (index - 1) : (table.getItemCount() - 1));
				}
				else if (!(keyCode == SWT.CTRL 
					|| keyCode == SWT.COMMAND
					|| keyCode == SWT.ALT
					|| keyCode == SWT.SHIFT
					|| keyCode == SWT.ARROW_DOWN
					|| keyCode == SWT.ARROW_LEFT
					|| keyCode == SWT.ARROW_RIGHT
					|| keyCode == SWT.ARROW_UP))
					cancel();
				firstKey= false;
			}
				
			public void keyReleased(KeyEvent e) {
				final int keyCode= e.keyCode;
				final int stateMask= e.stateMask;
				// Confirms the current row when the released key's code equals the state mask, for
				// example releasing Ctrl alone, but only before any key press was handled or in
				// quick-release mode.
				if ((firstKey || quickReleaseMode) && keyCode == stateMask)
					ok(table);
			}
				
		});
	}
		
	private void addMouseListener(final Table table) {
		// A mouse button release or double click confirms the row that is selected at that moment.
		table.addMouseListener(new MouseListener() {
			public void mouseDoubleClick(MouseEvent e) {
				ok(table);
			}
							
			public void mouseDown(MouseEvent e) {
				//ignore, the selection has not moved yet
			}
							
			public void mouseUp(MouseEvent e) {
				ok(table);
			}
			
		});
	}
	
	/**
	 * A result is taken only when exactly one row is selected. Disposing the popup and nulling
	 * fDialog then ends the event loop.
	 */
	private void ok(Table table) {
		TableItem[] items= table.getSelection();
		if (items != null && items.length == 1) 
			fSelection= items[0].getData();
		if (fDialog != null)
			fDialog.dispose();
		fDialog= null;
	}

	/**
	 * Selects and reveals the given element in the tables view.
	 * Nothing happens if the element is null or the tables view is not found.
	 */
	public void activate(Object selection){
		if (selection == null)
			return;
		TablesView view= DbEditPlugin.findTablesView();
		if (view != null)
			view.getTreeViewer().setSelection(new StructuredSelection(selection), true);
	}
	
}
