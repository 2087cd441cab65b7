/*
 * Stands in for Windows OLE (org.eclipse.swt.ole.win32), which only the Windows SWT has. It is
 * compiled into dbedit.ui where the SWT lacks that package, so that the OLE cell editor works.
 */
package org.eclipse.swt.ole.win32;

import org.eclipse.swt.program.Program;

public final class OLE {

	private OLE() {
	}

	/**
	 * Returns the name of the program registered for the extension, or "" if there is none.
	 */
	public static String findProgramID(String extension) {
		Program program= Program.findProgram(extension);
		return program != null ? program.getName() : ""; //$NON-NLS-1$
	}
}
