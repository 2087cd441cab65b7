/*
 * Shows binary cell content inside a Windows OLE frame and converts it back to cell text. setInput
 * decodes the value's text with the binary prefix preference and writes the bytes to a temporary
 * file carrying the extension. It then opens that file in an OleClientSite. getInput saves the
 * client site to another temporary file and encodes the bytes back to text with the same prefix.
 * The frame is created in the constructor, and setInput must run before getInput, which needs the
 * client site.
 */
package dbedit.ui.editor.table.internal;

import dbedit.ui.DbEditPlugin;
import dbedit.ui.internal.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.ole.win32.OLE;
import org.eclipse.swt.ole.win32.OleClientSite;
import org.eclipse.swt.ole.win32.OleFrame;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

public class OleEditor extends Viewer {

    private Object fInput;
    private OleClientSite fClientSite;
    private OleFrame fOleFrame;
    private String fExtension;
    private String fProgId;

    /*
     * Uses the program registered for the extension, or Paintbrush if none is found.
     */
    public OleEditor(Composite parent, String extension) {

        // With no extension given, the editor works on .bmp files.
        fExtension = (extension != null) ? extension : ".bmp"; //$NON-NLS-1$
        fProgId = OLE.findProgramID(fExtension);

        if ("".equals(fProgId))
            fProgId = "PBrush";//$NON-NLS-1$

        createControl(parent);
    }

    private void createMenus() {

        // Menus can only be set on a live frame; the constructor calls this right after creating
        // it.
        if (fOleFrame == null || fOleFrame.isDisposed()) {

            return;
        }

        Shell shell = fOleFrame.getShell();

        Menu menuBar = shell.getMenuBar();
        if (menuBar == null) {
            menuBar = new Menu(shell, SWT.BAR);
            shell.setMenuBar(menuBar);
        }

        // The file and window arrays each hold one unset entry, and the container array is copied
        // from an empty vector, so the frame is given no menu items of this editor's own.
        MenuItem windowMenu[] = new MenuItem[1];
        MenuItem fileMenu[] = new MenuItem[1];
        Vector containerItems = new Vector();
        MenuItem containerMenu[] = new MenuItem[containerItems.size()];
        containerItems.copyInto(containerMenu);

        fOleFrame.setFileMenus(fileMenu);
        fOleFrame.setContainerMenus(containerMenu);
        fOleFrame.setWindowMenus(windowMenu);
    }

    private void createClientSite() {
        // load the binary content through a temporary file
        if (fInput != null && !fInput.equals(DbEditPlugin.getDefault().getPreferenceStore().getString("literal_as_SQL_NULL"))) {//$NON-NLS-1$
            File file = null;
            String prefix = DbEditPlugin.getDefault().getPreferenceStore().getString("binary_prefix");//$NON-NLS-1$

            try {
                // The suffix is the extension so the program registered for that type can open the
                // file; the finally block deletes it once the client site has been created.
                file = File.createTempFile("swt", fExtension);//$NON-NLS-1$
                String value = fInput.toString();
                byte[] buf = Utilities.fromBinary(value, prefix);
                FileOutputStream stream = new FileOutputStream(file);
                stream.write(buf);
                stream.close();
                // If decoding yields no bytes, the file stays empty and a blank document of the
                // program is opened below instead.
                if (file.length() > 0) {
                    fClientSite = new OleClientSite(fOleFrame, SWT.NONE, file);
                    return;
                }
            } catch (Exception e) {

                // Failures while decoding or writing also fall through to the blank document.
                e.printStackTrace();

            } finally {
                if (file != null)
                    file.delete();
            }
        }
        // no usable content: open an empty document of the program
        fClientSite = new OleClientSite(fOleFrame, SWT.NONE, fProgId);
    }

    private void createControl(Composite parent) {

        fOleFrame = new OleFrame(parent, SWT.CLIP_CHILDREN);
        createMenus();
    }

    public Control getControl() {
        return fOleFrame;
    }

    public Object getInput() {

        File file = null;
        String prefix = DbEditPlugin.getDefault().getPreferenceStore().getString("binary_prefix");//$NON-NLS-1$

        try {
            file = File.createTempFile("swt", fExtension);//$NON-NLS-1$
            // Tries saving without OLE info first, then with it; if both attempts fail, the
            // previous input is returned unchanged.
            if (!fClientSite.save(file, false) && !fClientSite.save(file, true))
                return fInput;

            byte[] buf = new byte[(int) file.length()];
            FileInputStream stream = new FileInputStream(file);
            stream.read(buf);
            stream.close();
            // Encoded with the same prefix preference that createClientSite decodes with, so the
            // result can be passed back to setInput.
            fInput = Utilities.toBinary(buf, prefix);

        } catch (IOException e) {

            // On an I/O failure, fInput keeps its previous value.
            e.printStackTrace();

        } finally {
            if (file != null)
                file.delete();
        }
        return fInput;
    }

    public ISelection getSelection() {
        return StructuredSelection.EMPTY;
    }

    public void refresh() {
    }

    /**
     * Creates the client site from the new input; getInput depends on this having run.
     */
    public void setInput(Object input) {
        fInput = input;
        createClientSite();
    }

    public void setSelection(ISelection selection, boolean reveal) {
    }
}
