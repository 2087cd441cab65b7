package dbedit.ui.editor.table;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * <p>Customizable combo component consisting of a text widget
 * and a drop down button and the list of options is not within
 * the parent shell.</p> */
class CoolCombo extends Composite implements Listener {

	private Text nText;
	private Button fButton;
	private ListPresenter fListPresenter; 
	private List fElements= new ArrayList();
	/**
	 * False until addDone(). Until then, each getter re-pushes the whole list to the presenter.
	 * Items added after addDone() are not pushed, so add every item first.
	 */
	private boolean ready;

    /**
     * Constructs a new combo component.
     * @param parent The parent component of this composite.
     */
	public CoolCombo(Composite parent) {
		super(parent, SWT.NONE);
		// Two columns with no spacing or margins: the text fills, and the arrow sits beside it as
		// one control.
		GridLayout layout= new GridLayout(2, false);
		layout.horizontalSpacing= 0;
		layout.marginWidth= 0;
		layout.marginHeight= 0;
		setLayout(layout);
		nText= new Text(this, SWT.NONE);
		nText.setLayoutData(new GridData(GridData.FILL_BOTH));

		fButton= new Button(this, SWT.ARROW | SWT.DOWN);
		fButton.addListener(SWT.Selection, this);

		fListPresenter= new ListPresenter(
			nText, new LabelProvider(),
			getClass().getName(),
			false, true, null
		);
		fListPresenter.addListSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleListSelectionChanged();
			}
		});
		// Lets handleEvent put focus back in the text when the drop-down shell closes.
		fListPresenter.addShellListener(SWT.Deactivate, this);
		addListener(SWT.Dispose, this);
	}

	protected void showDropList() {
		// Opens directly below the text, at the same width and 200 pixels high. For example, text
		// at display (10,20), size 150x22, gives a list at (10,42) that is 150 wide.
		Point p= toDisplay(nText.getLocation());
		Point s= nText.getSize();
		fListPresenter.show(p.x, p.y + s.y, s.x, 200);
	}
	
    /**
     * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
     */
    public void handleEvent(Event event) {
    	switch (event.type) {
    		case SWT.Selection:
    			showDropList();
    			break;
    		case SWT.Dispose:
				// The listener is detached before the presenter is disposed. fElements becomes
				// null, so the combo must not be used after disposal.
				fListPresenter.removeShellListener(SWT.Deactivate, this);
				fListPresenter.dispose();
    			fElements.clear();
    			fElements= null;
    			break;
			case SWT.Deactivate:
				if (isFocusControl()) {
					// Deferred so focus is set after the deactivation has finished, while focus is
					// still inside the combo.
					getDisplay().asyncExec(
						new Runnable() {
							public void run() {
								nText.setFocus();
							}
				   		}
				   	);
				}
				break;
    	}
    }
    
    protected void handleListSelectionChanged() {
    	// A list selection can still arrive after the text is disposed.
    	if (nText.isDisposed())
    		return;
    	// -1 means nothing is selected; the selected element is expected to be a String, as add()
    	// stores.
    	if (fListPresenter.getListSelectionIndex() != -1)
    		nText.setText((String) fListPresenter.getSelection()[0]);
    }

	/**
	 * Adds the listener for the given event type to the text widget,
	 * the list text and the drop down list.
	 *
	 * @param eventType the type of event to listen
	 * @param listener the listener which should be notified when the event occurs
	 */
	public void addComponentListener(int eventType, Listener listener) {
		// Registered on the text, the presenter text and the drop-down list, so events are heard
		// wherever focus is inside the combo.
		nText.addListener(eventType, listener);
		fListPresenter.addTextListener(eventType, listener);
		getShellList().addListener(eventType, listener);
	}

	/**
	 * Despite its name, this removes any event type; it undoes addComponentListener.
	 */
	public void removeComponentFocusListener(int eventType, Listener listener) {
		nText.removeListener(eventType, listener);
		fListPresenter.removeTextListener(eventType, listener);
		getShellList().removeListener(eventType, listener);
	}
	
	/**
	 * Adds the listener to the collection of listeners who will 
	 * be notified when keys are pressed and released on the system 
	 * keyboard, by sending it one of the messages defined in the 
	 * <code>KeyListener</code> interface.
	 *
	 * @param listener the listener which should be notified
	 *
	 * @see KeyListener
	 * @see #removeKeyListener
	 */
	public void addKeyListener(KeyListener listener) {
		nText.addKeyListener(listener);
	}
	
	/**
	 * Removes the listener from the collection of listeners who will 
	 * be notified when keys are pressed and released on the system 
	 * keyboard.
	 *
	 * @param listener the listener which should no longer be notified
	 *
	 * @see KeyListener
	 * @see #addKeyListener
	 */
	public void removeKeyListener(KeyListener listener) {
		nText.removeKeyListener(listener);
	}
	
	/**
	 * Adds the listener to the collection of listeners who will 
	 * be notified when traversal events occur, by sending it one of 
	 * the messages defined in the <code>TraverseListener</code> interface.
	 *
	 * @param listener the listener which should be notified
	 *
	 * @see TraverseListener
	 * @see #removeTraverseListener
	 */
	public void addTraverseListener(TraverseListener listener) {
		nText.addTraverseListener(listener);
	}

	/**
	 * Removes the listener from the collection of listeners who will 
	 * be notified when traversal events occur.
	 *
	 * @param listener the listener which should no longer be notified
	 *
	 * @see TraverseListener
	 * @see #addTraverseListener
	 */
	public void removeTraverseListener(TraverseListener listener) {
		nText.removeTraverseListener(listener);
	}

	public int getItemCount() {
		if (!ready)
			copyElements();
		return fElements.size();
	}

	/**
	 * Returns the text of the combo if an item is currently selected.
	 * 
	 * @return the text of the combo, or <code>null</code> if nothing is selected
	 */
	public Object getSelection() {
		if (!ready)
			copyElements();
		 Object[] sel = fListPresenter.getSelection(); 
		 // Returns the current text, not the selected element, so any edits made after selecting
		 // are included.
		 return sel.length > 0 ? getText() : null; 
	}
	
	/**
	 * Returns the content of the combo.
	 * 
	 * @return <code>Object</code>
	 */
	public Object getText() {
		return nText.getText();
	}	

	/**
	 * Select the given object as the current element of the combo component
	 */
	public void select(Object selection) {
		if (!ready)
			copyElements();
		fListPresenter.setSelection(new Object[] { selection });
	}
	
	/**
	 * Change the content of the combo.
	 */
	public void setText(String string) {
		nText.setText(string);
	}
    
    /**
     * Convenience method for <code>fElements.add()</code>.
     */
    protected void add(String string) {
    	fElements.add(string);
    }
    
    protected void addDone() {
    	ready = true;
		copyElements();
    }
    
    /**
     * @return <code>true</code> if one of the kids of this composite
     * has the focus; <code>false</code> otherwise.
     */
    public boolean isFocusControl() {
    	// The drop-down list lives in a separate shell, so it is checked explicitly along with the
    	// button and the presenter text.
    	if (	fButton.isFocusControl() ||
    			fListPresenter.getText().isFocusControl() || 
    			getShellList().isFocusControl())
    		return true;
   		return false;
    }

	private Control getShellList() {
		// Assumes the list's first child is the list control; throws if there are no children.
		return fListPresenter.getList().getChildren()[0];
	}

	private void copyElements() {
		// Replaces the presenter's entire element set on each call.
		fListPresenter.setElements(fElements.toArray());
	}
}
