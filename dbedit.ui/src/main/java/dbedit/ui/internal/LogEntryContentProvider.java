/*
 * Shows the statements of a log entry in a tree, grouped into ranges of about 100. inputChanged
 * fetches the statements, using a monitor set earlier through setProgressMonitor, and splits them
 * into index ranges. getElements returns the ranges as top-level nodes, or the statements directly
 * when there is only one range, and getChildren copies out the statements of one range.
 */
package dbedit.ui.internal;

import dbedit.internal.core.LogEntry;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class LogEntryContentProvider implements ITreeContentProvider {
	private class LogEntries {
		/**
		 * Half-open index range into fStrings: fStart is inclusive and fEnd is exclusive.
		 */
		int fStart, fEnd;

		public LogEntries(int start, int end) {
			super();
			this.fStart = start;
			this.fEnd = end;
		}
		public String toString() {
			// The start is shown one-based, so the range 0 to 99 reads "1 - 99".
			return (fStart+1)+" - "+fEnd; //$NON-NLS-1$
		}
	}

	private LogEntries[] fEntries;
	private String[] fStrings;
	private IProgressMonitor fMonitor;

	private void addEntries(List list, String[] allStrings, int from, int to) {
		String[] strings = new String[to-from];
		System.arraycopy(allStrings, from, strings, 0, strings.length);
		LogEntries entries = new LogEntries(from, to);
		list.add(entries);
	}

	private Object[] getPart(LogEntries entries) {
		String[] ret = new String[entries.fEnd-entries.fStart];
		System.arraycopy(fStrings, entries.fStart, ret, 0, ret.length);
		return ret;
	}
	
	//--- ITreeContentProvider -----------------------------------------------------------------
	
	public Object[] getChildren(Object parentElement) {
		return parentElement instanceof LogEntries
			? getPart((LogEntries)parentElement) : null;
	}
	
	public Object getParent(Object element) {
		return null;
	}
	
	public boolean hasChildren(Object element) {
		return element instanceof LogEntries;
	}
	
	//--- IContentProvider ---------------------------------------------------------------------
	
	public Object[] getElements(Object inputElement) {
		// inputChanged must have run first, because fEntries is null until then.
		return fEntries.length == 1? getPart(fEntries[0]) : fEntries;
	}
	
	public void dispose() {
		if (fStrings == null) return;
		for (int i=0; i<fStrings.length; i++) {
			fStrings[i] = null;
		}
		fStrings = null;
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if (!(newInput instanceof LogEntry)) return;
		List list = new ArrayList();
		
		fStrings = ((LogEntry)newInput).getStatements(fMonitor);
		int j = 0;
		for (int i=0; i<fStrings.length; i++) {
			// A cut at each index ending in 99 gives the ranges [0,99), [99,199) and [199,250) for
			// 250 statements, with the last part added below. Fewer than 100 statements give one
			// range, and none give no range at all.
			if (i % 100 == 99) {
				addEntries(list, fStrings, j, i);
				j = i;
			}
		}
		if (j < fStrings.length) {
			addEntries(list, fStrings, j, fStrings.length);
		}
		
		fEntries = (LogEntries[])list.toArray(new LogEntries[list.size()]);
	}

	public void setProgressMonitor(IProgressMonitor monitor) {
		this.fMonitor = monitor;
	}
}
