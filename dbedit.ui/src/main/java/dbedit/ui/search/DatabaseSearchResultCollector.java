/*
 * Stores each search hit as a DbElementMatch in the result passed to the constructor. Hits are
 * numbered per element: the counter restarts whenever the element differs by identity from the
 * previous hit, so hits A, A, B, A get rows 0, 1, 0, 0.
 */
package dbedit.ui.search;

import dbedit.core.IContentFilter;
import dbedit.core.IDbElement;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * DatabaseSearchResultCollector
 * 
 */
public class DatabaseSearchResultCollector implements IDatabaseSearchResultCollector
{
  private DatabaseSearchResult      fResult;
  /**
   * Set by setProgressMonitor within this package; it stays null until that is called.
   */
  private IProgressMonitor          fMonitor;

  private int                       fRowCount;
  private IDbElement                fPrevElement;

  public DatabaseSearchResultCollector(DatabaseSearchResult result)
  {
    fResult = result;
  }

  public void accept(IDbElement element, IContentFilter contentFilter)
  {
    if (fPrevElement != element)
    {
      fRowCount = 0;
    }
    fResult.addMatch(new DbElementMatch(element, contentFilter, fRowCount++));
    fPrevElement = element;
  }

  public void aboutToStart()
  {}

  public void done()
  {}

  public IProgressMonitor getProgressMonitor()
  {
    return fMonitor;
  }

  void setProgressMonitor(IProgressMonitor monitor)
  {
    fMonitor = monitor;
  }
}
