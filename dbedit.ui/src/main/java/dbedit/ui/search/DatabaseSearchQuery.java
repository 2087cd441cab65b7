/*
 * Wraps one database search as a query that the search UI can run again in the background. run
 * clears the shared result, wraps it in a collector tied to the progress monitor and passes the
 * pattern, options and scope to the search engine, returning its status. The labels use numeric
 * wording for integer and real searches and character wording for all other types.
 */
package dbedit.ui.search;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;

public class DatabaseSearchQuery implements ISearchQuery {

	private SearchOptions fOptions;
	private DatabaseSearchScope fScope;
	private String fPattern;
	private DatabaseSearchResult fResult;

	public DatabaseSearchQuery(SearchOptions options, DatabaseSearchScope scope) {
		fOptions= options;
		fScope= scope;
		fPattern= options.getPattern();
	}

	public IStatus run(IProgressMonitor monitor) {
		DatabaseSearchEngine engine= new DatabaseSearchEngine();
		DatabaseSearchResult result= (DatabaseSearchResult)getSearchResult();
		result.removeAll();
		DatabaseSearchResultCollector collector= new DatabaseSearchResultCollector(result);
		collector.setProgressMonitor(monitor);
		return engine.search(fPattern, fOptions, fScope, collector);
	}

	public String getLabel() {
		return SearchMessages.getString("DatabaseSearch.label"); //$NON-NLS-1$
	}

	String getSingularLabel() {
		Object patternString= fPattern;
		return (!fOptions.isIntSearch() && !fOptions.isRealSearch())
			? SearchMessages.getFormattedString("CharSearch.singularLabel", new String[] { String.valueOf(patternString), fScope.getDescription()}) //$NON-NLS-1$
			: SearchMessages.getFormattedString("NumSearch.singularLabel", new String[] { String.valueOf(patternString), fScope.getDescription()}); //$NON-NLS-1$
	}

	String getPluralLabel() {
		Object patternString= fPattern;
		// fResult must already exist, through getSearchResult or run, before the match count can
		// be read.
		return (!fOptions.isIntSearch() && !fOptions.isRealSearch())
			? SearchMessages.getFormattedString("CharSearch.pluralLabel", new String[] { String.valueOf(patternString) , Integer.toString(fResult.getMatchCount()), fScope.getDescription()}) //$NON-NLS-1$
			: SearchMessages.getFormattedString("NumSearch.pluralLabel", new String[] { String.valueOf(patternString), Integer.toString(fResult.getMatchCount()), fScope.getDescription()}); //$NON-NLS-1$
	}

	public boolean canRerun() {
		return true;
	}

	public boolean canRunInBackground() {
		return true;
	}

	public ISearchResult getSearchResult() {
		// Created on first request and reused, so reruns fill the same result object.
		if (fResult == null) {
			fResult= new DatabaseSearchResult(this);
		}
		return fResult;
	}
}
