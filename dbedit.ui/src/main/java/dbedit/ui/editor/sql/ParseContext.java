/*
 * Holds the inputs of one parse run: the runnable context to run in, a problem requestor and mode,
 * and a document scope string with a database element scope. Each constructor chains to the
 * shorter one and adds its own fields. Anything not passed stays null, and mode stays 0.
 */
package dbedit.ui.editor.sql;

import dbedit.core.IDbElement;
import dbedit.parser.IProblemRequestor;

import org.eclipse.jface.operation.IRunnableContext;

/**
 * Class to hold relevant information needed for a parsing operation
 */
public class ParseContext
{
  private IProblemRequestor fProblemRequestor;
  private IDbElement fElementScope;	
  private String fDocumentScope;  
  private int fMode;
  private IRunnableContext fRunnableContext;
	
  public ParseContext(IRunnableContext runnableContext)
  {
    fRunnableContext = runnableContext;
  }

  public ParseContext(IRunnableContext runnableContext, IProblemRequestor problemRequestor, int mode)
  {
    this(runnableContext);
    fProblemRequestor = problemRequestor;
    fMode = mode;
  }

  public ParseContext(IRunnableContext runnableContext, String documentScope, IDbElement elementScope, IProblemRequestor problemRequestor, int mode)
  {	
    this(runnableContext, problemRequestor ,mode);
    fDocumentScope = documentScope;
    fElementScope = elementScope;
  }
	
  public String getDocumentScope()
  {
    return fDocumentScope;
  }
	
  public IDbElement getElementScope()
  {
    return fElementScope;
  }

  public int getMode()
  {
    return fMode;
  }
	
  public IProblemRequestor getProblemRequestor()
  {
    return fProblemRequestor;
  }
	
  public IRunnableContext getRunnableContext()
  {
    return fRunnableContext;
  }
}
