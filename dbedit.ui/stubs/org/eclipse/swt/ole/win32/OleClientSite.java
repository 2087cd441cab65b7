/*
 * Stands in for Windows OLE (org.eclipse.swt.ole.win32), which only the Windows SWT has. It is
 * compiled into dbedit.ui where the SWT lacks that package, so that the OLE cell editor works.
 */
package org.eclipse.swt.ole.win32;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Shows the document it is given, as an image if it is one, else by its size, and saves it back
 * unchanged; there is no OLE program to edit it.
 */
public class OleClientSite extends Composite {

	private byte[] fContent;
	private Image fImage;

	/**
	 * Opens the document of the file; the file is read at once.
	 */
	public OleClientSite(Composite parent, int style, File file) {
		super(parent, style);
		try {
			fContent= Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			SWT.error(SWT.ERROR_IO, e);
		}
		show(file.getName());
	}

	/**
	 * Opens an empty document of the program.
	 */
	public OleClientSite(Composite parent, int style, String progId) {
		super(parent, style);
		fContent= new byte[0];
		show(progId);
	}

	private void show(String name) {
		setLayout(new FillLayout());
		Label label= new Label(this, SWT.CENTER);
		try {
			fImage= new Image(getDisplay(), new ImageData(new ByteArrayInputStream(fContent)));
			label.setImage(fImage);
			// The frame disposes its children without calling their dispose().
			addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					fImage.dispose();
				}
			});
		} catch (SWTException e) {
			label.setText(name + " (" + fContent.length + " bytes)"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		getParent().layout();
	}

	/**
	 * Writes the document, as it was opened, to the file.
	 * @return false if the file could not be written
	 */
	public boolean save(File file, boolean includeOleInfo) {
		try (FileOutputStream stream= new FileOutputStream(file)) {
			stream.write(fContent);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
