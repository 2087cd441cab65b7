/*
 * Holds a description and a list of elements that limit a search; the list given to the
 * constructor is kept as is, so add changes the caller's list. encloses accepts an element that is
 * in the list or has a container that is.
 */
package dbedit.ui.search;

import dbedit.core.IDbElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * DatabaseSearchScope defines the scope for a
 * search operation
 * 
 */
public class DatabaseSearchScope
{
  public static final int SELECTED_ELEMENTS = 1;
  public static final int ALL_OPENED_CONNECTIONS = 2;

  private String fDescription;
  private List fElements;

  public DatabaseSearchScope(String description)
  {
    this(description, new ArrayList());
  }

  public DatabaseSearchScope(String description, List elements)
  {
    fDescription = description;
    fElements = elements;
  }

  public String getDescription()
  {
    return fDescription;
  }

  /**
   * @return the elements
   */
  public IDbElement[] getElements()
  {
    // Returns a new array, so callers can't change the scope through it.
    return (IDbElement[]) fElements.toArray(new IDbElement[fElements.size()]);
  }

  public boolean encloses(IDbElement element)
  {
    if (element instanceof IDbElement)
    {
      Iterator it = fElements.iterator();
      while (it.hasNext())
      {
        Object o = it.next();
        if (o instanceof IDbElement)
        {
          IDbElement elem = (IDbElement) o;
          if (elem.equals(element))
          {
            return true;
          }
        }

      }
      // Walks up the containers: a table T in schema S of database D is enclosed when the scope
      // holds T, S or D; a null container fails the instanceof test and ends the walk with false.
      return encloses(element.getContainer());
    }
    return false;
  }

  public void add(IDbElement element)
  {
    fElements.add(element);
  }
}
