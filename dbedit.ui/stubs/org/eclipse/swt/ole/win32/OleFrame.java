/*
 * Stands in for Windows OLE (org.eclipse.swt.ole.win32), which only the Windows SWT has. It is
 * compiled into dbedit.ui where the SWT lacks that package, so that the OLE cell editor works.
 */
package org.eclipse.swt.ole.win32;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MenuItem;

/**
 * The frame that holds a client site; it fills itself with the site. There is no OLE server to
 * merge the menus with, so they are only kept.
 */
public class OleFrame extends Composite {

	private MenuItem[] fFileMenus;
	private MenuItem[] fContainerMenus;
	private MenuItem[] fWindowMenus;

	public OleFrame(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
	}

	public void setFileMenus(MenuItem[] fileMenus) {
		fFileMenus= fileMenus;
	}

	public void setContainerMenus(MenuItem[] containerMenus) {
		fContainerMenus= containerMenus;
	}

	public void setWindowMenus(MenuItem[] windowMenus) {
		fWindowMenus= windowMenus;
	}
}
