/*
 * Workbench window action that opens the search dialog on the database search page. init stores
 * the window, and run opens the dialog only while that window has an active page; otherwise it
 * beeps.
 */
package dbedit.ui.search;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * OpenDatabaseSearchPageAction opens the database search page
 * 
 */
public class OpenDatabaseSearchPageAction implements IWorkbenchWindowActionDelegate
{

  /**
   * Must match the id under which the database search page is contributed, or the dialog can't
   * select it.
   */
  private final static String DATABASE_SEARCH_PAGE_ID= "dbedit.ui.search.DatabaseSearchPage";
  private IWorkbenchWindow fWindow;

  /* (non-Javadoc)
   * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
   */
  public void init(IWorkbenchWindow window)
  {
    fWindow= window;
  }

  /* (non-Javadoc)
   * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
   */
  public void run(IAction action)
  {
    if (fWindow != null && fWindow.getActivePage() != null)
    {
      NewSearchUI.openSearchDialog(fWindow, DATABASE_SEARCH_PAGE_ID); // open the database search dialog
    } 
    else
    {
      // With no window, or no active page to host the dialog, the action only gives audible
      // feedback.
      Display.getDefault().beep();
    }
  }

  /* (non-Javadoc)
   * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
   */
  public void selectionChanged(IAction action, ISelection selection)
  {}

  /* (non-Javadoc)
   * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
   */
  public void dispose()
  {
    // Clearing the window makes any later run beep instead of using a disposed window.
    fWindow= null;
  }

}
