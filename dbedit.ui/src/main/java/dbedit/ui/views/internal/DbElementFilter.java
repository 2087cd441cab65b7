/*
 * Decides for a viewer whether a database tree element is shown, testing its name against the
 * include and exclude patterns of the Filter that a FilterConfiguration holds for its type; table
 * elements use the Filter for their table type.
 */
package dbedit.ui.views.internal;

import dbedit.core.IDatabase;
import dbedit.core.IDbElement;
import dbedit.core.ITable;

import java.util.StringTokenizer;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.core.text.StringMatcher;

public class DbElementFilter extends ViewerFilter {
   private FilterConfiguration	fConf;
   /**
    * Create a new <code>ViewerFilter</code>.
    */
   public DbElementFilter(FilterConfiguration configuration) {
	  fConf = configuration;
   }

   public boolean select(Viewer viewer, Object parentElement, Object element) {
	  // Rows that are not database elements, and types without a Filter, stay visible.
	  if( !(element instanceof IDbElement) ) return true;
	  IDbElement	dbElement = (IDbElement)element;

	  Filter filter = fConf.getFilter( dbElement.getType() );
	  if( filter == null ) return true;

	  switch( dbElement.getType() ) {
		 // A disconnected database is dropped when hiding is on; otherwise it falls through to the
		 // name test shared with types 64 and 128.
		 case 32:
			if( fConf.fHideDisconnected && !((IDatabase)dbElement).isConnected() )
			   return false;
		 case 64:
		 case 128:
			// Hidden when exclude is on and the name matches, or include is on and the name
			// matches none of the patterns.
			return 
			(((filter.excludeOn &  matches(dbElement.getName(), filter.excludePattern)) |
			((filter.includeOn & !matches(dbElement.getName(), filter.includePattern))))?false:true);

		 case 256:
			filter = fConf.getFilter( dbElement.getType() | ((ITable)dbElement).getTableType() );

			return 
			(((filter.excludeOn &  matches(dbElement.getName(), filter.excludePattern)) |
			((filter.includeOn & !matches(dbElement.getName(), filter.includePattern))))?false:true);
	  }

	  return true;
   }
   
   private boolean matches(String string, String pattern) {
	  StringTokenizer	st = new StringTokenizer(pattern, ",");
	  while(st.hasMoreTokens()) {
		 // Each trimmed token is a case-insensitive wildcard pattern, so "abc" matches "A*, b?"
		 // through its first token; a pattern with no tokens matches nothing.
		 StringMatcher sm = new StringMatcher(st.nextToken().trim(), true, false);
		 if( sm.match(string) ) return true;
	  }
	  return false;
   }
}
