/*
 * Returns one NodeAdapter, created on first request and then reused, for every IWorkbenchAdapter
 * request whatever the adaptable object is. Any other adapter type gets null.
 */
package dbedit.ui;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class NodeAdapterFactory implements IAdapterFactory {

	private NodeAdapter fNodeAdapter;

	private static final Class[] ADAPTER = new Class[] { IWorkbenchAdapter.class };

	public Object getAdapter(Object adaptableObject, Class adapterType) {
		return IWorkbenchAdapter.class.equals(adapterType) ? getNodeAdapter() : null;
	}

	public Class[] getAdapterList() {
		return ADAPTER;
	}

	private NodeAdapter getNodeAdapter() {
		if (fNodeAdapter == null) {
			fNodeAdapter= new NodeAdapter();
			return fNodeAdapter;
		} else {
			return fNodeAdapter;
		}
	}
}
