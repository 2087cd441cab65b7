/*
 * Searches database tables for a pattern, either in their column names or in their row contents.
 * search resolves the scope's elements into a list of tables with computeTables, then hands that
 * list to doSearch. For each table, doSearch either matches column names or builds an OR of
 * per-column match expressions, counts the matching rows with a count(*) query, and passes the
 * table and filter to the collector once per counted row. Progress is split 5 to resolving tables
 * and 95 to scanning, one unit per table. Unless debugging is on, the core logger's writer is
 * detached for the whole search and restored in the outer finally block.
 */
package dbedit.ui.search;

import dbedit.core.ContentAdapter;
import dbedit.core.ContentFilter;
import dbedit.core.DataException;
import dbedit.core.DbEditCore;
import dbedit.core.IColumn;
import dbedit.core.IDbElement;
import dbedit.core.IExpression;
import dbedit.core.IOperator;
import dbedit.core.IQueryBuilder;
import dbedit.core.ITable;
import dbedit.core.IType;
import dbedit.internal.core.AmountOfWorkCalculator;
import dbedit.internal.core.CoreUtilities;
import dbedit.internal.core.Logger;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.internal.SharedMessages;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.internal.utils.Policy;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.Assert;

/**
 * Searches table contents and column names.
 */
public class DatabaseSearchEngine
{
	/**
	 * Evaluated once at class load; true only when the plugin is debugging and the option string
	 * is "true", since Boolean.valueOf gives false for null or any other text.
	 */
	private static final boolean DEBUG = 
		DbEditPlugin.getDefault().isDebugging() && 
		Boolean.valueOf(Platform.getDebugOption("dbedit.ui/search")); //$NON-NLS-1$
  /**
   * Searches the tables in the given scope for the pattern.
   */
  public IStatus search(
    Object pattern, SearchOptions options, DatabaseSearchScope scope,
  	IDatabaseSearchResultCollector collector)
  {
    Assert.isNotNull(pattern);
    Assert.isNotNull(scope);
    Assert.isNotNull(collector);
    Assert.isNotNull(options);

    Logger logger = DbEditCore.getDefault().getLogger();
    PrintWriter tmp = null;
    
    // Silences logger output for the search; the saved writer is put back in the outer finally
    // block, so it is restored on cancel or exception too.
    if (!DEBUG)
    {
	    tmp = logger.getWriter();
	    logger.setWriter(null);
    }
    
    IProgressMonitor monitor = collector.getProgressMonitor();
    Policy.opWork = 100;
    // Collects every error from every step; it is returned even after a cancel, so callers see
    // partial failures alongside partial results.
    MultiStatus status = new MultiStatus("org.eclipse.search", IStatus.OK, //$NON-NLS-1$
		  SharedMessages.getString("errors_occurred"), null); //$NON-NLS-1$
    IProgressMonitor subMonitor;

    monitor.beginTask("", 100); //$NON-NLS-1$
    
    // Search for tables in scope
    subMonitor= new SubProgressMonitor(monitor, 5);
    subMonitor.beginTask("", 100); //$NON-NLS-1$
    subMonitor.setTaskName(SearchMessages.getString("DatabaseSearchEngine.progress_calculating")); //$NON-NLS-1$
    List searchList = null;
    
    try 
    {
    	try
    	{
    		// If resolving fails, the search carries on with an empty list, so the caller gets the
    		// error status and no results instead of an exception.
    		searchList = computeTables(scope.getElements(), subMonitor, logger);
    	}
    	catch (DataException e)
    	{
    		DbEditPlugin.logError("Couldn't compute search list", e);
    		status.add(new Status(IStatus.ERROR, "dbedit.ui", 0, e.toString(), e)); //$NON-NLS-1$
    		searchList = new ArrayList();
    	}
    	finally
    	{
    		subMonitor.done();
    	}
    
	    if (logger != null)
	    {
		    logger.debug("Scanning " + searchList.size() + //$NON-NLS-1$
		    	" tables for pattern:" + pattern); //$NON-NLS-1$
	    }
			
	    // An early return still runs the finally block, which restores the writer and calls
	    // collector.done.
	    if (monitor.isCanceled())
	      return status;
	
			// Search in tables found
	    subMonitor= new SubProgressMonitor(monitor, 95);
	    // One unit per table, matching the single mon.worked(1) call in doSearch's finally block.
	    subMonitor.beginTask("", searchList.size()); //$NON-NLS-1$
	    subMonitor.setTaskName(SearchMessages.getString("Scanning_data")); //$NON-NLS-1$
	    
	    try 
	    {
	      collector.aboutToStart();
	      long time = System.currentTimeMillis();
	
	      // The OperationCanceledException thrown by doSearch on cancel is not caught here; it
	      // leaves search after the finally block has run.
	      doSearch(searchList, pattern, options, collector, subMonitor, status);
	
	      if (logger != null)
		      logger.debug("Search done: " + //$NON-NLS-1$
		      	(System.currentTimeMillis() - time) / 1000.0 + "sec"); //$NON-NLS-1$
	    } 
	    catch (CoreException e)
	    {
	    	status.add(e.getStatus());
			}
    }
    finally
    {
    	if (!DEBUG)
    		logger.setWriter(tmp);
    	
      subMonitor.done();
      monitor.done();

      try 
      {
	      collector.done();
      } 
      catch (CoreException ex)
      {
      	status.add(ex.getStatus());
      }
    }
      
    return status;
  }

