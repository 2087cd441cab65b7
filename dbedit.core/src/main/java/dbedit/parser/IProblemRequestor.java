package dbedit.parser;

/**
 * Receives the problems of a parse run.
 */
public interface IProblemRequestor {

	/**
	 * A parse run begins.
	 */
	public void start();

	/**
	 * A parse run has ended.
	 */
	public void finish();

	public void acceptProblem(IProblem problem);

	/**
	 * Answers whether problems are wanted at all.
	 */
	public boolean isActive();
}
