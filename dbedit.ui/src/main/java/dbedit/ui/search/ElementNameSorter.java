package dbedit.ui.search;

import dbedit.core.IDatabase;
import dbedit.core.IDbElement;

import java.text.Collator;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * ElementNameSorter sorts IDbElements by their name.
 * 
 */
public class ElementNameSorter extends ViewerSorter
{

  static Class databaseClassRef;
/**
 * Compares two database nodes.
 *
 * @param collator the collator to use to sort the strings
 * @param viewer the viewer
 * @param e1 the first object to compare
 * @param e2 the second object to compare
 */
  protected int compareDatabases(java.text.Collator collator, org.eclipse.jface.viewers.Viewer viewer, java.lang.Object e1, java.lang.Object e2)
  {
    // A non-element on either side, or an element without a database adapter, compares as equal.
    // The ordering is then left to the other comparison.
    IDbElement element1= e1 instanceof IDbElement ? (IDbElement) e1 : null;
    IDbElement element2= e2 instanceof IDbElement ? (IDbElement) e2 : null;
    if (element1 == null || element2 == null)
      return 0;

    // IDatabase is resolved once and cached in the static field. A failed lookup surfaces as
    // NoClassDefFoundError.
    Class class0 = databaseClassRef;
    if (class0 == null) {
        try {
            class0 = Class.forName("dbedit.core.IDatabase");
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
        databaseClassRef = class0;
    }
    IDatabase database1= (IDatabase) element1.getAdapter(class0);
    Class class1 = databaseClassRef;
    if (class1 == null) {
        try {
            class1 = Class.forName("dbedit.core.IDatabase");
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
        databaseClassRef = class1;
    }
    IDatabase database2= (IDatabase) element2.getAdapter(class1);
    if (database1 == null || database2 == null)
      return 0;
    
    String name1= database1.getName();
    String name2= database2.getName();
    return collator.compare(name1, name2);
  }

/**
 * Compares two element names.
 *
 * @param collator the collator to use to sort the strings
 * @param viewer the viewer
 * @param e1 the first object to compare
 * @param e2 the second object to compare
 */
  protected int compareNames(java.text.Collator collator, org.eclipse.jface.viewers.Viewer viewer, java.lang.Object e1, java.lang.Object e2)
  {
    String name1= e1 instanceof IDbElement ? ((IDbElement) e1).getName() : null;
    String name2= e2 instanceof IDbElement ? ((IDbElement) e2).getName() : null;
    // A missing name compares as an empty string instead of failing in the collator.
    if (name1 == null)
      name1 = "";
    if (name2 == null)
      name2 = "";
    return collator.compare(name1, name2);
  }


  /**
   * @see org.eclipse.jface.viewers.ViewerSorter#compare(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
   */
  public int compare(Viewer viewer, Object e1, Object e2)
  {
    // Names decide first, and the database name breaks ties between equally named elements.
    int cmp = compareNames(getCollator(), viewer, e1, e2);
    return cmp != 0 ? cmp : compareDatabases(getCollator(), viewer, e1, e2);
  }

  public boolean isSorterProperty(Object element, String property)
  {
    // Any property change triggers a re-sort.
    return true;
  }

  public void sort(Viewer viewer, Object[] elements)
  {
    super.sort(viewer, elements);
  }
}
