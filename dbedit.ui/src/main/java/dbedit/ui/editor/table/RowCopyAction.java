package dbedit.ui.editor.table;

import dbedit.core.DataException;
import dbedit.core.DbEditCore;
import dbedit.core.IDatabase;
import dbedit.core.IQueryBuilder;
import dbedit.core.ITable;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.IActiveDatabaseProvider;
import dbedit.ui.actions.CopyAction;
import dbedit.ui.editor.table.internal.TableEditorMessages;
import dbedit.ui.internal.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/**
 * A special copy action that stores the start and end position of the text
 * inserted into the system clipboard.
 */
public class RowCopyAction extends CopyAction {

  private Shell shell;
  /**
   * Flat list of start/end offset pairs, two entries per copied value. For example, copying "a"
   * and "bc" with separator "\t" gives "a\tbc" and the offsets [0, 1, 2, 4].
   */
  private List indexes;

  // preferences - cached while the action runs
  private String nullString;
  private String columnSeparator;

  // if true the row is copied as a insert statement
  private boolean asInserts;
  
  // used when copying rows as inserts
  private IQueryBuilder builder;
  private ITable table;
  // the last error of a row left out of the copied inserts, reported once after the copy
  private DataException error;

  public RowCopyAction(Clipboard clipboard, boolean asInserts) {
    super(clipboard);
    
    this.asInserts = asInserts;
    
    setText(asInserts
              ? TableEditorMessages.getString("RowCopyAction.copy_as_inserts")  //$NON-NLS-1$
              : TableEditorMessages.getString("RowCopyAction.copy_rows"));  //$NON-NLS-1$

    PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "dbedit.ui.tableEditor_rowcopy");
  }

  public void run() {
    // this list contains the start and end indexes of each copied value in
    // the clipboard contents.
    indexes = new ArrayList();

    // cache preferences
    IPreferenceStore preferences = DbEditPlugin.getDefault().getPreferenceStore();

    // These are read once per run, and iterate relies on the cached values.
    nullString = preferences.getString("literal_as_SQL_NULL"); //$NON-NLS-1$
    columnSeparator = preferences.getString("col_separator"); //$NON-NLS-1$
    
    if (asInserts) {
      // Both are set only in insert mode. Either can be null when there is no active part, no
      // provider, or no active TableEditor.
      builder = initBuilder();
      table = getActiveTable();
    }

    // calculate the index values by calling the super class
    error = null;
    super.run();

    // tell the user that rows are missing from the copied text
    if (error != null) MessageDialog.openError(shell, getText(), error.getMessage());

    // store indexes in the data slot of the application shell
    if (shell == null) return;
    
    int values[] = new int[indexes.size()];
    
    for (int i = 0; i < values.length; i++) {
      values[i] = ((Integer)indexes.get(i)).intValue();
    }

    // getIndexes reads from the editor's workbench window shell, so setShell must be given that
    // same shell.
    shell.setData("indexes", values); //$NON-NLS-1$
  }

  private ITable getActiveTable() {
    IEditorPart editor = DbEditPlugin.getActiveEditor();
    return editor instanceof TableEditor
              ? ((TableEditor)editor).getTableFromEditorInput()
              : null;
  }

  private IQueryBuilder initBuilder() {
    IWorkbenchPart part = DbEditPlugin.getActivePart();
    if (part == null) return null;
    
    // The Class object is looked up once and cached. A failed lookup becomes an unchecked
    // NoClassDefFoundError.
    if (providerClass == null) {
      try {
        providerClass = Class.forName("dbedit.ui.IActiveDatabaseProvider");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }
    
    IActiveDatabaseProvider provider = (IActiveDatabaseProvider)part.getAdapter(providerClass);
    if (provider == null) return null;
    
    IDatabase database = provider.getActiveDatabase();
    return DbEditCore.getQueryBuilder(database);
  }
  
  protected void iterate(Object objects[], StringBuffer result, String prefix) {
    for (int i = 0; i < objects.length; i++) {
      // The prefix goes between siblings and never before the first one.
      if (i > 0) result.append(prefix);

      if (objects[i] instanceof Object[]) {
        // if we copy as inserts only the last level is handled
        if (asInserts) {
          // In insert mode each nested row becomes one statement, and no offsets are recorded for
          // it.
          copyAsInsert((Object[])objects[i], result);
        } else {
          iterate((Object[])objects[i], result, columnSeparator);
        }
      } else {
        // The start offset is added before the value is appended and the end offset after it, so
        // entries always come in pairs.
        indexes.add(new Integer(result.length()));

        if (objects[i] instanceof byte[]) {
          String binaryPrefix = DbEditPlugin.getDefault().getPreferenceStore().getString(
                                                          "binary_prefix"); //$NON-NLS-1$

          result.append(Utilities.toBinary((byte[])objects[i], binaryPrefix));
        } else {
          // Null cells are written as the configured null literal.
          result.append(objects[i] == null ? nullString : objects[i]);
        }

        indexes.add(new Integer(result.length()));
      }
    }
  }

  /**
   * Appends the insert statement for a single row.
   */
  private void copyAsInsert(Object objects[], StringBuffer result) {
    try {
      result.append(builder.buildInsertStatement(table, objects, true, true));
      // Each statement ends with ';'. If the builder throws, nothing is appended for that row.
      result.append(';');
    } catch (DataException e) {
      e.printStackTrace();
      error = e;
    }
  }
  
  // method defined in CopyAction
  protected boolean updateSelection(IStructuredSelection selection) {
    return !selection.isEmpty();
  }

  public void setShell(Shell shell) {
    this.shell = shell;
  }

  /**
   * Returns null when no int[] was stored on the shell.
   */
  public static int[] getIndexes(IEditorPart editor) {
    Object values = editor.getSite().getWorkbenchWindow().getShell().getData("indexes");  //$NON-NLS-1$
    if (values instanceof int[]) return ((int[])values);

    return null;
  }
  
  /**
   * Cached class object for IActiveDatabaseProvider.
   */
  static Class providerClass;
}
