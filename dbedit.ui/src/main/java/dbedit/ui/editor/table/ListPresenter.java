package dbedit.ui.editor.table;

import dbedit.ui.Images;
import dbedit.ui.editor.sql.HTMLTextPresenter;
import dbedit.ui.editor.table.internal.TableEditorMessages;
import dbedit.ui.internal.DialogSettingsHelper;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.text.AbstractInformationControlManager;
import org.eclipse.jface.text.AbstractInformationControlManager.Anchor;
import org.eclipse.jface.text.AbstractInformationControlManager.IInformationControlCloser;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tracker;
import org.eclipse.ui.dialogs.FilteredList;

/**
 * A presenter of a FilteredList. Contains a filter text input, a filtered list and an optional button at the 
 * upper right corner of the shell that opens a menu. If the optional additional info provider is registered a 
 * secondary popup control a presented at the anchor right of the main window item. It shows additional 
 * information of the current selected entry. The additional information is retrieved by the getText(Object) 
 * method of the additional info provider.
 * 
 */
public class ListPresenter
	implements Listener 
{

	/**
	 * The filter text widget.
	 */
	private StyledText fText;
	/**
	 * The filtered list widget.
	 */
	private FilteredList fList;
	/**
	 * The shell with all widgets contained.
	 */
	private Shell fShell;
	/**
	 * An optional control to provide additional informations for the current selected element of the filter list.
	 */
	private CommentController fCommentControl;
	/**
	 * An optional provider of additional informations for the current selected element of the filter list.
	 */
	private ILabelProvider fAdditionalInfoProvider;
	/**
	 * The section id to store the location.
	 */
	private String fSectionKey;
	/**
	 * Specifies if the location should be persisted.
	 */
	private boolean fSaveLocation;
	/**
	 * Specifies if the size should be persisted.
	 */
	private boolean fSaveSize;
	/**
	 * An optional menu button to open a menu.
	 */
	ToolBar fToolBar;

    /**
     * The tracker if simulating the move of the whole item.
     */
    private Tracker fTracker;

	/**
	 * A controller to manage the presentation of addition info. The currently set information
	 * are shown at the anchor right of the viewers area.
	 */
	static class CommentController
		extends AbstractInformationControlManager
	{
		/**
		 * Custom information control closer.
		 */
		public static class Closer
			extends SelectionAdapter
			implements IInformationControlCloser
		{
			/**
			 * The shell listener.
			 */
			private ShellListener fShellListener;
			/**
			 * The used information control.
			 */
			IInformationControl fControl;
			
			/**
			 * Back reference that is used to reach the presenter's list and shell.
			 */
			final CommentController controller;

			/**
			 * Overrides the constructor.
			 * @param controller
			 */
			public Closer(final CommentController controller) 
			{
				super();
				this.controller = controller;
				// Deactivating the presenter shell disposes the popup control directly. Nothing
				// happens if no control has been set yet.
				fShellListener= new ShellAdapter() {
					public void shellDeactivated(ShellEvent e) {
						if (fControl != null)
							fControl.dispose();
					}
				};
			}
			
			/*
			 * @see org.eclipse.jface.text.AbstractInformationControlManager.IInformationControlCloser#setSubjectControl(org.eclipse.swt.widgets.Control)
			 */
			public void setSubjectControl(Control subject) {
			}
			
			/*
			 * @see org.eclipse.jface.text.AbstractInformationControlManager.IInformationControlCloser#setInformationControl(org.eclipse.jface.text.IInformationControl)
			 */
			public void setInformationControl(IInformationControl control) {
				fControl= control;
			}

			/*
			 * @see org.eclipse.jface.text.AbstractInformationControlManager.IInformationControlCloser#start(org.eclipse.swt.graphics.Rectangle)
			 */
			public void start(Rectangle informationArea) {
				// start and stop must stay paired, so that the closer listens to the list and
				// shell only while the popup is shown.
				controller.presenter.fList.addSelectionListener(this);
				controller.presenter.fShell.addShellListener(fShellListener);
			}
			
			/*
			 * @see org.eclipse.jface.text.AbstractInformationControlManager.IInformationControlCloser#stop()
			 */
			public void stop() {
				controller.presenter.fList.removeSelectionListener(this);
				controller.presenter.fShell.removeShellListener(fShellListener);
			}
			
			/*
			 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			public void widgetSelected(SelectionEvent e) {
				// The popup stays open only while exactly one element is selected and it equals
				// the element being shown. Any other selection, including an empty one, hides it.
				Object[] elements = controller.presenter.fList.getSelection();
				if (!(elements.length == 1 && elements[0].equals(controller.fInformation)))
					controller.hideInformationControl();
			}
		}
		
		/**
		 * The displayed information.
		 */
		private Object fInformation;
		
		final ListPresenter presenter;
		
		/**
		 * Overrides the constructor.
		 * @param presenter
		 */
		protected CommentController(final ListPresenter presenter) 
		{
			super(new IInformationControlCreator() 
			{
				public IInformationControl createInformationControl(Shell parent) {
					return new DefaultInformationControl(parent, new HTMLTextPresenter());
				}
			});
			this.presenter = presenter;
			setCloser(new Closer(this));
			setAnchor(ANCHOR_RIGHT);
			// If the right anchor does not fit, left, then bottom, then right are tried.
			setFallbackAnchors(new Anchor[] {ANCHOR_LEFT, ANCHOR_BOTTOM, ANCHOR_RIGHT});
		}
	
		/*
		 * @see org.eclipse.jface.text.AbstractInformationControlManager#computeInformation()
		 */
		protected void computeInformation() 
		{
			Rectangle r= presenter.fShell.getBounds();
			// The subject area is the whole shell in its own coordinates, because the controller
			// is installed on the list's shell. The text is fetched from the provider only at this
			// point.
			setInformation(presenter.fAdditionalInfoProvider.getText(fInformation), new Rectangle(0, 0, r.width, r.height));
		}
		
		/**
		 * Sets the information.
		 * 
		 * @param information a selected element whose info will be displayed
		 */
		protected void setInformation(Object information) 
		{
			// Only the element is stored. Its text is computed later in computeInformation.
			fInformation= information;
		}
	}

	
	/**
	 * Creates a ListPresenter.
	 * @param parent The parent of the shell.
	 * @param labelProvider A label provider for the list 
	 * @param dlgSettingsKey The key for the section to store the the size and the location of this dialog. If <code>null</code>
	 * 		the size or location will not be stored. If saveBounds or saveLocation is <code>true</code> and no key is 
	 * 		provided there is no storage of size and location.
	 * @param saveSize <code>true</code> Specifies to store the size of this dialog.
	 * @param saveLocation <code>true</code> Specifies to store the location of this dialog.
	 * @param menuManager An optional menu manager to provide a menu button. If <code>null</code> no menu button will be available.
	 */
	public ListPresenter(Control parent, ILabelProvider labelProvider, String dlgSettingsKey, boolean saveLocation, boolean saveSize, MenuManager menuManager)
	{
		// The shell is built before the settings fields are assigned. Nothing in createShell reads
		// them.
		createShell(parent.getShell(), labelProvider, menuManager);
		fSectionKey = dlgSettingsKey;
		fSaveLocation = saveLocation;
		fSaveSize = saveSize;
	}
	
	/**
	 * Creates the shell with the filter text input and the filtered list. The optional menu manager is used to 
	 * create a menu at upper right corner of the shell.
	 * @param parent The parent of this shell.
	 * @param labelProvider The label provider of the list box.
	 * @param menuManager The menu manager to access the menu or <code>null</code> if there is no menu.
	 */
	protected void createShell(Shell parent, ILabelProvider labelProvider, MenuManager menuManager)
	{
		fShell = new Shell(parent, SWT.RESIZE);
		fShell.setBackground(fShell.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		fShell.setLayout(new GridLayout());
		
		// A Traverse listener is registered on the shell and, below, on the filter text, so Escape
		// from either one hides the shell.
		fShell.addListener(SWT.Traverse, this);
		 
		Composite composite = new Composite(fShell, SWT.NONE);
		composite.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		{
			GridLayout compositeLayout = new GridLayout(2, false);
			compositeLayout.marginWidth = 0;
			compositeLayout.marginHeight = 0;
			compositeLayout.verticalSpacing = 0;
			compositeLayout.horizontalSpacing = 0;
			composite.setLayout(compositeLayout);
			composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		}
		createFilterTextControl(composite);
		createMenuButton(composite, menuManager);
		
		Label separator = new Label(fShell, SWT.SEPARATOR |SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		createListControl(fShell, labelProvider);
	}

	/**
	 * Creates the filtered list.
	 * @param parent The parent of the list.
	 * @param labelProvider The label provider of the list box items.
	 */
	private void createListControl(Composite parent, ILabelProvider labelProvider)
	{
		// With SWT.SINGLE at most one element can be selected. The flags are, in order: ignore
		// case, no duplicates, and match the empty filter string.
		fList = new FilteredList(parent, 
							SWT.SINGLE, 
							labelProvider, 
							true, 
							false, 
							true 
							);

		getFilteredListTable().setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		getFilteredListTable().setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
		GridData data = new GridData(GridData.FILL_BOTH);
		fList.setLayoutData(data);
		
		fList.addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(SelectionEvent e)
			{
				handleListSelected();
			}

			// A default selection, such as a double click, hides the shell.
			public void widgetDefaultSelected(SelectionEvent e)
			{
				hide();
			}
		});
		
		// The listener is on the inner table, not on the FilteredList composite, because the table
		// is the control that holds focus.
		getFilteredListTable().addListener(SWT.FocusOut, this);
	}
	
	/**
	 * Creates the filter text control on the given composite.
	 * @param parent The parent of the text control.
	 */
	private void createFilterTextControl(Composite parent)
	{
		fText= new StyledText(parent, SWT.SINGLE);
		fText.addListener(SWT.Traverse, this);
		fText.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		fText.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
		
		GridData layoutData= new GridData(GridData.FILL_HORIZONTAL);
		fText.setLayoutData(layoutData);
		fText.addListener(SWT.Modify, this);
		fText.addListener(SWT.KeyDown, this);
		fText.addListener(SWT.FocusOut, this);
	}
	
	/**
	 * Creates a menu button if a MenuManager is given. The toolbar contains one push item with an
	 * arrow down image to show the menu.
	 * @param parent The parent of the toolbar.
	 * @param menuManager The manager to access the menu. If <code>null</code> no toolbar will be created.
	 */
	protected void createMenuButton(Composite parent, MenuManager menuManager)
	{
        // Without a menu manager fToolBar stays null, and isFocusControl allows for that.
        if (menuManager == null)
        	return;
        
		fToolBar = new ToolBar(parent, SWT.FLAT);
		fToolBar.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		final ToolItem arrowButton = new ToolItem(fToolBar, SWT.PUSH, 0);
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_BEGINNING);
		fToolBar.setLayoutData(data);
		arrowButton.setImage(Images.getImage("icons/full/clcl16/arrow_down.gif"));
		arrowButton.setToolTipText(TableEditorMessages.getString("ListPresenter.0")); //$NON-NLS-1$
		arrowButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// menuManager is captured by this listener, so it must stay effectively final.
				showViewMenu(fToolBar, menuManager);
			}
		});
	}
	
	/**
	 * Opens the filter menu.
	 * @param toolBar The toolbar used to determine the location of the menu.
	 * @param menuManager The manager to access the menu.
	 */
	protected void showViewMenu(ToolBar toolBar, MenuManager menuManager) 
	{
		// create Menu
		Menu menu = menuManager.createContextMenu(fShell);
		
		Rectangle bounds = toolBar.getBounds();
		// The menu opens at the toolbar's lower left corner, converted to display coordinates
		// through the shell.
		Point topLeft = new Point(bounds.x, bounds.y + bounds.height);
		topLeft = fShell.toDisplay(topLeft);
		menu.setLocation(topLeft.x, topLeft.y);
		menu.setVisible(true);
	}
	
	/**
	 * Shows this instance at the given location with the given size (width and height). The text field will get a focus.
	 * @param x The horizontal position of the shell.
	 * @param y The vertical position of the shell.
	 * @param width The width of the shell (plus the width and the vertical bar plus the left and right spaces).
	 * @param height The heigth of the shell.
	 */
	public void show(int x, int y, int width, int height)
	{
		GridLayout shellLayout = (GridLayout) fShell.getLayout();
		GridLayout listLayout = (GridLayout) fList.getLayout();
		// The shell width is the requested list width plus the vertical scroll bar and the left
		// and right margins of the list and shell layouts. For example, with width 200, a 17 pixel
		// bar, a list margin of 0 and a shell margin of 5, this gives 200 + 17 + 0 + 10 = 227.
		int widgetWidth = width + ((Scrollable) getFilteredListTable()).getVerticalBar().getSize().x +
			listLayout.marginWidth * 2 + shellLayout.marginWidth * 2;
		// The shell starts a quarter of the requested width to the left of x, so x 400 with width
		// 200 gives 350. The height is used as given.
		fShell.setBounds(x - width / 4, y, widgetWidth, height);
		// Stored bounds are loaded after the computed ones, so they override them. The screen
		// check runs last so that the loaded bounds are also kept on screen.
		loadSizeOrLocation(); 
		checkLocation(fShell);
		fShell.setVisible(true);
		// The shell is made visible before the text takes focus.
		fText.setFocus();
	}
	
	/**
	 * Checks the location of the given shell and correct it to show the shell completely on the actual screen.
	 * If the shell exceeds the right edge of the screen it will be moved along the x-axis. If it exceeds the 
	 * bottom edge of the screen it will be moved along the y-axis.
	 * @param shell The shell to be checked.
	 */
	private void checkLocation(Shell shell)
	{
		// Only the right and bottom edges are checked, and the shell is only ever moved left or
		// up. For example, with a display width of 1280, x 1200 and width 227, diff is 147 and x
		// becomes 1053.
		Rectangle bounds = shell.getBounds();
		Rectangle rootBounds = Display.getCurrent().getBounds();
		int diff;
		diff = bounds.x + bounds.width - rootBounds.width;
		if (diff > 0)
		{
			bounds.x -= diff;
			shell.setLocation(bounds.x, bounds.y);
		}
		// The vertical check uses the x value already corrected above, so both shifts apply
		// together.
		diff = bounds.y + bounds.height - rootBounds.height;
		if (diff > 0)
		{
			shell.setLocation(bounds.x, bounds.y - diff);
		}
	}
	
	/**
	 * Loads the size and/or location from the dialog settings store.
	 */
	private void loadSizeOrLocation()
	{
		// Without a section key nothing is loaded, whatever the flags say. Location plus size
		// loads the full bounds.
		if (fSectionKey != null)
		{
			if (fSaveLocation)
			{
				if (fSaveSize)
				{
					DialogSettingsHelper.loadBounds(fShell, fSectionKey);
				}
				else
				{
					DialogSettingsHelper.loadLocation(fShell, fSectionKey);
				}
			}
			else if (fSaveSize)
			{
				DialogSettingsHelper.loadSize(fShell, fSectionKey);
			}
		}
	}
	
	/**
	 * Saves the size and/or location to the dialog settings store.
	 */
	private void saveSizeOrLocation()
	{
		if (fSectionKey != null)
		{
			if (fSaveLocation)
			{
				if (fSaveSize)
				{
					DialogSettingsHelper.saveBounds(fShell, fSectionKey);
				}
				else
				{
					DialogSettingsHelper.saveLocation(fShell, fSectionKey);
				}
			}
			else if (fSaveSize)
			{
				DialogSettingsHelper.saveSize(fShell, fSectionKey);
			}
		}
	}
	
	/**
	 * Hides the shell but does not dispose it.
	 */
	protected void hide()
	{
		// The bounds are saved while the shell is still visible, then it is hidden and kept for
		// reuse.
		saveSizeOrLocation();
		fShell.setVisible(false);
	}
	
	/*
	 * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
	 */
	public void handleEvent(Event event)
	{
		switch(event.type)
		{
		case SWT.KeyDown:
			// Arrow down moves focus into the list. The break skips the Enter check.
			if (event.keyCode == SWT.ARROW_DOWN) {
				fList.setFocus();
				break;
			}
			if (event.character == '\r') {
				hide();
			}
			break;
		case SWT.FocusOut:
			// A focus change to another control of this shell, or a focus loss while a move is
			// being tracked, keeps the shell open. Any other focus loss hides it.
			if (!isFocusControl() && !isTracking())
				hide();
			break;
        case SWT.Modify:
        	fList.setFilter(fText.getText());
            break;
        case SWT.Traverse:
        	if (event.detail == SWT.TRAVERSE_ESCAPE)
        	{
        		// Clearing doit stops the Escape traversal from being carried out further, so the
        		// key only hides the shell.
        		event.doit = false;
				hide();
        	}
        	break;

		}
	}
	
	/**
	 * Handles the selection of a list box item.
	 */
	protected void handleListSelected()
	{
		// The popup is shown only when a provider is set, exactly one element is selected, and the
		// provider returns non-null text.
		if (fAdditionalInfoProvider == null)
			return;

		Object[] elements = fList.getSelection();
		if (elements.length != 1)
			return;

		String additionalInfo = fAdditionalInfoProvider.getText(elements[0]);
		if (additionalInfo == null)
			return;
		
		// The controller is created once and reused. It is installed again on each selection.
		if (fCommentControl == null)
			fCommentControl = new CommentController(this);
		fCommentControl.setInformation(elements[0]);
		fCommentControl.install(fList.getShell());
		fCommentControl.showInformation();
		
	}
	

	/**
	 * Returns whether any of the controls in this dialog have the focus.
	 *
	 * @return <code>true</code> if one control in this dialog has the focus, <code>false</code> otherwise
	 */
	public boolean isFocusControl()
	{
		if (fText.isFocusControl())
			return true;

		if (getFilteredListTable().isFocusControl())
			return true;

		if (fToolBar != null && fToolBar.isFocusControl())
			return true;

		return false;
	}	
	
	private boolean isTracking()
	{
		if (fTracker != null)
			return true;
		return false;
	}
	
    /**
     * Starts tracking the move of this dialog.
     */
    public void startTracking()
    {
        // Create a tracker
        Shell shell = fList.getShell();
        // fTracker stays non-null while open() blocks, so focus losses during the drag do not hide
        // the shell.
        fTracker = new Tracker(shell.getDisplay(), SWT.NULL);
        fTracker.setStippled(true);

        Rectangle[] r = new Rectangle[1];

        r[0] = shell.getBounds();
        fTracker.setRectangles(r);

        // Perform the drag
        if (fTracker.open())
        	shell.setBounds(fTracker.getRectangles()[0]);

        fTracker.dispose();
        // Resetting the tracker lets focus loss hide the shell again.
        fTracker = null;
    }

	/**
	 * Returns the filtered list table.
	 * @return The table and its parent is the FilteredList the table.
	 */
	private Control getFilteredListTable()
	{
		// This relies on the table being the first child of the FilteredList.
		return fList.getChildren()[0];
	}
	
	/**
	 * Sets the text of the text box and pass it to the list filter.
	 * @param text The filter text.
	 */
	public void setText(String text)
	{
		fText.setText(text);
		fList.setFilter(text);
	}
	
	/**
	 * Sets the elements of the filtered list 
	 * @param elements The elements for the filtered list.
	 */
	public void setElements(Object[] elements)
	{
		fList.setElements(elements);
	}
	
	/**
	 * Sets the additional info provider. The interface is only used for the getText(Object) method.
	 * @param labelProvider The additional info provider.
	 */
	public void setAdditionalInfoProvider(ILabelProvider labelProvider)
	{
		fAdditionalInfoProvider = labelProvider;
	}
	
	/**
	 * Gets the filtered list.
	 * @return The filtered list.
	 */
	public FilteredList getList()
	{
		return fList;
	}
	
	/**
	 * Gets the text box.
	 * @return The text box.
	 */
	public StyledText getText()
	{
		return fText;
	}
	
	/**
	 * Add a selection listener to the selection changes of the filtered list.
	 * @see org.eclipse.swt.widgets.List#addSelectionListener(org.eclipse.swt.events.SelectionListener)
	 * @param listener
	 */
	public void addListSelectionListener(SelectionListener listener)
	{
		fList.addSelectionListener(listener);
		
	}
	
	/**
	 * Remove a selection listener from the selection changes of the filtered list.
	 * @see org.eclipse.swt.widgets.List#removeSelectionListener(org.eclipse.swt.events.SelectionListener)
	 * @param listener
	 */
	public void removeListSelectionListener(SelectionListener listener)
	{
		fList.removeSelectionListener(listener);
		
	}
	
	/**
	 * Adds a listener to the text box.
	 * @param eventType
	 * @param listener
	 */
	public void addTextListener(int eventType, Listener listener)
	{
		fText.addListener(eventType, listener);
	}
	
	/**
	 * Removes a listener from the text box. If the listener was registered with the addTextListener method
	 * it will be removed now.
	 * @param eventType The event type of the instance.
	 * @param listener The instance to remove.
	 */
	public void removeTextListener(int eventType, Listener listener)
	{
		fText.removeListener(eventType, listener);
		
	}
	
	/**
	 * Adds a listener to the shell.
	 * @param eventType
	 * @param listener
	 */
	public void addShellListener(int eventType, Listener listener)
	{
		fShell.addListener(eventType, listener);
	}
	
	/**
	 * Removes a listener from the shell.
	 * @param eventType The event type of the instance.
	 * @param listener The instance to remove.
	 */
	public void removeShellListener(int eventType, Listener listener)
	{
		fShell.removeListener(eventType, listener);
	}
	
	/**
	 * Gets the index of the selected list item.
	 * @see org.eclipse.swt.widgets.List#getSelectionIndex()
	 * @return The index of the selected list item.
	 */
	public int getListSelectionIndex()
	{
		// Returns -1 once the list is disposed.
		return (!fList.isDisposed()) ? fList.getSelectionIndex() : -1;
	}
	
	/**
	 * Gets the selected elements of the list.
	 * @see org.eclipse.swt.widgets.List#getSelection()
	 * @return The selected elements.
	 */
	public Object[] getSelection()
	{
		return fList.getSelection();
	}
	

	/**
	 * Sets the selection to the given element array.
	 * @see org.eclipse.swt.widgets.List#setSelection(java.lang.Object[])
	 * @param selection The new selection.
	 */
	public void setSelection(Object[] selection)
	{
		if (fList.isDisposed())
			return;
		fList.setSelection(selection);
	}
	
	
	/**
	 * Disposes this instance.
	 */
	public void dispose()
	{
		// The listeners this instance registered are removed before the shell and its children are
		// disposed.
		fText.removeListener(SWT.KeyDown, this);
		fText.removeListener(SWT.FocusOut, this);
		fText.removeListener(SWT.Modify, this);
		getFilteredListTable().removeListener(SWT.FocusOut, this);
		fShell.removeListener(SWT.Traverse, this);
		fShell.dispose();
	}

	/**
	 * Sets the flag to save the location. 
	 * @param saveLocation <code>true</code> save the location.
	 */
	protected void setSaveLocation(boolean saveLocation)
	{
		fSaveLocation = saveLocation;
	}
	
	/**
	 * Sets the flag to save the size 
	 * @param saveSize <code>true</code> save the size.
	 */
	protected void setSaveSize(boolean saveSize)
	{
		fSaveSize = saveSize;
	}
}
