package dbedit.ui;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

/** Access to the plug-in's images and support for animated images painted on controls. */
public class Images {

    /** An animated image painted on a control by its own thread. */
    private static class AnimatedImage implements Runnable {

        // run() flag
        private boolean running;
        
        // background under the image and the animation frames
        private Image bgSnapshot;
        /**
         * images, delays and methods are parallel arrays with one entry per frame.
         */
        private Image[] images;
        /**
         * Delays are in hundredths of a second. run() multiplies by 10, so 50 sleeps 500 ms.
         */
        private int[] delays;
        private int[] methods;
        
        // the bounds that contains the image
        private Rectangle bounds;
        private Control control;
        
        // current state
        private int index = 0;
        
        // the handle identifying this image
        private int handle;
        
        // painter
        private Painter painter = new Painter();
        
        // counting number of threads (used for generated thread names)
        private static int threadCount;

        // the image info used when real data load fails
        private static final ImageData DEFAULT_IMAGE_DATA = new ImageData(6, 6, 1, new PaletteData(
            new RGB[] { new RGB(0xFF, 0, 0) }));

        // inner painter class
        private class Painter implements Runnable {
            Image image;
            int method;

            /**
             * The frame is composed off screen and copied in one step. With DM_FILL_BACKGROUND the
             * saved background goes under it, so the previous frame is covered.
             */
            public void run() {
                if ( !control.isDisposed() && control.isVisible()) {
                    Image off = new Image(control.getDisplay(), bounds.width, bounds.height);
                    GC gc = new GC(off);
                    if (method == SWT.DM_FILL_BACKGROUND) {
                        gc.drawImage(bgSnapshot, 0, 0);
                    }
                    gc.drawImage(image, 0, 0);
                    gc.dispose();
                    gc = new GC(control);
                    gc.drawImage(off, bounds.x, bounds.y);
                    gc.dispose();
                    off.dispose();
                } else {
                    // A hidden or disposed control ends the animation loop.
                    stop();
                }
            }

            public void dispose() {
                bgSnapshot.dispose();
            }
        };

        // global paint listener registered on all controls that has animated images embodiment.
        private static PaintListener paintListener = new PaintListener() {
            // On each repaint, this saves what the control drew under each of its animations,
            // restarts stopped ones, and paints the current frame on top.
            public void paintControl(PaintEvent e) {
                int n = animatedImages.size();
                for (int i = 0; i < n; i++) {
                    AnimatedImage image = (AnimatedImage) animatedImages.get(i);
                    if (image.control == e.widget) {
                        e.gc.copyArea(image.bgSnapshot, image.bounds.x, image.bounds.y);
                        if ( !image.running) {
                            image.start();
                        }
                        image.doPaint();
                    }
                }
            }
        };

        /**
         * Loads the frames of the given image file, to be painted on the control at the given
         * position. A small red placeholder is used if the file cannot be read.
         */
        public AnimatedImage(String file, Control control, int x, int y) {
            // load the frames
            ImageData[] data = null;
            try {
                // The file is resolved relative to the plug-in bundle root.
                URL url = new URL(DbEditPlugin.getDefault().getBundle().getEntry("/"), file);
                data = new ImageLoader().load(url.openStream());
            } catch (IOException e) {
                // Only an IOException falls back, to a single 6x6 frame.
                data = new ImageData[] { DEFAULT_IMAGE_DATA };
            }

            // create the frame images, delays and disposal methods
            images = new Image[data.length];
            delays = new int[data.length];
            methods = new int[data.length];
            for (int i = 0; i < data.length; i++) {
                images[i] = new Image(control.getDisplay(), data[i]);
                // A single still frame with no delay gets 10000, which is 100 seconds, so it is
                // not repainted continuously. Zero delays in multi-frame images stay 0.
                delays[i] = (data[i].delayTime==0 && data.length==1) ? 10000 : data[i].delayTime;
                methods[i] = data[i].disposalMethod;
            }

            // bounds and background snapshot
            this.control = control;
            // Bounds take the first frame's size. Every frame is drawn at their top-left corner.
            this.bounds = new Rectangle(x, y, data[0].width, data[0].height);
            // This is filled by the paint listener on each control repaint.
            this.bgSnapshot = new Image(control.getDisplay(), this.bounds.width, this.bounds.height);

            // paint listener
            control.removePaintListener(paintListener);
            // Removing before adding keeps the shared listener registered once per control, even
            // with several animations on it.
            control.addPaintListener(paintListener);

            // handle generating
            this.handle = threadCount + 1;
        }

        /**
         * Disposes all resources in the images.
         */
        public void dispose() {
            // stop thread
            stop();
            
            // disposes resources
            for (int i = 0; i < images.length; i++) {
                // Frames are cleared here. painter.dispose() then releases the background
                // snapshot.
                images[i].dispose();
                images[i] = null;
            }
            
            // disposes painter
            painter.dispose();
        }

        /**
         * Implements the thread's run() to paint the GIF images.
         */
        public void run() {
            // loops until stops is called
            while (running) {
                // the current frame
                int sleepTime = delays[index];
                
                // if the control is already disposed, disable the animation
                if (control.isDisposed()) {
                    // dispose() already clears running. The break leaves the loop at once.
                    dispose();
                    stop();
                    break;
                }

                // do the paint
                doPaint();

                // sleeps
                try {
                    // Example: a delay of 8 sleeps 80 ms.
                    Thread.sleep(sleepTime * 10);
                } catch (InterruptedException e) {
                    // An interrupt ends this thread at once.
                    return;
                }
                
                // advances the index
                index++;
                // Wraps back to the first frame, so the animation loops forever until stopped.
                if (index >= images.length) {
                    index = 0;
                }
            }
        }

