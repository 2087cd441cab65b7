/*
 * Shows database search matches in the search view, either as a flat table sorted by element name
 * or by database, or as a tree. Both viewer setups install a SearchLabelProvider and a
 * DatabaseSearchContentProvider that refer back to this page, and register the page with the
 * dataspace so that closed databases and deleted elements drop their matches. Opening a match
 * builds an editor input from its element and filter, opens or reuses an editor, then passes the
 * row to it through a short-lived search marker. The chosen sort type is saved in the page
 * settings, and the constructor reads it back.
 */
package dbedit.ui.search;

import dbedit.core.DbEditCore;
import dbedit.core.IContentFilter;
import dbedit.core.IDatabase;
import dbedit.core.IDbElement;
import dbedit.core.IStateChangeListener;
import dbedit.core.ITable;
import dbedit.core.StateChangeEvent;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.editor.DbElementEditorInput;
import dbedit.ui.editor.IDbElementEditorInput;
import dbedit.ui.editor.table.OpenEditorAction;
import dbedit.ui.editor.table.TableEditor;
import dbedit.ui.internal.SharedMessages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.search.ui.IContextMenuConstants;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.AbstractTextSearchViewPage;
import org.eclipse.search.ui.text.Match;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * DatabaseSearchResultPage display the result of a database 
 * search and handles marker-based hit reporting
 * 
 */
public class DatabaseSearchResultPage extends AbstractTextSearchViewPage implements IAdaptable, IStateChangeListener
{
  /**
   * SearchLabelProvider reads these view codes through getViewType to decide whether flat labels
   * carry container and database names.
   */
  public static final int TYPE_PLAIN = 1;
  public static final int TYPE_TREE = 2;

  private DatabaseSearchContentProvider fContentProvider;

  private int fCurrentSortType;
  private SortAction fSortByElementAction= new SortAction(this, SearchMessages.getString("ResultPage.sort.element"), SearchLabelProvider.NAME); //$NON-NLS-1$
  private SortAction fSortByDatabaseAction= new SortAction(this, SearchMessages.getString("ResultPage.sort.database"), SearchLabelProvider.DATABASE); //$NON-NLS-1$
  /**
   * Holds the code of whichever configure method ran last.
   */
  private int fViewType;

  /**
   * The last editor a match was shown in; showWithReuse closes it before opening a different
   * input, unless it has unsaved changes.
   */
  private IEditorPart fEditor;
  private boolean fStateListenerAdded;

  private static class SortAction extends Action
  {
    private int fSortType;
    private final DatabaseSearchResultPage fPage;

    /**
     * Creates a new SortAction.
     * 
     * @param page parent page
     * @param label label 
     * @param sortType either <code>SearchLabelProvider.DATABASE</code> or 
     *  <code>SearchLabelProvider.NAME</code>
     */
    public SortAction(DatabaseSearchResultPage page, String label, int sortType)
    {
      super(label);
      fPage = page;
      fSortType = sortType;
    }

    public void run()
    {
      fPage.setSorter(fSortType);
    }

    public int getSortOrder()
    {
      return fSortType;
    }
  }

  /**
   * ResultPage constructor.
   */
  public DatabaseSearchResultPage()
  {
    try
    {
      // IDialogSettings.getInt throws NumberFormatException when no number is stored, as on first
      // use, so the page then falls back to sorting by name.
      fCurrentSortType = getSettings().getInt("search.sorting");//$NON-NLS-1$
    } catch (NumberFormatException e)
    {
      fCurrentSortType = SearchLabelProvider.NAME;
    }
  }

  int getViewType()
  {
    return fViewType;
  }

  /* (non-Javadoc)
   * @see org.eclipse.search.ui.text.AbstractTextSearchViewPage#elementsChanged(java.lang.Object[])
   */
  protected void elementsChanged(Object[] objects)
  {
    fContentProvider.elementsChanged(objects);
  }

  /* (non-Javadoc)
   * @see org.eclipse.search.ui.text.AbstractTextSearchViewPage#clear()
   */
  protected void clear()
  {
    if (fContentProvider != null)
      fContentProvider.clear();
  }

  /* (non-Javadoc)
   * @see org.eclipse.search.ui.text.AbstractTextSearchViewPage#configureTreeViewer(org.eclipse.jface.viewers.TreeViewer)
   */
  protected void configureTreeViewer(TreeViewer viewer)
  {
    viewer.setLabelProvider(new SearchLabelProvider(this));
    fContentProvider = new DatabaseSearchContentProvider(this);
    viewer.setContentProvider(fContentProvider);
    fViewType = TYPE_TREE;
    addStateChangeListener();
  }

