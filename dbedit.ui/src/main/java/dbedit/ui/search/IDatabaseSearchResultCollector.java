package dbedit.ui.search;

import dbedit.core.IContentFilter;
import dbedit.core.IDbElement;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * IDatabaseSearchResultCollector receives the matches of a database search.
 * <p>
 * Clients should implement this interface in order to receive database search matches.
 * 
 */
public interface IDatabaseSearchResultCollector
{
  /**
   * Id of the marker used for database search hits.
   */
  public static final String MARKER_ID= "dbedit.ui.databasesearchhit"; //$NON-NLS-1$

  /**
   * Integer attribute naming the row of a hit
   */
  public static final String MARKER_ATTRIBUTE_ROW= "row"; //$NON-NLS-1$
  
  /**
   * Attribute naming the element of a hit
   */
  public static final String MARKER_ATTRIBUTE_ELEMENT= "element"; //$NON-NLS-1$
  
  /**
   * Attribute naming the <code>IContentFilter</code> of a hit
   */
  public static final String MARKER_ATTRIBUTE_FILTER= "filter"; //$NON-NLS-1$

  /**
   * Signals that the collector is about to start receiving results    
   * 
   * @throws CoreException if for some reason the collector cannot be activated.
   */
  public void aboutToStart() throws CoreException;

  /**
   * This notification indicates that a hit has been found. 
   *  
   * @param element the <code>IDbElement</code> resource that contains the hit.
   * @param filter the <code>IContentFilter</code> that gives the hit.
   *  
   * @throws CoreException if for some reason the hit cannot be accepted. Can be used for a cooperative cancel
   */
  public void accept(IDbElement element, IContentFilter filter) throws CoreException;

  /**
   * Signals that the collector has finished receiving results
   * 
   * @throws CoreException if for some reason the collector cannot be finished
   */
  public void done() throws CoreException;

  /**
   * Returns the progress monitor for this collector.
   * @return IProgressMonitor
   */
  public IProgressMonitor getProgressMonitor();
}
