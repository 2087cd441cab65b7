/*
 * Shows a connection log entry as a property page: a label with the entry's name and its open and
 * close times, a separator, then a tree of the entry's statements with a copy context menu. The
 * tree is filled after the page is built. contributeButtons puts a progress part in the button bar
 * and posts an operation, which this page runs forked through its own IRunnableContext.run with a
 * wait cursor. That operation hands the progress part to the content provider and sets the viewer
 * input, so the nested viewer and progress classes push their widget updates back onto the display
 * thread. Closing the shell marks the progress part canceled.
 */
package dbedit.ui.internal;

import dbedit.internal.core.LogEntry;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.actions.CopyAction;

import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PropertyPage;

public class LogEntryPropertyPage extends PropertyPage implements IRunnableContext {
  
  /**
   * Progress monitor whose beginTask and done run on the display thread with syncExec, because the
   * forked operation reports progress from outside the UI thread; once the page's control is
   * disposed, these calls are dropped.
   */
  static class ProgressPart extends ProgressMonitorPart {
    final LogEntryPropertyPage page;
    public ProgressPart(LogEntryPropertyPage page, Composite parent, Layout layout) {
      // The third argument is the height given to the progress indicator.
      super(parent, layout, 10);
      this.page = page;
    }
    
    public void beginTask(final String name, final int totalWork) {
      if (page.getControl().isDisposed()) return;
      getDisplay().syncExec(new Runnable() {
        public void run() {
          ProgressPart.super.beginTask(name, totalWork);
        }
      });
    }

    public void done() {
      if (page.getControl().isDisposed()) return;
      getDisplay().syncExec(new Runnable() {
        public void run() {
          ProgressPart.super.done();
        }
      });
    }


  }
  
  /**
   * Tree viewer whose inputChanged is posted to the display thread with asyncExec, because
   * setInput is called from the forked operation; the refresh therefore happens later, not before
   * setInput returns.
   */
  static class LogViewer extends TreeViewer {
    final LogEntryPropertyPage page;
    public LogViewer(LogEntryPropertyPage page, Composite parent) {
      super(parent);
      this.page = page;
    }
    
    protected void inputChanged(final Object input, final Object oldInput) {
      // A disposed tree means the page is gone, so nothing is posted.
      if (getTree().isDisposed()) return;
      getTree().getDisplay().asyncExec(new Runnable() {
        public void run() {
          LogViewer.super.inputChanged(input, oldInput);
        }
      });
    }
  }
    
  private static final String LINE_SEPARATOR = System.getProperty("line.separator");
  /**
   * Formats the open and close times in the default locale's date and time style.
   */
  private static final DateFormat FORMAT = DateFormat.getDateTimeInstance();
  
  private Clipboard fClipboard;
  
  private LogEntryContentProvider fContentProvider;
  private LogViewer fTreeViewer;
  ProgressPart fMonitorPart;
   