  private void doSearch(List tables, Object pattern, SearchOptions options,
  	IDatabaseSearchResultCollector collector, IProgressMonitor mon,
    MultiStatus status)
  {
    // Deadline for the next progress label update: first after one second, then every half second,
    // so long table lists don't refresh the label for every table.
    long time = System.currentTimeMillis() + 1000;
		int n = tables.size();

    for (int i=0; i < n; i++)
    {
      ITable table = (ITable)tables.get(i);
			IQueryBuilder builder = DbEditCore.getQueryBuilder(table.getDatabase());
      try
      {
        if (options.isColumnSearch())
        {
        	try
        	{
          	searchColumns(collector, table, options);
          }
          catch (CoreException e)
          {
          	status.add(e.getStatus());
          }
          catch (DataException e)
          {
          	status.add(new Status(IStatus.ERROR, "dbedit.ui", 0, e.toString(), e)); //$NON-NLS-1$
          }
					// continue still runs the finally block, so column-only tables also count
					// toward progress and cancellation.
					continue;
        }

        boolean caseSensitive = options.isCaseSensitive();
        
        // Without case conversion on the database, the search is forced case-sensitive whatever
        // the options say.
        if (!table.getDatabase().supportsCaseConversion())
        	caseSensitive = true;

        IColumn[] columns = null;
        
        try
        {
          columns = table.getColumns();
        }
        catch (DataException e)
        {
          status.add(new Status(IStatus.ERROR, "dbedit.ui", IStatus.ERROR, e.toString(), e.getReason())); //$NON-NLS-1$
          continue;
        }

        // Picks the first enabled kind in the order binary, character, integer, real; if none is
        // set the mask is -1, typeMatches rejects every column, and the table is skipped without a
        // query.
        int typeMask = options.isBinSearch() ? IType.BINARY :
        	options.isCharSearch() ? IType.CHARACTER :
        	options.isIntSearch() ? IType.INT :
        	options.isRealSearch() ? IType.REAL : -1;

        IExpression expression = null;
        
        for (int j = 0; j < columns.length; j++)
        {
        	IColumn column = columns[j];
        	
        	if (!typeMatches(column.getDataType(), typeMask))
        		continue;

        	IExpression subExpression = builder.createExpression(column, pattern, 
        		options.isExactMatch() ? IOperator.EQ : IOperator.LIKE, 
        		typeMask, caseSensitive, options.isExactMatch(), true);
        	
        	// Builds the condition up one column at a time, starting from a null left operand, so
        	// two matching columns A and B end as A's match OR B's match.
        	expression = builder.createExpression(expression, subExpression, IOperator.OR, true);
        }
        
        // Null when no column had a matching type; such tables issue no query.
        String whereClause = expression != null ? String.valueOf(expression.getValue()) : null;
        
        if (whereClause != null)
        {
	        ContentFilter contentFilter = new ContentFilter("count(*)", whereClause); //$NON-NLS-1$
	
	        // A one-element array lets the anonymous observer store the count; it stays 0 if the
	        // first value is neither a Number nor a parseable String.
	        final int[] count = new int[1];
	        ContentAdapter observer = new ContentAdapter()
	        {
	        	public void elementRetrieved(Object element)
	        	{
	        		if (element instanceof Object[])
	        		{
	        			Object value = ((Object[])element).length > 0 ? 
	        				((Object[])element)[0] : null;
	        			
	        			if (value instanceof Number)
	        				count[0] = ((Number)value).intValue();
	        			else if (value instanceof String)
	        			{
	        				try
	        				{
	        					count[0] = Integer.parseInt((String)value);
	        				}
	        				catch (NumberFormatException e)
	        				{}
	        			}
	        		}
	        	}
	        };
	        
	        
	        // Runs the count(*) query; clearing the column list afterwards leaves only the where
	        // clause in the filter that is handed to the collector.
	        table.getContent(observer, contentFilter, false, -1, -1, null, null, 0, false);
	        contentFilter.setColumnList(null);
	        table.flush();
	
	        try
	        {
		        // The same table and filter are passed once per matching row, so a count of 3
		        // gives three accept calls; the loop stops early on cancel.
		        for (int j=0, m = count[0]; j < m && !mon.isCanceled(); j++)
		        	collector.accept(table, contentFilter);
	        }
	        catch (CoreException e)
	        {
	        	status.add(e.getStatus());
	        }
	        
	        status.addAll(observer.getStatus());
        }
      }
      finally
      {
	      // Runs for every table, skipped ones included, so a cancel is noticed within one table.
	      if (mon.isCanceled())
	        throw new OperationCanceledException("Search canceled"); //$NON-NLS-1$
	
	      mon.worked(1);
	
	      if (System.currentTimeMillis() > time)
	      {
		      mon.setTaskName(SearchMessages.getFormattedString(
			      "Scanning_progress", new Object[] {new Integer(i+1), new Integer(n)})); //$NON-NLS-1$
		      time = System.currentTimeMillis() + 500;
	      }
      }
    }
  }