  /* (non-Javadoc)
   * @see org.eclipse.search.ui.text.AbstractTextSearchViewPage#configureTableViewer(org.eclipse.jface.viewers.TableViewer)
   */
  protected void configureTableViewer(TableViewer viewer)
  {
    // The flat table gets a default sorter, which the saved sort type then replaces.
    viewer.setSorter(new ViewerSorter());
    SearchLabelProvider labelProvider= new SearchLabelProvider(this);
    labelProvider.setSortType(fCurrentSortType);
    viewer.setLabelProvider(labelProvider);
    if (fCurrentSortType == SearchLabelProvider.NAME)
      viewer.setSorter(new ElementNameSorter());
    else
      viewer.setSorter(new DatabaseSorter());
    fContentProvider = new DatabaseSearchContentProvider(this);
    viewer.setContentProvider(fContentProvider);
    fViewType = TYPE_PLAIN;
    addStateChangeListener();
  }

  private void addStateChangeListener()
  {
    // Both configure methods can run on one page when the layout is switched; this flag keeps the
    // page from being registered twice, which would deliver each event twice.
    if (fStateListenerAdded)
    {
      return;
    }
    DbEditCore.getDataspace().addStateChangeListener(this);
    fStateListenerAdded = true;
  }

  /* (non-Javadoc)
   * @see org.eclipse.ui.part.IPage#dispose()
   */
  public void dispose()
  {
    super.dispose();
    DbEditCore.getDataspace().removeStateChangeListener(this);
  }

  /* (non-Javadoc)
   * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
   */
  public Object getAdapter(Class adapter)
  {
    return null;
  }

  /**
   * Redeclaring getViewer here lets the other classes in this package call it, since protected
   * access covers the package of the declaring class.
   */
  protected StructuredViewer getViewer()
  {
    return super.getViewer();
  }

  /* (non-Javadoc)
   * @see org.eclipse.search.ui.ISearchResultPage#fillContextMenu(org.eclipse.jface.action.IMenuManager)
   */
  protected void fillContextMenu(IMenuManager mgr)
  {
    super.fillContextMenu(mgr);
    // Sorting applies only to the flat table, so the tree layout gets no sort submenu.
    if (getLayout() != FLAG_LAYOUT_FLAT)
      return;
    MenuManager sortMenu= new MenuManager(SearchMessages.getString("ResultPage.sortBy")); //$NON-NLS-1$
    sortMenu.add(fSortByElementAction);
    sortMenu.add(fSortByDatabaseAction);
    // The check marks are recomputed on each menu fill, so only the action whose sort order equals
    // fCurrentSortType is ticked.
    fSortByElementAction.setChecked(fCurrentSortType == fSortByElementAction.getSortOrder());
    fSortByDatabaseAction.setChecked(fCurrentSortType == fSortByDatabaseAction.getSortOrder());
    mgr.appendToGroup(IContextMenuConstants.GROUP_VIEWER_SETUP, sortMenu);
  }

  protected void setSorter(int type)
  {
    fCurrentSortType = type;
    StructuredViewer viewer= getViewer();
    // The label provider is updated as well, because its text layout depends on the sort type; the
    // cast holds because both configure methods install a SearchLabelProvider.
    SearchLabelProvider labelProvider= (SearchLabelProvider) viewer.getLabelProvider();
    labelProvider.setSortType(type);
    if (type == SearchLabelProvider.NAME)
      viewer.setSorter(new ElementNameSorter());
    else
      viewer.setSorter(new DatabaseSorter());
    // Saved under the key the constructor reads, so a new page starts with the same order.
    getSettings().put("search.sorting", fCurrentSortType);//$NON-NLS-1$
  }

  /* (non-Javadoc)
   * @see org.eclipse.search.ui.text.AbstractTextSearchViewPage#showMatch(org.eclipse.search.ui.text.Match, int, int, boolean)
   */
  protected void showMatch(Match match, int offset, int length, boolean activate) throws PartInitException
  {
    // Only DbElementMatch carries the element, filter and row needed to open an editor; any other
    // match is ignored.
    if (!(match instanceof DbElementMatch))
      return;
    if (NewSearchUI.reuseEditor())
      showWithReuse((DbElementMatch) match);
    else
      showWithoutReuse((DbElementMatch) match);
  }

