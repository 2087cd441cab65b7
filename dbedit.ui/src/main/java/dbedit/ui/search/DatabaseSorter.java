package dbedit.ui.search;

import org.eclipse.jface.viewers.Viewer;

/**
 * DatabaseSorter sorts the elements first by database
 * and then by element name
 * 
 */
public class DatabaseSorter extends ElementNameSorter
{
  /**
   * @see org.eclipse.jface.viewers.ViewerSorter#compare(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
   */
  public int compare(Viewer viewer, Object e1, Object e2)
  {
    // Elements are ordered by database name first. Element name only breaks ties.
    int cmp = compareDatabases(getCollator(), viewer, e1, e2);
    return cmp != 0 ? cmp : compareNames(getCollator(), viewer, e1, e2);
  }
}
