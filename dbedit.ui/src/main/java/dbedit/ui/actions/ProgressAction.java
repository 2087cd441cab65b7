package dbedit.ui.actions;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.core.runtime.Assert;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.PartEventAction;

/**
 * An action that has an icon animation. The animation is done by a
 * daemon thread that cycles through the image descriptors while the
 * action is active.
 */
public abstract class ProgressAction extends PartEventAction {
    /**
     * Map of monitor keys (by default the active part)
     * to their IProgressMonitors.
     */
    protected Map fMonitors;
    /**
     *  Indicates if the animation thread
     *  is running.
     */
    protected boolean fRunning;
    /**
     * The image descriptors used in the animation.
     */
    private ImageDescriptor[] fDescriptors;

    /**
     * Inner thread class used for the icon animation.
     * There is only ONE instance of this Thread
     * per ProgressAction.
     */
    private class Updater implements Runnable {
        /**
         * Starts at 0 and is advanced before use, so with 3 images the frames run 1, 2, 0, 1, and
         * so on.
         */
        private int index;

        Updater() {
        }
        public void run() {
            // isActive is !isEnabled, so the loop ends once update enables the action, meaning a
            // monitor exists and is not canceled.
            while (isActive()) {
                ++index;
                if (index >= fDescriptors.length) {
                    index = 0;
                }
                setImageDescriptor(fDescriptors[index]);
                try {
                    // About 100 ms per frame.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                // Re-evaluates enablement every frame, and that decides whether the loop
                // continues.
                update();
            }
            // After the loop, clears the flag and restores the base image.
            fRunning = false;
            setImageDescriptor(fDescriptors[0]);
        }
    }

    /**
     * Constructor.
     * @param text the Action text
     * @param monitors the Map of IProgressMonitors and objects to animate
     * @param idescriptor the base image
     */
    public ProgressAction(String text, Map monitors, ImageDescriptor idescriptor) {
        this(text, monitors, new ImageDescriptor[] { idescriptor });
    }
    /**
     * Constructor.
     * @param text the Action text
     * @param monitors the Map of IProgressMonitors and objects to animate
     * @param idescriptors the array of image descriptors
     */
    public ProgressAction(
        String text,
        Map monitors,
        ImageDescriptor[] idescriptors) {
        super(text);
        Assert.isNotNull(monitors);
        Assert.isNotNull(idescriptors);
        // At least one image is required so that fDescriptors[0] can serve as the base image.
        Assert.isTrue(idescriptors.length > 0);
        fMonitors = monitors;
        fDescriptors = idescriptors;
        setImageDescriptor(fDescriptors[0]);
    }

    /* @see PartEventAction#partActivated */
    public void partActivated(IWorkbenchPart part) {
        super.partActivated(part);
        update();
    }

    /**
     * Enables the action while the current monitor
     * exists and is not canceled.
     */
    public void update() {
        IProgressMonitor monitor = getMonitor();
        setEnabled(monitor != null && !monitor.isCanceled());
    }

    /**
     * Should return true while the animation loop
     * is running, and false otherwise.
     * @return boolean
     */
    protected boolean isActive() {
        return !isEnabled();
    }

    /**
     * Gets the current IProgressMonitor key.
     * @return the active part, used as the IProgressMonitor key
     */
    protected Object getMonitorKey() {
        // Keyed by the active part, so each part has its own monitor.
        return getActivePart();
    }

    /**
     * Gets the current IProgressMonitor.
     * @return IProgressMonitor the current IProgressMonitor
     */
    public IProgressMonitor getMonitor() {
        Object key = getMonitorKey();
        return (IProgressMonitor) fMonitors.get(key);
    }
    
    /**
     * Starts the image animation if there is more than
     * one image available and the animation isn't already
     * running.
     */
    protected void startProcess() {
        // With a single image there is nothing to animate and no thread is started.
        if (fDescriptors.length > 1) {
            if (!fRunning) {
                fRunning = true;
                Thread thread = new Thread(new Updater(), "IconUpdater");
                // Daemon so the animation thread never keeps the JVM alive.
                thread.setDaemon(true);
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
            }
        }
    }
    

    /**
     * Stops the image animation.
     */
    protected void stopProcess() {
        // Only clears the flag; a running Updater loop is governed by isActive, not by this flag.
        this.fRunning = false;
    }
}
