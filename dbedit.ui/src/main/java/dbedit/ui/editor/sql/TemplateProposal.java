/*
 * Content-assist proposal that replaces the typed range with a template's stripped text. It then
 * starts a PositionManager over the inserted range with the block offsets paired to their position
 * values. The list entry shows name and description, and the extra info shows the preview with its
 * blocks.
 */
package dbedit.ui.editor.sql;

import dbedit.ui.DbEditPlugin;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public class TemplateProposal implements ICompletionProposal {
  
  private Image            image;
  private Template         template;
  private int              replacementOffset;
  private int              replacementLength;
  private ITextViewer      viewer;
  
  public TemplateProposal(int replacementOffset, int replacementLength, Image image, Template template, ITextViewer viewer) {
    this.image            = image;
    this.replacementOffset = replacementOffset;
    this.replacementLength = replacementLength;
    this.template          = template;
    this.viewer            = viewer;
  }
  
  public void apply(IDocument document) {
    String   text               = template.getText();
    int[]    indizes            = template.getIndizes();
    int[]    positions          = new int[indizes.length];
    Template.ContextVariable[] variables = template.getVariables("position");
    // The i-th 'position' variable is read for the i-th block offset, so a template with fewer
    // position variables than blocks throws here, before the document is changed.
    for (int i = 0; i < indizes.length; i++)
      positions[i] = ((Integer)variables[i].getValue()).intValue();
    // A bad location is ignored silently; any other failure goes to DbEditPlugin.handleError with
    // the viewer's shell.
    try {
      document.replace(replacementOffset, replacementLength, text);
      viewer.revealRange(replacementOffset, replacementLength);
      // The inserted range ends at replacementOffset plus the length of the stripped text.
      new PositionManager(viewer, replacementOffset, replacementOffset + text.length(), indizes, positions).start();
    } catch (BadLocationException e) {
    } catch (Exception e) {
      DbEditPlugin.handleError(viewer.getTextWidget().getShell(), new StringBuffer("Cannot apply template <").append(template.getName()).append(">").toString(), e);
    }
  }
  
  public Point getSelection(IDocument document) {
    // Returning null leaves the selection unchanged, as ICompletionProposal allows.
    return null;
  }
  
  public String getAdditionalProposalInfo() {
    return template.getPreview();
  }
  
  public String getDisplayString() {
    // String.valueOf keeps a null name printable as 'null'.
    return new StringBuffer(String.valueOf(template.getName())).append(" - ").append(template.getDescription()).toString();
  }
  
  public Image getImage() {
    return image;
  }
  
  public IContextInformation getContextInformation() {
    return new IContextInformation() {
      public String getInformationDisplayString() {
        return template.getName();
      }
      public String getContextDisplayString() {
        return template.getName();
      }
      public Image getImage() {
        return null;
      }
    };
  }
}