        /**
         * Starts the animation by starting the thread.
         */
        public void start() {
            // Set before the thread starts so that its loop runs. Each call creates a new thread.
            running = true;
            Thread thread = new Thread(this, "Animator-" + (++threadCount));
            thread.start();
        }

        /**
         * Stops the animation.
         */
        public void stop() {
            // Only clears the flag. The thread exits after its current sleep and paint.
            running = false;
        }

        /**
         * Paints the frame.
         */
        private void doPaint() {
            painter.image = images[index];
            painter.method = methods[index];
            // syncExec blocks the animator thread until the UI thread has painted the frame.
            control.getDisplay().syncExec(painter);
        }
    };

    /**
     * Adds an animated image on the given control at the given position.  
     */
    public static int addAnimatedImage(String file, Control paintOn, int x, int y) {
        // The constructor registers the paint listener, and start() begins the thread.
        AnimatedImage image = new AnimatedImage(file, paintOn, x, y);
        animatedImages.add(image);
        image.start();
        
        // attach double click to stop the runner method of animated image
        paintOn.addMouseListener(doubleClickListener);
        // Pass this handle to removeAnimatedImage.
        return image.handle;
    }
    
    /** The double click listener */
    static MouseListener doubleClickListener = new MouseAdapter() {
        public void mouseDoubleClick(MouseEvent e) {
            int n = animatedImages.size();
            for (int i = 0; i < n; i++) {
                AnimatedImage image = (AnimatedImage) animatedImages.get(i);
                // The first image whose bounds contain the click is removed.
                if (image.bounds.contains(e.x, e.y)) {
                    // stop the run method of the image
                    removeAnimatedImage(image.handle);
                    // Removal shortens the list, so the loop must stop here.
                    break;
                }
            }
        }
    };

    /**
     * Removes the animated image from our list.
     * @param handle the handle
     */
    public static void removeAnimatedImage(int handle) {
        // removes from the list, stops the animation and restores the background
        for(int i=0, n=animatedImages.size(); i<n; i++) {
            AnimatedImage image = (AnimatedImage) animatedImages.get(i);
            if (image.handle == handle) {
                // The loop breaks right after removal, so the cached size n is never used past the
                // change.
                animatedImages.remove(i);
                image.control.removeMouseListener(doubleClickListener);
                image.stop();
                image.dispose();
                // The listener is detached while the area is repainted, so the restore shows the
                // control's own background without re-snapshotting or restarting animations. It is
                // reattached for other animations on the same control.
                image.control.removePaintListener(AnimatedImage.paintListener);
                image.control.redraw(image.bounds.x, image.bounds.y, image.bounds.width, image.bounds.height, false);
                image.control.update();
                image.control.addPaintListener(AnimatedImage.paintListener);
                break;
            }
        }
    }

    /**
     * Descriptors are cached by path. Failed lookups are not cached and are retried each time.
     */
    private static Map imageDescriptors = new HashMap();

    private static List animatedImages = new ArrayList();

    public static ImageDescriptor getEnabledImageDescriptor(String imageFile) {
        return getImageDescriptor("icons/full/clcl16/" + imageFile);
    }

    public static ImageDescriptor getDisabledImageDescriptor(String imageFile) {
        return getImageDescriptor("icons/full/dlcl16/" + imageFile);
    }

    public static ImageDescriptor getEnabledToolImageDescriptor(String imageFile) {
        return getImageDescriptor("icons/full/ctool16/" + imageFile);
    }

    public static ImageDescriptor getDisabledToolImageDescriptor(String imageFile) {
        return getImageDescriptor("icons/full/dtool16/" + imageFile);
    }

    /**
     * Retrieves and returns the ImageDescriptor registered the given key. This tries a simple URL
     * composition and falls back to the getMissingImageDescriptor() method of ImageDescriptor.
     */
    public static ImageDescriptor getImageDescriptor(String filePath) {
        // A null path is rejected.
        Assert.isNotNull(filePath);
        ImageDescriptor id = (ImageDescriptor) imageDescriptors.get(filePath);
        if (id != null) {
            return id;
        }
        try {
            // Any exception is logged, and the missing-image descriptor is returned instead.
            id = ImageDescriptor.createFromURL(new URL(DbEditPlugin.getDefault().getBundle().getEntry("/"), filePath));
            imageDescriptors.put(filePath, id);
            return id;
        } catch (Exception e) {
            DbEditPlugin.logError("Wrong image url " + filePath, e);
            return ImageDescriptor.getMissingImageDescriptor();
        }
    }

    /**
     * Returns the image for the given file from the plug-in's image registry,
     * creating and registering it if necessary.
     */
    public static Image getImage(String file) {
        // The plug-in's image registry owns these images. Callers must not dispose them.
        Image image = DbEditPlugin.getDefault().getImageRegistry().get(file);
        if (image == null) {
            image = getImageDescriptor(file).createImage();
            DbEditPlugin.getDefault().getImageRegistry().put(file, image);
        }
        return image;
    }

    public static Image getImage(ImageDescriptor descriptor) {
        return DbEditPlugin.getDefault().getImage(descriptor);
    }
    
}
