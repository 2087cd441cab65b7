package dbedit.ui.editor.table;

/**
 * Interface to enable status updates.
 */
public interface IStatusUpdater {
	/**
	 * Updates the status to be displayed to the user.
	 * @param kind The kind of the message.
	 * @param message The message.
	 */
	public void updateStatus(int kind, String message);
}
