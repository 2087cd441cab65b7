/*
 * Wraps a JFace SourceViewer set up for SQL editing, with the text font and an SQL configuration
 * that has reconciling and a parse context. It adds keyboard shortcuts for undo, redo, formatting
 * and content assist. handleVerifyKey stops the text widget from handling those Control chords
 * itself, and handleKeyPressed then runs the matching viewer operation.
 */
package dbedit.ui.internal;

import dbedit.ui.DbEditPlugin;
import dbedit.ui.TextTools;
import dbedit.ui.editor.sql.ParseContext;
import dbedit.ui.editor.sql.SQLSourceViewerConfiguration;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class SQLTextControl {

  private SourceViewer fViewer;
  
  public SQLTextControl(Composite parent) {
    // The default style scrolls both ways and has a border, with an empty parse context and the
    // plugin's shared text tools.
    this(parent, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER, new ParseContext(null), DbEditPlugin.getDefault().getTextTools()); 
  }
  
  public SQLTextControl(Composite parent, int style, ParseContext context, TextTools tools) {
    createControl(parent, style, context, tools);
  }
  
  protected void createControl(Composite parent, int style, ParseContext context, TextTools tools) {
    fViewer = new SourceViewer(parent, null, style);
    GridData data = new GridData(GridData.FILL_BOTH);
    // Expects the parent to use a grid layout; the viewer spans two of its columns.
    data.horizontalSpan = 2;
    fViewer.getControl().setLayoutData(data);
    fViewer.getControl().setFont(JFaceResources.getFontRegistry().get(JFaceResources.TEXT_FONT));
    SQLSourceViewerConfiguration configuration = new SQLSourceViewerConfiguration(tools);
    configuration.setContext(context);
    configuration.setUseReconciling(true);
    fViewer.configure(configuration);
    StyledText control = fViewer.getTextWidget();
    control.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        handleKeyPressed(e);
      }
    });
    control.addVerifyKeyListener(new VerifyKeyListener() {
      public void verifyKey(VerifyEvent e) {
        handleVerifyKey(e);
      }
    });
  }
  
  public StyledText getControl() {
    return fViewer.getTextWidget();
  }
  
  protected void handleVerifyKey(VerifyEvent evt) {
    // An event that another listener has already vetoed is left alone.
    if (!evt.doit) return;
    if ((evt.stateMask & SWT.CTRL) == 0) return;
    switch(evt.character) {
      case 25 : // ctrl-y
      case 26 : // ctrl-z
      case 6: // ctrl-f
      case ' ': // ctrl-space
        // Clearing doit keeps the widget from acting on the chord; Control-F is swallowed even
        // without Shift, in which case handleKeyPressed does nothing with it.
        evt.doit = false;
        break;
    }
  }
  
  protected void handleKeyPressed(KeyEvent evt) {
    if ((evt.stateMask & SWT.CTRL) == 0) return;
    switch(evt.character) {
      case 25 : // ctrl-y
        fViewer.doOperation(ITextOperationTarget.REDO); break;
      case 26 : // ctrl-z
        fViewer.doOperation(ITextOperationTarget.UNDO); break;
      case 6: // ctrl-f
        // Formatting needs Shift as well as Control.
        if ((evt.stateMask & SWT.SHIFT) > 0) {
          fViewer.doOperation(ISourceViewer.FORMAT);
        }
        break;
      case ' ': // ctrl-space
        fViewer.doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS); break;
    }
  }
  
  public void setEditable(boolean flag) {
    fViewer.setEditable(flag);
  }
  
  public void setText(String text) {
    // A null text gives an empty document; each call replaces the viewer's document.
    fViewer.setDocument(text != null ? new Document(text) : new Document());
  }
}