  private void showWithReuse(DbElementMatch match)
  {
    IWorkbenchPage page= DbEditPlugin.getActivePage();
    IDbElement element = match.getDbElement();
    IContentFilter filter = match.getFilter();
    IDbElementEditorInput input= new DbElementEditorInput(element, filter);
    
    String editorId= null;
    // Prefers the table editor; if it isn't registered, falls back to the system external editor,
    // and if neither is found editorId stays null.
    IEditorDescriptor desc= PlatformUI.getWorkbench().getEditorRegistry().findEditor(TableEditor.EDITOR_ID);
    if (desc == null)
    {
      desc= PlatformUI.getWorkbench().getEditorRegistry().findEditor(IEditorRegistry.SYSTEM_EXTERNAL_EDITOR_ID);
      if (desc != null)
        editorId= desc.getId();
    }
    else
    {
      editorId= desc.getId();
    }
    // An editor already showing an equal input is brought to the top rather than opened again.
    IEditorPart editor= page.findEditor(input);
    if (editor == null)
    {
      // Only the editor of the previous match is closed, and only when it is clean, so unsaved
      // edits are never thrown away here.
      if (fEditor != null && !fEditor.isDirty())
        page.closeEditor(fEditor, false);
      try
      {
        editor= page.openEditor(input, editorId, false);
      } catch (PartInitException e)
      {
        // A failure with status code 9 returns quietly; any other failure is reported, editor
        // stays null, and gotoMarker then does nothing.
        if (e.getStatus().getCode() == 9)
          return;
        DbEditPlugin.handleError(page.getActivePart().getSite().getShell(), 
          SharedMessages.getString("Editor_could_not_be_opened"), e); //$NON-NLS-1$
      }
    }
    else
    {
      OpenEditorAction.bringToTop(page, editor, input, false);
    }
    gotoMarker(editor, match);
  }

  private void showWithoutReuse(DbElementMatch match)
  {
    IDbElement element = match.getDbElement();
    IContentFilter filter = match.getFilter();
    IDbElementEditorInput input= new DbElementEditorInput(element, filter);
    // OpenEditorAction decides which editor to use; this method only positions it on the row.
    IEditorPart editor= OpenEditorAction.openEditor(input, false);
    gotoMarker(editor, match);
  }
  
  private void gotoMarker(IEditorPart editor, DbElementMatch match)
  {
    if (editor == null)
      return;
    try
    {
      // The marker sits on the workspace root and carries only the row; IDE.gotoMarker hands it to
      // the editor, which can read MARKER_ATTRIBUTE_ROW.
      IMarker marker= ResourcesPlugin.getWorkspace().getRoot().createMarker(NewSearchUI.SEARCH_MARKER);
      HashMap attributes= new HashMap(4);
      attributes.put(IDatabaseSearchResultCollector.MARKER_ATTRIBUTE_ROW, (new Integer(match.getRow())));
      marker.setAttributes(attributes);
      IDE.gotoMarker(editor, marker);
      // The editor is remembered for reuse only after positioning has succeeded.
      fEditor= editor;
      // The marker is deleted straight after use, so search markers don't pile up in the
      // workspace.
      marker.delete();
    } catch (CoreException e)
    {
      DbEditPlugin.logError("Cannot goto the specified search marker", e); //$NON-NLS-1$
    }
  }
  

  /* (non-Javadoc)
   * @see dbedit.core.IStateChangeListener#stateChanged(dbedit.core.StateChangeEvent)
   */
  public void stateChanged(StateChangeEvent evt)
  {
    switch (evt.getType())
    {
      // TYPE_DATABASE_CLOSED and TYPE_ELEMENT_DELETED both drop the matches of the event's element. Other types are ignored.
      case StateChangeEvent.TYPE_DATABASE_CLOSED:
        deleteElements(evt.getElement());
        break;
      case StateChangeEvent.TYPE_ELEMENT_DELETED:
        deleteElements(evt.getElement());
        break;
    }
  }

  private void deleteElements(IDbElement element)
  {
    // The event element's database and table adapters are looked up once and compared with every
    // result element below.
    IDatabase database= element.getAdapter(IDatabase.class);
    ITable table= element.getAdapter(ITable.class);
    List toDelete= new ArrayList();
    AbstractTextSearchResult result= getInput();
    // Before any search has been shown the page has no input, so there is nothing to remove.
    if (result == null)
      return;
    Object[] elements= result.getElements();
    for (int i = 0; i < elements.length; i++)
    {
      if (elements[i] instanceof IAdaptable)
      {
        IAdaptable adaptable=  (IAdaptable) elements[i];
        IDatabase db= adaptable.getAdapter(IDatabase.class);
        // A result element is dropped when it equals the event element's ITable adapter or adapts
        // to the same IDatabase; for example, closing database D removes the matches of every
        // table in D.
        if (adaptable.equals(table) ||
            (db != null && db.equals(database)))
        {
          Match[] matchs= result.getMatches(adaptable);
          toDelete.addAll(Arrays.asList(matchs));
        }
      }
    }
    // All collected matches are removed from the content provider's result in one call, then the
    // viewer is refreshed once.
    fContentProvider.fResult.removeMatches((Match[]) toDelete.toArray(new Match[toDelete.size()]));
    getViewer().refresh();
  }// deleteElements
}
