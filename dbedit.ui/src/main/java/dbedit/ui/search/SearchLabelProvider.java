/*
 * Builds the labels for table matches in the search results, from the sort type set by the page
 * and the page's view type, and ends each label with the displayed match count. Elements that
 * aren't tables get the inherited label.
 */
package dbedit.ui.search;

import dbedit.core.IContainer;
import dbedit.core.IDatabase;
import dbedit.core.IDbElement;
import dbedit.core.ITable;
import dbedit.ui.DbElementLabelProvider;

/**
 * SearchLabelProvider provides labels for database table 
 * search results
 * 
 */
public class SearchLabelProvider extends DbElementLabelProvider
{
  /** shows the database name before the element name */
  public static final int DATABASE = 1;

  /** sorts the elements and shows the element name */
  public static final int NAME = 2;

  /**
   * Switched by DatabaseSearchResultPage.setSorter and configureTableViewer, so labels follow the
   * current sort order.
   */
  private int fSortType = NAME;

  private DatabaseSearchResultPage fPage;
  /**
   * Holds the IDatabase class once it has been resolved by name; later calls reuse it.
   */
  static Class databaseClassRef;

  public SearchLabelProvider(DatabaseSearchResultPage page)
  {
    super();
    fPage = page;
  }

  public void setSortType(int sortType)
  {
    fSortType = sortType;
  }

  /* (non-Javadoc)
   * @see dbedit.ui.DbElementLabelProvider#getText(java.lang.Object)
   */
  public String getText(Object element)
  {
    if (!(element instanceof ITable))
    {
      return super.getText(element);
    }
    IDbElement dbElement = (IDbElement) element;
    Class class0 = databaseClassRef;
    if (class0 == null) {
        try {
            class0 = Class.forName("dbedit.core.IDatabase");
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
        databaseClassRef = class0;
    }
    IDatabase database= (IDatabase) dbElement.getAdapter(class0);
    StringBuffer sb = new StringBuffer();
    switch (fSortType)
    {
      case DATABASE:
        {
          // For database "sales", container "public" and table "orders" this builds "sales -
          // public.orders", with the database prefix left out when the table has no database
          // adapter.
          if (database != null)
          {
            sb.append(database.getName());
            sb.append(" - ");
          }
          if (! (dbElement instanceof IContainer))
          {
            sb.append(dbElement.getContainer().getName());
            sb.append('.');
          }
          sb.append(dbElement.getName());
        }
        break;
      case NAME:
        {
          // Tree rows already show their parents, so container and database names are added only
          // in the flat table.
          if (fPage.getViewType() == DatabaseSearchResultPage.TYPE_PLAIN)
          {
            if (! (dbElement instanceof IContainer))
            {
              sb.append(dbElement.getContainer().getName());
              sb.append('.');
            }
          }
          sb.append(dbElement.getName());
          if (database != null && fPage.getViewType() == DatabaseSearchResultPage.TYPE_PLAIN)
          {
            sb.append(" - ");
            sb.append(database.getName());
          }
        }
        break;
      // Any sort type other than DATABASE or NAME returns the inherited label, without a match
      // count.
      default:
        {
          return super.getText(dbElement);
        }
    }
    sb.append(' ');

    // Uses the page's displayed count, so the label agrees with what the viewer shows; a count of
    // exactly 1 picks the singular message.
    int matchCount= fPage.getDisplayedMatchCount(dbElement);
    sb.append(SearchMessages.getFormattedString(matchCount == 1 ? "SearchResult.singularLabel" : "SearchResult.pluralLabel",
      new Object[]{new Integer(matchCount)}));
    return sb.toString();
  }

}
