/*
 * Provides an abstract Eclipse view that shows its content above a status line and runs long
 * operations through ModalContext, using the status line's progress monitor. createStatusLine must
 * be called first: it installs DynamicLayout and creates the StatusLineManager control that the
 * layout, run and doRun all use. While an operation runs, fStatusVisible is true, and further run
 * calls are queued on waiter threads. These block on the status line manager until doRun's finally
 * block clears the flag and calls notifyAll, then call run again on the UI thread. fQueueCount
 * counts those waiters, so controls are re-enabled only when it is zero.
 */
package dbedit.ui.views;

import dbedit.ui.internal.MessageDialogWithPreference;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.ui.part.ViewPart;

/**
  * Base class for views that need a status line
  * and a progress monitor for long lasting operations
  */
public abstract class ProgressView extends ViewPart implements IRunnableContext {
	/**
	* Layout used for the view.
	*/
	protected static class DynamicLayout extends Layout {

		final ProgressView progressView;

		protected DynamicLayout(ProgressView progressView) {
			this.progressView = progressView;
		}

		protected Point computeSize(
			Composite composite,
			int wHint,
			int hHint,
			boolean flushCache) {
			Control[] children = composite.getChildren();
			// The preferred size is that of the last child alone, and the hints are ignored; a
			// composite with no children fails here with an index of -1.
			return children[children.length - 1].computeSize(
				-1,
				-1,
				flushCache);
		}

		protected void layout(Composite composite, boolean flushCache) {
			Rectangle clArea = composite.getClientArea();
			// The content control is whichever child is not the status line control.
			Control control =
				getOtherControl(
					progressView.fStatusLineManager.getControl());
			// While hidden, the status height stays 0, so the content fills the whole area; with a
			// client height of 400 and a status height of 24, content gets 0 to 376 and the status
			// line gets 376 to 400.
			int statusHeight = 0;
			if (progressView.fStatusVisible) {
				statusHeight =
					progressView
						.fStatusLineManager
						.getControl()
						.computeSize(
						-1,
						-1)
						.y;
			}
			control.setBounds(
				0,
				0,
				clArea.width,
				clArea.height - statusHeight);
			if (progressView.fStatusLineManager != null)
				progressView
					.fStatusLineManager
					.getControl()
					.setBounds(
					0,
					clArea.height - statusHeight,
					clArea.width,
					statusHeight);
		}

		protected Control getOtherControl(Control control) {
			// If the parent has only one child, the given control itself is returned.
			Control[] controls = control.getParent().getChildren();
			return controls.length > 1
				? (
					controls[0] != control
						? controls[0]
						: controls[1])
				: control;

		}

	}

	// should the status line be visible
	protected volatile boolean fStatusVisible;

	// prgress monitor elements
	private StatusLineManager fStatusLineManager;

	/**
	 * The number of waiter threads queued behind the running operation.
	 */
	private int fQueueCount;

	private boolean fCancelEnabled;

	/**
	 * Must run before run or doRun, since both dereference fStatusLineManager.
	 */
	protected void createStatusLine(Composite parent) {
		parent.setLayout(new DynamicLayout(this));
		fStatusLineManager = new StatusLineManager();
		fStatusLineManager.createControl(parent);
	}

	/**
	 * Enables or disables all widgets of this view.
	 */
	protected abstract void enableControls(boolean enable);

	/*
	 * @see IRunnableContext#run(boolean, boolean, IRunnableWithProgress)
	 */
	public void run(
		final boolean fork,
		final boolean cancelable,
		final IRunnableWithProgress runnable)
		throws InvocationTargetException, InterruptedException {
		if (fStatusVisible) {
			fQueueCount++;
			// More than ten queued calls ask for confirmation, which can be remembered under the
			// given preference key; declining undoes the increment and drops the call.
			if (fQueueCount > 10
				&& !MessageDialogWithPreference.openConfirm(
					getSite().getShell(),
					ViewsMessages.getString("ProgressView.0"),
					ViewsMessages.getString("ProgressView.1"),
					"sql_repeated_fork")) {
				fQueueCount--;
				return;
			}
			final Display display = getSite().getShell().getDisplay();
			// wait until the running operation has finished, then run this one
			(new Thread(new Runnable() {
				public void run() {
					// Rechecking the flag after each wake keeps timeouts and spurious wakeups from
					// ending the wait early.
					while (fStatusVisible) {
						synchronized (fStatusLineManager) {
							try {
								// Woken by notifyAll at the end of doRun, or every 10 seconds to
								// recheck; an interrupt stops waiting early.
								fStatusLineManager.wait(10000);
							} catch (InterruptedException e) {
								break;
							}
						}
					}
					display.syncExec(new Runnable() {
						public void run() {
							--fQueueCount;
							try {
								// Calling run rather than doRun queues this call again if another
								// operation started first; exceptions are only printed.
								ProgressView.this.run(fork, cancelable, runnable);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}, "Waiter-" + fQueueCount))
				.start();
		} else {
			doRun(fork, cancelable, runnable);
		}
	}

	/**
	 * Calls the worker.
	 */
	private void doRun(
		final boolean fork,
		final boolean cancelable,
		final IRunnableWithProgress runnable)
		throws InvocationTargetException, InterruptedException {

		// Set before anything else, so that concurrent run calls queue instead of overlapping.
		fStatusVisible = true;
		fQueueCount = 0;

		final Runnable layoutOp = new Runnable() {
			public void run() {
				fStatusLineManager.getControl().getParent().layout();
			}
		};
		fStatusLineManager.setCancelEnabled(cancelable);
		// The relayout that shows the status line is delayed one second, so short operations never
		// display it; the finally block cancels it with -1.
		fStatusLineManager.getControl().getDisplay().timerExec(1000, layoutOp);

		Control control =
			getSite().getShell().getDisplay().getFocusControl();
		enableControls(false);
		// Re-enabled after enableControls(false), so the cancel button stays usable.
		fStatusLineManager.getControl().setEnabled(true);
		try {
			ModalContext.run(
				runnable,
				fork,
				fStatusLineManager.getProgressMonitor(),
				getSite().getShell().getDisplay());
		} finally {
			// Clearing the flag in finally releases the waiters even when the runnable throws.
			fStatusVisible = false;
			synchronized (fStatusLineManager) {
				fStatusLineManager.notifyAll();
			}
			// When waiters are queued, controls stay disabled for the next operation.
			if (fQueueCount == 0) {
				enableControls(true);
				fStatusLineManager.getControl().getDisplay().timerExec(
					-1,
					layoutOp);
				fStatusLineManager.getControl().getParent().layout();
			}
		}
		if (control != null) {
			System.err.println("setting focus to:" + control);
			control.setFocus();
		}
	}

	public void setCancelEnabled(boolean cancelEnabled) {
		fCancelEnabled = cancelEnabled;
	}

}
