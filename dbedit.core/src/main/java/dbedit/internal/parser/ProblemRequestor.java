package dbedit.internal.parser;

import dbedit.parser.IProblem;
import dbedit.parser.IProblemRequestor;

/**
 * A proxy for <code>IProblemRequestor</code> that also carries the parser
 * options.
 */
class ProblemRequestor implements IProblemRequestor
{
	/**
	 * May be null, and then every call is a no-op.
	 */
	private IProblemRequestor delegate;
	/**
	 * Carries the parser options along with the problem callbacks.
	 */
	ParserOptions parserOptions;
	
	public ProblemRequestor(IProblemRequestor requestor, ParserOptions options)
	{
		this.delegate = requestor;
		this.parserOptions = options;
	}
	
	/**
	 * Starts the verification process.
	 */
	public void start()
	{
		if (delegate != null)
			delegate.start();
	}
	/**
	 * Finished the verification process.
	 */
	public void finish()
	{
		if (delegate != null)
			delegate.finish();
	}
	/**
	 * Passes a detected problem to the delegate.
	 * @param prob The new problem.
	 */
	public void acceptProblem(IProblem prob)
	{
		if (delegate != null)
			delegate.acceptProblem(prob);
	}
	/**
	 * Are the problems which may be accepted retrieved and used?
	 * @return true if active.
	 */
	public boolean isActive()
	{
		// With no delegate, problems are reported as not wanted.
		return delegate != null? delegate.isActive(): false;
	}
}
