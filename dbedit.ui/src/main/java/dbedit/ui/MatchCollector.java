/*
 * Walks a database element tree and collects each element whose complete name, in either of its
 * two forms, matches a wildcard pattern. match resets the result list, builds the matcher and
 * starts the visit at the given element. A DataException raised during the walk is recorded in the
 * returned status instead of being thrown. Call match before getResult, since the result list only
 * exists after a match.
 */
package dbedit.ui;

import dbedit.core.DataException;
import dbedit.core.IDbElement;
import dbedit.internal.core.DbElementVisitor;
import dbedit.ui.internal.SharedMessages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.text.StringMatcher;

/**
 * Helper class that collects all the matching elements of a database element tree.
 */
public class MatchCollector extends DbElementVisitor {
    
    private String fPattern;
    private List fResult;
    private StringMatcher fMatcher;
    
	/**
	 * An element is added once even when both name forms match. The superclass result decides
	 * whether the walk continues into children.
	 */
	public boolean visit(IDbElement element) {

		String fullname = element.getCompleteName(true);
		String fullname2 = element.getCompleteName(false);

		if (fMatcher.match(fullname2) || fMatcher.match(fullname)) {
			fResult.add(element);
		}
		
		return super.visit(element);
	}
    
	public IStatus match(IDbElement element, String pattern) {
		fPattern= pattern;
		fResult= new ArrayList();
		// The true and false arguments make matching ignore case and treat * and ? as wildcards.
		fMatcher= new StringMatcher(pattern, true, false);
		MultiStatus status=  new MultiStatus("dbedit.core", 0, SharedMessages.getString("MatchCollector.error_msg"), null); //$NON-NLS-1$ //$NON-NLS-2$

		try {
			element.accept(this);
		} catch (DataException e) {
			// A DataException ends the walk, but elements already collected stay in the result.
			status.add(new Status(IStatus.ERROR, "dbedit.core", 0, e.toString(), e)); //$NON-NLS-1$
		}

		// When no error was added, the status has no children and OK severity.
		return status;
	}

	public IDbElement[] getResult() {
		return (IDbElement[]) fResult.toArray(new IDbElement[fResult.size()]);
	}
}