  /**
   * Searches the column names of the given table for matches.
   * 
   * @param collector
   * @param table
   * @param options
   */
  private void searchColumns(
    IDatabaseSearchResultCollector collector, ITable table, SearchOptions options)
  throws DataException, CoreException
  {
  	boolean caseSensitive = options.isCaseSensitive();
  	boolean exactMatch = options.isExactMatch();
    // When case-insensitive, both the pattern and each name are lowercased, so "Id" matches column
    // "ID"; an exact match compares whole names, otherwise any substring hit counts.
    String pattern = caseSensitive ? String.valueOf(options.getPattern()) : 
    	String.valueOf(options.getPattern()).toLowerCase();
    IColumn[] columns = table.getColumns();
    
    for (int i = 0; i < columns.length; i++)
    {
    	IColumn column = columns[i];
    	String name = caseSensitive ? column.getName() : 
      	column.getName().toLowerCase();
    	
    	if (exactMatch)
    	{
    		if (name.equals(pattern))
    		{
    			collector.accept(column, null);
    		}
    	}
    	else if (name.indexOf(pattern) != -1)
    		collector.accept(column, null);
    }
  }
  
  private boolean typeMatches(int dataType, int typeMask)
  {
  	switch (typeMask)
  	{
  		case IType.BINARY:
  			return CoreUtilities.isBinary(dataType);
  		case IType.CHARACTER:
  			return CoreUtilities.isChar(dataType);
  		case IType.INT:
  			return CoreUtilities.isInteger(dataType);
  		case IType.REAL:
  			return CoreUtilities.isFloatingPoint(dataType);
  		case IType.DATETIME:
  			return CoreUtilities.isDate(dataType);
  	}
  	// Any mask not listed above, including -1, matches no column.
  	return false;
  }
  /**
   * Resolves the tables to process by scanning the original list.
   * @param elements
   * @return list with all tables
   */
  private List computeTables(
  	IDbElement[] elements, IProgressMonitor monitor, Logger logger)
   throws DataException
  {
  	long time = System.currentTimeMillis();
  	final List searchList = new ArrayList();
  	// The overridden visitTable records each table that the calculator visits before delegating,
  	// so the list fills as a side effect of the work calculation.
  	AmountOfWorkCalculator calculator = new AmountOfWorkCalculator(monitor, 100, 224)
  	{
  		protected boolean visitTable (ITable table)
  		{
  			searchList.add(table);
  			return super.visitTable(table);
  		}
  	};
  	
  	calculator.process(elements);
  	
    if (logger != null)
    {
	    logger.debug("Computed tables search list:" + //$NON-NLS-1$
	    	(System.currentTimeMillis() - time) + "ms"); //$NON-NLS-1$
    }
  	return searchList;
  }
  
}
