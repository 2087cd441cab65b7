/*
 * Builds a ResourceTreeAndListGroup through reflection, using its eight-argument constructor with
 * a trailing boolean true. The Class object is looked up by name once and cached in a static
 * field. Any failure is logged, and null is returned instead of a widget.
 */
package dbedit.ui.wizard;

import dbedit.ui.DbEditPlugin;

import java.lang.reflect.Constructor;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ide.dialogs.ResourceTreeAndListGroup;

class Util {
	static ResourceTreeAndListGroup getTreeAndListGroup(
		/* First few args are same as those to constructor. */
		Composite parent,
		Object root,
		ITreeContentProvider treeContentProvider,
		ILabelProvider treeLabelProvider,
		IStructuredContentProvider contentProvider,
		ILabelProvider labelProvider,
		int style)
	{
		try {
			// The cached Class is reused on later calls. A missing class becomes
			// NoClassDefFoundError, which the catch clause below does not handle.
			Class clazz = resourceTreeAndListGroupClass;
			if (clazz == null) {
				try {
					clazz = Class.forName(
						"org.eclipse.ui.ide.dialogs.ResourceTreeAndListGroup");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				resourceTreeAndListGroupClass = clazz;
			}
			Constructor constructor
				= clazz.getConstructor(
					new Class[] {
						Composite.class,
						Object.class,
						ITreeContentProvider.class,
						ILabelProvider.class,
						IStructuredContentProvider.class,
						ILabelProvider.class,
						int.class,
						boolean.class
					} );
			// The style int and the trailing true flag are passed boxed, as reflection requires.
			Object instance
				= constructor.newInstance(
					new Object[] {
						parent,
						root,
						treeContentProvider,
						treeLabelProvider,
						contentProvider,
						labelProvider,
						new Integer(style),
						new Boolean(true)
					} );
			return (ResourceTreeAndListGroup)instance;
		}
		catch (Exception e) {
			// Every reflection failure ends here. Callers must handle a null result.
			DbEditPlugin.logError("", e);
			return null;
		}
	}

	static Class resourceTreeAndListGroupClass;
}
