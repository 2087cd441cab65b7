/*
 * Tracks the active database for each workbench part as a most-recently-used list whose head is
 * the active database. A drop-down menu lists the entries, and a final item opens a browse dialog.
 * Each activated part of the same class as the constructor's part gets its own State, whose list
 * is loaded from an XML file in the plugin's state location. partClosed drops that state. dispose
 * writes the current state's list back to the file. Every method reads fCurrentState, so the
 * constructor must run partActivated before anything else.
 */
package dbedit.ui.actions;

import dbedit.core.DbEditCore;
import dbedit.core.IDataRoot;
import dbedit.core.IDatabase;
import dbedit.core.IDbElement;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.IActiveDatabaseProvider;
import dbedit.ui.Images;
import dbedit.ui.internal.DbElementSelectionDialog;
import dbedit.ui.internal.SharedMessages;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.actions.PartEventAction;

/**
 * Allows to select the active database; the tables pad in particular allows 
 * only table selections in the active database.
 */
public class SelectConnectionAction
	extends PartEventAction
	implements IMenuCreator, IActiveDatabaseProvider
{
	/**
	 * The state kept for each part; the state is composed of an MRU list
	 * of the selected connections.
	 */
	class State
	{
		/**
		 * Entries stay distinct because setActiveDatabase removes a database before re-adding it
		 * at the front.
		 */
		List fMru;//this is a MRU list of distinct IDatabase elements
		private IWorkbenchPart fPart;

		public State(IWorkbenchPart part)
		{
			fPart = part;
			// Each new State starts from the saved file, so a newly activated part sees the last
			// saved list.
			fMru = loadMru();
		}

		public void dispose()
		{
			fMru.clear();
			// A disposed State has a null list; saveMru checks for this.
			fMru = null;
		}
	}

	//The entries are removed only when their parts are getting closed.
	private Map fStates; // IWorkbenchPart -> State
	/**
	 * The current state
	 */
	State fCurrentState;
	private Menu fMenu;
	/**
	 * Only parts of exactly this class get a State; activating any other part leaves fCurrentState
	 * unchanged.
	 */
	private Class fInitialPartClass;

	/**
	 * File name under the plugin's state location, shared by loadMru and saveMru.
	 */
	private static final String FILE_CONNECTION_MRU = ".selected_connections"; //$NON-NLS-1$
	private static final String ELEMENT_HISTORY = "mru";
	private static final String ELEMENT_ENTRY = "entry";

	public SelectConnectionAction(IWorkbenchPart part)
	{
		super(ActionMessages.getString("SelectConnectionAction.label")); //$NON-NLS-1$

		Assert.isNotNull(part);
		fInitialPartClass = part.getClass();

		setMenuCreator(this);

		fStates = new HashMap();
		// Creates the first State, which the code below reads through fCurrentState.
		partActivated(part);

		setImageDescriptor(Images.getImageDescriptor("icons/full/obj16/database_obj.gif"));
		IDatabase[] dbs = DbEditCore.getDataspace().getRoot().getDatabases();
		int openCount = 0;
		IDatabase firstOpened = null;
		for (int i = 0; i < dbs.length; ++i)
			if (dbs[i].isConnected())
			{
				// firstOpened stays set only if exactly one database is connected: the first
				// connected one sets it and a second one clears it back to null for good.
				firstOpened = openCount > 0 ? null : dbs[i];
				++openCount;
			}
		// With no single connected database, the saved list's head becomes the active one.
		if (firstOpened == null && fCurrentState.fMru.size() > 0)
			firstOpened = (IDatabase)fCurrentState.fMru.get(0);
		setActiveDatabase(firstOpened);
	}

	public void partActivated(IWorkbenchPart part)
	{
		super.partActivated(part);
		if (!(fInitialPartClass.equals(part.getClass())))
			return;

		State c = (State)fStates.get(part);
		if (c == null)
		{
			c = new State(part);
			fStates.put(part, c);
		}
		fCurrentState = c;
		updateTooltip(getActiveDatabase());
	}

	public void partClosed(IWorkbenchPart part)
	{
		super.partClosed(part);
		fStates.remove(part);
	}

	/**
	 * @see dbedit.ui.IActiveDatabaseProvider#getActiveDatabase()
	 */
	public IDatabase getActiveDatabase()
	{
		// Returns null when the list is empty.
		return fCurrentState.fMru.size() > 0 ? (IDatabase)fCurrentState.fMru.get(0) : null;
	}

	protected void setActiveDatabase(IDatabase db)
	{
		List mru = fCurrentState.fMru;
		// Caps the list at 10. With 10 entries and a new database, the last entry is dropped and
		// the new one is added at the front, leaving 10. A database already in the list is just
		// moved to the front.
		if (mru.size() > 9 && !mru.contains(db)) //keep up to 10 elements in the MRU
			mru.remove(mru.size() - 1);
		if (mru.contains(db))
			mru.remove(db);
		if (db != null)
			mru.add(0, db); //the first database is the active
		updateTooltip(db);
	}

	protected void updateTooltip(IDatabase db)
	{
		String text = ActionMessages.getString("SelectConnectionAction.tooltip") + //$NON-NLS-1$
		 (db != null ? db.getName()
		 : ActionMessages.getString("SelectConnectionAction.none")); //$NON-NLS-1$
		setText(text);
		setToolTipText(text);
	}

	/**
	 * @see Action#run()
	 */
	public void run()
	{

		browseDatabases();
	}

	private void browseDatabases()
	{
		DbElementSelectionDialog dlg = new DbElementSelectionDialog(
			fCurrentState.fPart.getSite().getShell(), 
			ActionMessages.getString("SelectConnectionAction.dlg_title"), 
			DbEditCore.getDataspace().getRoot(), false, 
			32,
			ActionMessages.getString("SelectConnectionAction.dlg_msg"));
		dlg.setShowCloseConnections(true);
		dlg.setEmptyMessage(SharedMessages.getString("no_entries_message"));
		
		IDatabase db = getActiveDatabase();
		if (db != null)
			dlg.setInitialSelections(new Object[] {db});
		if (dlg.open() != Window.OK)
			return;
		Object[] result = dlg.getResult();
		// Cancel or any result other than exactly one element leaves the active database
		// unchanged.
		if (result == null || result.length != 1)
			return;
		setActiveDatabase((IDatabase)result[0]);
	}

	public IMenuCreator getMenuCreator()
	{
		return this;
	}

	public void dispose()
	{
		// saveMru must run before the states are disposed, because State.dispose nulls the list it
		// writes.
		disposeMenu();

		/* We store the last selection so we can present it the next time
		 * by default.
		 */
		saveMru();

		Iterator iter = fStates.values().iterator();
		while (iter.hasNext())
			((State)iter.next()).dispose();
		fStates.clear();
	}

	private void disposeMenu()
	{
		if (fMenu != null)
			fMenu.dispose();
		fMenu = null;
	}

	public Menu getMenu(Control parent)
	{
		// Each request builds a fresh menu from the current list and disposes the previous one.
		disposeMenu();
		fMenu = new Menu(parent);
		createMenu(fMenu);
		return fMenu;
	}

	public Menu getMenu(Menu parent)
	{
		disposeMenu();
		fMenu = new Menu(parent);
		createMenu(fMenu);
		return fMenu;
	}

	private void createMenu(Menu parent)
	{
		List mru = fCurrentState.fMru;
		MenuItem item = null;
		for (int i = 0; i < mru.size(); ++i)
		{
			String name = ((IDbElement)mru.get(i)).getName();
			item = new MenuItem(parent, SWT.CHECK);
			if (i == 0)
				item.setSelection(true);
			// Labels are numbered from 1. The item data holds the name, which the listener matches
			// against the list at click time.
			item.setText((1 + i) + " " + name); //$NON-NLS-1$
			item.setData(name);
			item.addSelectionListener(new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e)
					{
						Object data = e.widget.getData();
						for (int j = 0; j < fCurrentState.fMru.size(); ++j)
						{
							IDatabase target = (IDatabase)fCurrentState.fMru.get(j);
							// The match is by name, so the click targets whichever database with
							// that name is in the list when the item is clicked.
							if (target.getName().equals(data))
								setActiveDatabase(target);
						}
					}
				});
		}

		String title = ActionMessages.getString("SelectConnectionAction.menu_select"); //$NON-NLS-1$
		// The separator and the "other" title appear only when there are recent entries.
		if (mru.size() > 0)
		{
			new MenuItem(parent, SWT.SEPARATOR);
			title = ActionMessages.getString("SelectConnectionAction.menu_other"); //$NON-NLS-1$
		}

		item = new MenuItem(parent, SWT.NONE);
		item.setText(title);
		item.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					run();
				}
			});
	}

	protected List loadMru()
	{
		List mru = new ArrayList();
		XMLMemento memento = null;
		FileReader reader = null;

		try
		{
			reader = new FileReader(
				DbEditPlugin.getDefault().getStateLocation().append(FILE_CONNECTION_MRU).toFile());
			// A missing file gives an empty list without logging; other read or parse errors are
			// logged and also give an empty list.
			memento = XMLMemento.createReadRoot(reader);
		}
		catch (FileNotFoundException ex)
		{
			return mru;
		}
		catch (Exception ex)
		{
			DbEditPlugin.logError("Unable to load selected connections mru", ex);
			return mru;
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException ex)
				{
				}
			}
		}

		IMemento[] history = memento.getChildren(ELEMENT_ENTRY);

		//Parse out the known connections
		IDataRoot root = DbEditCore.getDataspace().getRoot();
		for (int i = 0; i < history.length; i++)
		{
			// Names that no longer match a database in the data root are dropped.
			IDatabase db = root.getDatabase(history[i].getTextData());
			if (db == null)
				continue;
			mru.add(db);
		}
		return mru;
	}

	protected void saveMru()
	{
		XMLMemento memento = XMLMemento.createWriteRoot(ELEMENT_HISTORY);

		// Nothing is written if there is no current state or its list was disposed.
		if (fCurrentState == null || fCurrentState.fMru == null)
			return;

		//Create nodes for each connection
		IDatabase db;
		for (Iterator i = fCurrentState.fMru.iterator(); i.hasNext(); )
		{
			IMemento cm = memento.createChild(ELEMENT_ENTRY);
			db = (IDatabase)i.next();
			// Only the name is stored; loadMru resolves it back through the data root.
			cm.putTextData(db.getName());
		}

		//Serialize as XML to a file
		try
		{
			// Overwrites the file with the current part's list only.
			memento.save(new FileWriter(
				DbEditPlugin.getDefault().getStateLocation().append(FILE_CONNECTION_MRU).toFile()));
		}
		catch (IOException ex)
		{
			DbEditPlugin.logError("Unable to save selected connections mru", ex);
		}
	}
}
