package dbedit.ui;

import dbedit.ui.search.DatabaseSearchPage;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.search.ui.ISearchPageScoreComputer;

/**
 * Adapter factory for markers: the markers of this plug-in (SQL problems, tasks and database
 * search hits) make the database search page the default page of the search dialog.
 */
public class MarkerAdapterFactory implements IAdapterFactory {

	private static Class[] PROPERTIES= new Class[] {
		ISearchPageScoreComputer.class
	};

	private ISearchPageScoreComputer fScoreComputer= new ISearchPageScoreComputer() {
		/**
		 * 90 for the database page and a marker of this plug-in, -1 for other pages, else 0.
		 */
		public int computeScore(String pageId, Object input) {
			if (!DatabaseSearchPage.PAGE_ID.equals(pageId))
				return -1;
			try {
				if (input instanceof IMarker
					&& ((IMarker) input).getType().startsWith(DbEditPlugin.PLUGIN_ID + '.'))
					return 90;
			} catch (CoreException e) {
				// a deleted marker has no type
			}
			return 0;
		}
	};

	public Object getAdapter(Object adaptableObject, Class adapterType) {
		if (adapterType == ISearchPageScoreComputer.class && adaptableObject instanceof IMarker)
			return fScoreComputer;
		return null;
	}

	public Class[] getAdapterList() {
		return PROPERTIES;
	}
}
