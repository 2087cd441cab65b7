/*
 * Holds the settings of one search (pattern, case and exact-match flags, search type and scope) so
 * a search can be repeated. The fields are set only in the package-private constructor and never
 * change afterwards. The is...Search methods compare the type against the SEARCH_ constants.
 */
package dbedit.ui.search;

/**
 * SearchOptions model search options for repetitive searches
 * 
 */
public class SearchOptions
{
  private String pattern;
  private boolean caseSensitive;
  private boolean exactMatch;
  private int searchType;
  private int searchScope;
  /**
   * The search type codes; each of the is...Search methods tests for one of them.
   */
  public static final int SEARCH_CHAR = 1;
  public static final int SEARCH_INT = 2;
  public static final int SEARCH_BIN = 3;
  public static final int SEARCH_REAL = 4;
  public static final int SEARCH_DATETIME = 5;
  public static final int SEARCH_COLUMN = 6;

  SearchOptions(String pattern, boolean caseSensitive, boolean exactMatch, int searchType, int searchScope)
  {
    this.pattern = pattern;
    this.caseSensitive = caseSensitive;
    this.exactMatch = exactMatch;
    this.searchType = searchType;
    this.searchScope = searchScope;
  }

  /**
   * @return the caseSensitive
   */
  public boolean isCaseSensitive()
  {
    return this.caseSensitive;
  }

  /**
   * @return the exactMatch
   */
  public boolean isExactMatch()
  {
    return this.exactMatch;
  }

  public boolean isIntSearch()
  {
    if (this.searchType == SearchOptions.SEARCH_INT)
      return true;
    return false;
  }

  public boolean isCharSearch()
  {
    if (this.searchType == SearchOptions.SEARCH_CHAR)
      return true;
    return false;
  }

  public boolean isBinSearch()
  {
    if (this.searchType == SearchOptions.SEARCH_BIN)
      return true;
    return false;
  }
  
  public boolean isRealSearch()
  {
    if (this.searchType == SearchOptions.SEARCH_REAL)
      return true;
    return false;
  }
  
  public boolean isColumnSearch()
  {
    if (this.searchType == SearchOptions.SEARCH_COLUMN)
      return true;
    return false;
  }


  /**
   * @return the pattern
   */
  public String getPattern()
  {
    return this.pattern;
  }

  /**
   * @return the searchScope
   */
  public int getSearchScope()
  {
    return this.searchScope;
  }
  
  /**
   * @return the searchType
   */
  public int getSearchType()
  {
    return this.searchType;
  }


  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public boolean equals(Object obj)
  {
    // Equality looks only at the pattern: two options with the same pattern but different flags,
    // type or scope are equal. A null pattern equals only the same instance.
    if (this == obj)
    {
      return true;
    }
    else if (obj instanceof SearchOptions && pattern != null && pattern.equals(((SearchOptions) obj).pattern))
    {
      return true;
    }
    return false;
  }
}