  private void createTopLabels(Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new GridLayout());
    composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    Label connLabel = new Label(composite, SWT.NONE);
    connLabel.setBackground(parent.getBackground());
    // A missing start or end date leaves the text after its label empty rather than failing.
    Date opened = ((LogEntry)getElement()).getStartDate();
    Date closed = ((LogEntry)getElement()).getEndDate();
    connLabel.setText(
      new StringBuffer(SharedMessages.getString("LogEntryPropertyPage.connection_label")).
        append(((LogEntry)getElement()).getName()).
        append(LINE_SEPARATOR).
        append(SharedMessages.getString("LogEntryPropertyPage.open_label")).
        append(opened != null ? FORMAT.format(opened) : "").
        append(LINE_SEPARATOR).
        append(SharedMessages.getString("LogEntryPropertyPage.close_label")).
        append(closed != null ? FORMAT.format(closed) : "").
        toString()
    );
  }
  
  private void addSeparator(Composite parent) {
    Label separator = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
    GridData gridData = new GridData();
    gridData.horizontalAlignment = GridData.FILL;
    gridData.grabExcessHorizontalSpace = true;
    separator.setLayoutData(gridData);
  }
  
  private void createLogViewer(Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new GridLayout());
    composite.setLayoutData(new GridData(GridData.FILL_BOTH));
    Label label = new Label(composite, SWT.NONE);
    label.setText(SharedMessages.getString("LogEntryPropertyPage.statements_label"));
    fTreeViewer = new LogViewer(this, composite);
    fTreeViewer.setContentProvider(fContentProvider = new LogEntryContentProvider());
    fTreeViewer.setLabelProvider(new LabelProvider());
    GridData data = new GridData(GridData.FILL_BOTH);
    // The small width hint keeps long statements from widening the page, while FILL_BOTH still
    // stretches the tree to the space it is given.
    data.widthHint = 10;
    data.heightHint = 250;
    fTreeViewer.getControl().setLayoutData(data);
    // Created once here and released in dispose.
    if (fClipboard == null) fClipboard = new Clipboard(fTreeViewer.getControl().getDisplay());
    final CopyAction copyAction = new CopyAction(fClipboard);
    MenuManager manager = new MenuManager();
    // The menu is emptied before each showing, and the listener then adds the copy action again.
    manager.setRemoveAllWhenShown(true);
    manager.addMenuListener(new IMenuListener() {
      public void menuAboutToShow(IMenuManager manager) {
        manager.add(copyAction);
      }
    });
    // The copy action follows the tree selection so it knows what to copy.
    fTreeViewer.addSelectionChangedListener(copyAction);
    Menu contextMenu = manager.createContextMenu(fTreeViewer.getControl());
    fTreeViewer.getControl().setMenu(contextMenu);
    fTreeViewer.getControl().addKeyListener(new KeyAdapter() {
      public void keyReleased(KeyEvent evt) {
        // ctrl-insert copies the selection
        if (evt.keyCode == SWT.INSERT && (evt.stateMask & SWT.CTRL) > 0) copyAction.run();
      }
    });
  }
  
  protected Control createContents(Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout();
    composite.setLayout(layout);
    GridData data = new GridData(GridData.VERTICAL_ALIGN_CENTER);
    data.grabExcessHorizontalSpace = true;
    composite.setLayoutData(data);
    createTopLabels(composite);
    addSeparator(composite);
    createLogViewer(composite);
    noDefaultAndApplyButton();
    // Closing the dialog marks the progress part canceled, so a fill of the tree that is still
    // running can stop if it checks the monitor.
    getShell().addShellListener(new ShellAdapter() {
      public void shellClosed(ShellEvent e) {
        if (fMonitorPart != null && !fMonitorPart.isCanceled()) {
          fMonitorPart.setCanceled(true);
        }
      }
    });
    Dialog.applyDialogFont(composite);
    return composite;
  }
  
  protected void contributeButtons(Composite parent) {
    fMonitorPart = new ProgressPart(this, parent, new GridLayout());
    fMonitorPart.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    ((GridLayout)parent.getLayout()).numColumns++;
    parent.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    // Runs in the forked context. It gives the progress part to the content provider before
    // setInput, so the provider can report progress while it builds the tree.
    final IRunnableWithProgress op = new IRunnableWithProgress() {
      public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        if (getControl().isDisposed()) return;  
        fContentProvider.setProgressMonitor(fMonitorPart);
        fTreeViewer.setInput(getElement());
      }
    };
    // Posted with asyncExec so that filling starts after the dialog has finished building. A
    // failure is printed and then reported to the user through the plugin's error handler.
    fMonitorPart.getDisplay().asyncExec(new Runnable() {
      public void run() {
          try {
              LogEntryPropertyPage.this.run(true, true, op);
          } catch (Exception e) {
            e.printStackTrace();
            DbEditPlugin.handleError(getShell(), SharedMessages.getString("error_occurred"), e);
          }
      }
    });
  }
  
  public void dispose() {
    if (fClipboard != null) fClipboard.dispose();
    super.dispose();
  }

  /**
   * Runs op through ModalContext with the progress part as its monitor and shows a wait cursor on
   * the shell meanwhile; does nothing if the page's control is already disposed.
   */
  public void run(boolean fork, boolean cancelable, IRunnableWithProgress op) throws InvocationTargetException, InterruptedException {
    if (getControl().isDisposed()) return;
    
    Cursor cursor = new Cursor(getShell().getDisplay(), SWT.CURSOR_WAIT);
    Shell shell = getShell();
    shell.setCursor(cursor);
    try {
      ModalContext.run(op, fork, fMonitorPart, getShell().getDisplay());
    }
    finally {
      // The shell may close while the operation runs, so the cursor is reset only if the shell
      // still exists; the cursor itself is always disposed.
      if (!shell.isDisposed()) {
        shell.setCursor(null);
      }
      cursor.dispose();
    }
  }
}
