package dbedit.ui.editor.table;

/**
 * The progress listener method has to be implemented by all classes that are interested in tracking the progress of a
 * {@link GridComposite}.
 */
public interface IProgressListener {
	/**
	 * An {@link IProgressListener} could get a {@link ProgressEvent} from a {@link GridComposite} to be notified about
	 * it's progress.
	 */
	static final class ProgressEvent {
		/**
		 * This variable will be set from the {@link GridComposite} to indicate the current {@link ProgressEvent}.
		 */
		public int what;

		/**
		 * Constructor for {@link ProgressEvent}
		 */
		public ProgressEvent(int what) {
			// Meant to hold STARTED or ENDED. The constructor accepts any int, so listeners should
			// ignore other values.
			this.what= what;
		}
	}

	/**
	 * {@link ProgressEvent} that has {@link ProgressEvent#what} set to this value is invoked before the the
	 * {@link GridComposite} is doing a time intensive operation.
	 */
	static final int STARTED= 1;

	/**
	 * {@link ProgressEvent} that has {@link ProgressEvent#what} set to this value will be invoked after a time intensive
	 * operation was finished.
	 */
	static final int ENDED= 2;

	/**
	 * This method is invoked by a {@link GridComposite} when a time intensive operation is started or when it has
	 * finished doing so.
	 * 
	 * @param event
	 *            Container for a {@link ProgressEvent}.
	 */
	public void progressChanged(ProgressEvent event);
}
