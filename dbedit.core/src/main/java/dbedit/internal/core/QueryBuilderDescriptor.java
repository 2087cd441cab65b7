package dbedit.internal.core;

import dbedit.core.IQueryBuilder;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * QueryBuilderDescriptor
 */
public class QueryBuilderDescriptor {

	private IConfigurationElement fElement;

	private static QueryBuilderDescriptor[] fDescriptors;

	private static final String ATTRIBUTE_ID = "id"; //$NON-NLS-1$

	private static final String ATTRIBUTE_CLASS = "class"; //$NON-NLS-1$

	private static final String ATTRIBUTE_NAME = "name"; //$NON-NLS-1$

	private static final String ATTRIBUTE_CREATE = "create"; //$NON-NLS-1$

	private static final String ATTRIBUTE_DROP = "drop"; //$NON-NLS-1$

	private static final String ATTRIBUTE_INSERT = "insert"; //$NON-NLS-1$

	private static final String ATTRIBUTE_DELETE = "delete"; //$NON-NLS-1$

	private static final String EXTENSION_POINT_ID = "dbedit.core.queryBuilders"; //$NON-NLS-1$

	private static final String TAG_CELL_EDITOR = "builder"; //$NON-NLS-1$

	/**
	 * Create QueryBuilderDescriptor
	 */
	private QueryBuilderDescriptor(IConfigurationElement element) {
		// Every descriptor wraps a non-null element, and all getters read from it.
		Assert.isNotNull(element);
		fElement = element;
	}

	/**
	 * create the named builder
	 */
	public IQueryBuilder createBuilder() {
		IQueryBuilder builder = null;

		try {
			// Returns null when the extension fails to load or its class is not an IQueryBuilder.
			// Both cases are logged.
			builder = (IQueryBuilder) fElement
				.createExecutableExtension(ATTRIBUTE_CLASS);
		}
		catch (CoreException e) {
			ErrorHandler.logError("Couldn't create extension " + //$NON-NLS-1$
				EXTENSION_POINT_ID, e);
		}
		catch (ClassCastException e) {
			ErrorHandler.logError("Couldn't create extension " + //$NON-NLS-1$
				EXTENSION_POINT_ID, e);
		}
		return builder;
	}

	/**
	 * return the defined name of the builder
	 */
	public String getName() {
		return fElement.getAttribute(ATTRIBUTE_NAME);
	}

	/**
	 * return the defined id of the builder
	 */
	public String getId() {
		return fElement.getAttribute(ATTRIBUTE_ID);
	}

	/**
	 * return the create flag of the builder
	 */
	public boolean isCreate() {
		// Only the exact lowercase attribute "true" counts, and a missing attribute reads as
		// false.
		return "true".equals(fElement.getAttribute(ATTRIBUTE_CREATE)); //$NON-NLS-1$
	}

	/**
	 * return the drop flag of the builder
	 */
	public boolean isDrop() {
		return "true".equals(fElement.getAttribute(ATTRIBUTE_DROP)); //$NON-NLS-1$
	}

	/**
	 * return the insert flag of the builder
	 */
	public boolean isInsert() {
		return "true".equals(fElement.getAttribute(ATTRIBUTE_INSERT)); //$NON-NLS-1$
	}

	/**
	 * return the delete flag of the builder
	 */
	public boolean isDelete() {
		return "true".equals(fElement.getAttribute(ATTRIBUTE_DELETE)); //$NON-NLS-1$
	}

	/**
	 * Create query builder descriptors
	 */
	private static QueryBuilderDescriptor[] createDescriptors(
		IConfigurationElement[] elements) {
		List list = new ArrayList(elements.length);
		QueryBuilderDescriptor descriptor;
		IConfigurationElement element;

		for (int i = 0; i < elements.length; i++) {
			element = elements[i];
			// Only "builder" elements become descriptors. Other elements under the extension point
			// are skipped.
			if (TAG_CELL_EDITOR.equals(element.getName())) {
				descriptor = new QueryBuilderDescriptor(element);
				list.add(descriptor);
			}
		}
		return (QueryBuilderDescriptor[]) list
			.toArray(new QueryBuilderDescriptor[list.size()]);
	}

	/**
	 * get queryBuilder by id
	 */
	public static QueryBuilderDescriptor getQueryBuilderById(String id) {
		// A null id returns null without reading the registry. With duplicate ids, the first
		// contributed builder wins.
		if (id == null)
			return null;
		QueryBuilderDescriptor[] editors = getContributedQueryBuilders();

		for (int i = 0; i < editors.length; i++) {
			if (id.equals(editors[i].getId())) {
				return editors[i];
			}
		}
		return null;
	}

	/**
	 * Create a QueryBuilderDescriptor array of all ContributedQueryBuilders
	 */
	public static QueryBuilderDescriptor[] getContributedQueryBuilders() {
		// The registry is read once and the array is cached. Later calls return the same array, so
		// contributions added afterwards are not seen.
		if (fDescriptors == null) {
			IConfigurationElement[] elements = Platform.getExtensionRegistry().
				getConfigurationElementsFor(EXTENSION_POINT_ID);
			fDescriptors = createDescriptors(elements);
		}
		return fDescriptors;
	}
}
