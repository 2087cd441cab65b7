/*
 * Settings for an import run: paths, what to create or insert, identifier quoting and a lazily
 * built type map.
 */
package dbedit.ui.wizard;

import java.io.File;
import java.io.Reader;

import org.eclipse.ui.WorkbenchException;

public class ImportOptions {
	String path;
	String target;
	boolean zipped;

	boolean createTables;
	boolean createIndexes;
	boolean createConstraints;
	boolean insertContent;
	boolean quoteIdentifiers;
	
	TypeMap typeMap;

	Object[] elements;

	File source;

	public ImportOptions() {
		// set defaults
		createTables = true;
	}

	/**
	 * Equality uses path alone; all other fields are ignored.
	 */
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof ImportOptions))
			return false;
		ImportOptions options = (ImportOptions) obj;
		return options.path.equals(path);
	}

	/**
	 * The first call builds the map from the reader; later calls load into the existing one.
	 */
	public void readTypeMap(Reader in) throws WorkbenchException {
		if (typeMap == null)
			typeMap = new TypeMap(in);
		else 
			typeMap.load(in);
	}
}
