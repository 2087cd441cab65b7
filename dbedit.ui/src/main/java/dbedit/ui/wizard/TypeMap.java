package dbedit.ui.wizard;

import dbedit.core.IType;
import dbedit.ui.DbEditPlugin;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;

/*
 *====================================================================
 * Represents a mapping table between originating data types and
 * those of the target DBMS.
 *
 */
class TypeMap {

	/* Name of the type map file in exported directories. */
	public static final String TYPE_MAP_FILE_NAME = "type.map"; //$NON-NLS-1$

	/* Some XML keys. */
	public static final String KEY_MAP = "typemap"; //$NON-NLS-1$
	/**
	 * Attribute names of each entry element in the XML file.
	 */
	public static final String KEY_ENTRY = "entry"; //$NON-NLS-1$
	public static final String KEY_TYPE = "type"; //$NON-NLS-1$
	public static final String KEY_MAPPING = "mapping"; //$NON-NLS-1$
	public static final String KEY_CUSTOM = "custom"; //$NON-NLS-1$
	public static final String KEY_PARAM = "param"; //$NON-NLS-1$

	/**
	 * mapping is the default target type name. custom is the user's override, or null to use
	 * mapping. dataType is the origin type code.
	 */
	static class MapEntry {
		String mapping;
		String custom;
		String param;
		int dataType;
	}

	/**
	 * Other code holds this list, including the viewer input and the sort, so load refills it in
	 * place instead of replacing it.
	 */
	protected List entries = new ArrayList();
	
	
	
	/* Empty type map. */
	public TypeMap() {
	}
	
	
	/* Builds a type map from a type array. */
	public TypeMap(IType[] types) {
		// Each type first maps to its own name, with no override.
		for (int i = 0; i < types.length; ++i) {
			final IType type = types[i];
			final MapEntry entry = new MapEntry();
			entry.dataType = type.getDataType();
			entry.mapping = type.getName(); 
			entry.param = type.getParams();
			entries.add(entry);
		}
	}
	
	
	/* Loads itself from a reader. */
	public TypeMap(Reader reader)
	throws WorkbenchException {
		load(reader);
	}
	
	
	/* Loads itself from the file whose path is stored in the settings. */
	public TypeMap(IDialogSettings settings)
	throws WorkbenchException, IOException {
		// No stored path leaves the map empty.
		final String path = settings.get(KEY_MAP);
		if (path == null)
			return;
		final FileReader reader = new FileReader(path);
		try {
			load(reader);
		} finally {
			reader.close();
		}
	}
	
	
	/* Loads itself from a reader. */
	public void load(Reader reader)
	throws WorkbenchException {
		XMLMemento memento;
		// Parse state file.
		memento = XMLMemento.createReadRoot(reader);
		List newEntries = new ArrayList();
		IMemento[] children = memento.getChildren(KEY_ENTRY);
		for (int i = 0; i < children.length; ++i) {
			IMemento child = children[i];
			MapEntry entry = new MapEntry();
			Integer type = child.getInteger(KEY_TYPE);
			// Entries without an integer type attribute are skipped.
			if (type == null)
				continue;
			entry.dataType = type.intValue();
			entry.mapping = child.getString(KEY_MAPPING);
			entry.custom = child.getString(KEY_CUSTOM);
			entry.param = child.getString(KEY_PARAM);
			newEntries.add(entry);
		}
		// Replaces the contents in place so existing references to the list see the loaded
		// entries.
		if(entries != null) {
			entries.clear();
			entries.addAll(newEntries);
		}
		else
		entries = newEntries;
	}
	
	
	/* Saves itself to a writer. */
	public void save(Writer writer)
	throws IOException, WorkbenchException {
		XMLMemento map = XMLMemento.createWriteRoot(KEY_MAP);
		for (int i = 0; i < entries.size(); ++i) {
			final MapEntry entry = (MapEntry)entries.get(i);
			final IMemento child = map.createChild(KEY_ENTRY);
			child.putInteger(KEY_TYPE, entry.dataType);
			child.putString(KEY_MAPPING, entry.mapping);
			child.putString(KEY_CUSTOM, entry.custom);
			child.putString(KEY_PARAM, entry.param);
		}
		map.save(writer);
	}
	
	
	/* Saves itself to the dbedit state directory and stores the path in the settings. */
	public void save(IDialogSettings settings)
	throws IOException, WorkbenchException {
		// Always the same file in the plugin state folder, overwritten on each save. The settings
		// keep only its path.
		final File path = new File(
			DbEditPlugin.getDefault().getStateLocation().toFile(),
			".typemap");
		settings.put(KEY_MAP, path.getAbsolutePath());
		Writer writer = new FileWriter(path);
		try {
			save(writer);
		} finally {
			writer.close();
		}
	}
}
