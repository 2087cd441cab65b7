package dbedit.ui.search;

import dbedit.core.IContentFilter;
import dbedit.core.IDbElement;

import org.eclipse.search.ui.text.Match;

/**
 * DbElementMatch represents an association between an element
 * and a matching row
 * 
 */
public class DbElementMatch extends Match
{
  private IContentFilter fFilter;

  /**
   * @param element the element
   * @param filter the filter that gives the match
   * @param row the row of the match
   */
  public DbElementMatch(IDbElement element, IContentFilter filter, int row)
  {
    // The row is stored as the match offset with length 0, so the row is always the offset.
    super(element, row, 0);
    fFilter = filter;
  }

  public IContentFilter getFilter()
  {
    return fFilter;
  }

  public IDbElement getDbElement()
  {
    return (IDbElement) getElement();
  }
  
  public int getRow()
  {
    // This reads back the row passed to the constructor.
    return getOffset();
  }
}
