/*
 * Keeps a separate back/forward history for each tree input, while callers see a single FrameList.
 * The histories sit in a map keyed by input, and the root history is this object itself, stored
 * under its initial input. setActive saves the viewer's expansion and selection into the outgoing
 * frame and creates a history for an unknown key through add. It then fires a currentFrame change
 * to the listeners held here, which are also copied onto every added list. Navigation calls go to
 * the active list. The nested frame source reapplies a shown frame's selection and expansion after
 * update jobs finish.
 */
package dbedit.ui.views.internal;

import dbedit.ui.DbElementContentProvider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.views.framelist.Frame;
import org.eclipse.ui.views.framelist.FrameList;
import org.eclipse.ui.views.framelist.TreeFrame;
import org.eclipse.ui.views.framelist.TreeViewerFrameSource;

public class MultiFrameList extends FrameList {
    /**
     * Maps each tree input key to its FrameList. The constructor stores this object here under its
     * initial input, and remove refuses to drop that entry.
     */
    private Map frameLists = new HashMap();
    /**
     * Holds the property listeners registered on this object. add copies them to each new list,
     * and firePropertyChange notifies them directly instead of using the inherited listener
     * handling.
     */
    private ListenerList listenerList = new ListenerList();
    /**
     * The list that navigation calls are forwarded to. When it is this object, the inherited
     * FrameList behaviour runs instead.
     */
    private FrameList active;
    
    /**
     * Frame source that, after showing a frame, reapplies that frame's selection and expansion
     * once an update job carrying the DbElementContentProvider.UPDATE_IDENTIFIER property
     * finishes.
     */
    private static class FrameSource extends TreeViewerFrameSource {
        /**
         * Not static, so it can reach the enclosing source's viewer and register a follow-up
         * listener. It is registered with the global job manager, so it hears about every job and
         * filters them itself.
         */
        private class JobChangeListener implements IJobChangeListener {
            /**
             * Absolute deadline in milliseconds. It is checked only when an unrelated job
             * finishes, so a matching update job still restores the frame after the deadline.
             * Example: a listener created at t with timeout 10000 unregisters when a foreign job
             * ends at t+12000.
             */
            private long removeTime;
            private TreeFrame frame;
            
            public JobChangeListener(TreeFrame frame, long timout) {
                this.frame = frame;
                removeTime = System.currentTimeMillis() + timout;
            }
            
            /**
             * Compares the viewer's selection and expanded elements with the frame's after
             * restoring. Arrays.equals compares element by element in order, so the same elements
             * in a different order also count as a difference.
             */
            private boolean shouldAddAgain(AbstractTreeViewer viewer) {
                return !viewer.getSelection().equals(frame.getSelection()) 
                        || !Arrays.equals(viewer.getExpandedElements(), frame.getExpandedElements());
            }
            
            /* (non-Javadoc)
             * @see org.eclipse.core.runtime.jobs.IJobChangeListener#aboutToRun(org.eclipse.core.runtime.jobs.IJobChangeEvent)
             */
            public void aboutToRun(IJobChangeEvent event) {
            }

            /* (non-Javadoc)
             * @see org.eclipse.core.runtime.jobs.IJobChangeListener#awake(org.eclipse.core.runtime.jobs.IJobChangeEvent)
             */
            public void awake(IJobChangeEvent event) {
            }

            /* (non-Javadoc)
             * @see org.eclipse.core.runtime.jobs.IJobChangeListener#done(org.eclipse.core.runtime.jobs.IJobChangeEvent)
             */
            public void done(IJobChangeEvent event) {
                // An unrelated job or a disposed tree leaves the viewer untouched. The listener
                // unregisters only once its deadline has passed; until then it keeps waiting for
                // an update job.
                if (!isOurJob(event.getJob()) || getViewer().getControl().isDisposed()) {
                    if (System.currentTimeMillis() > removeTime)
                        removeJobChangeListener();
                    return;
                }
                
                AbstractTreeViewer viewer = getViewer();
                // Selection is restored first, with reveal, and expansion second, both from the
                // stored frame.
                viewer.setSelection(frame.getSelection(), true);
                viewer.setExpandedElements(frame.getExpandedElements());
                
                // Each listener restores the frame at most once. If the viewer still differs from
                // the frame, a new listener with a 2000 ms window waits for the next update job.
                removeJobChangeListener();
                if (shouldAddAgain(viewer))
                    addJobChangeListener(frame, 2000);
            }

            /* (non-Javadoc)
             * @see org.eclipse.core.runtime.jobs.IJobChangeListener#running(org.eclipse.core.runtime.jobs.IJobChangeEvent)
             */
            public void running(IJobChangeEvent event) {
            }

            /* (non-Javadoc)
             * @see org.eclipse.core.runtime.jobs.IJobChangeListener#scheduled(org.eclipse.core.runtime.jobs.IJobChangeEvent)
             */
            public void scheduled(IJobChangeEvent event) {
            }

            /* (non-Javadoc)
             * @see org.eclipse.core.runtime.jobs.IJobChangeListener#sleeping(org.eclipse.core.runtime.jobs.IJobChangeEvent)
             */
            public void sleeping(IJobChangeEvent event) {
            }

            /**
             * A job counts as an update job only if it has a non-null value for the
             * UPDATE_IDENTIFIER property.
             */
            private boolean isOurJob(Job job) {
                if (job.getProperty(DbElementContentProvider.UPDATE_IDENTIFIER) != null)
                    return true;
                return false;
            }

            /**
             * Detaches from the global job manager. Without this, each listener would go on
             * receiving every later job.
             */
            private void removeJobChangeListener() {
                Job.getJobManager().removeJobChangeListener(this);
            }
        }
        
        public FrameSource(AbstractTreeViewer viewer) {
            super(viewer);
        }
        
        /**
         * The timeout limits how long the new listener keeps waiting while only unrelated jobs
         * finish.
         */
        private void addJobChangeListener(TreeFrame frame, long timout) {
            Job.getJobManager().addJobChangeListener(new JobChangeListener(frame, timout));
        }

        /* (non-Javadoc)
         * @see org.eclipse.ui.views.framelist.TreeViewerFrameSource#frameChanged(org.eclipse.ui.views.framelist.TreeFrame)
         */
        protected void frameChanged(TreeFrame frame) {
            // The superclass shows the frame first; the 10000 ms listener then reapplies the same
            // state after the next update job.
            super.frameChanged(frame);
            
            addJobChangeListener(frame, 10000);
        }
    }
    
    /**
     * constructor
     */
    public MultiFrameList(AbstractTreeViewer viewer) {
        // This source is handed to every list created through setActive. connectTo(this) makes the
        // root list its first client.
        super(new FrameSource(viewer));
        ((FrameSource) getSource()).connectTo(this);
        // Must happen before the next line, because getCurrentFrame forwards to active and would
        // dereference null.
        active = this;
        // The root history is keyed by the input of its current frame.
        frameLists.put(((TreeFrame) getCurrentFrame()).getInput(), this);
    }
    
    /**
     * Switches which history is shown. Passing the active list's key returns without firing an
     * event; an unknown key gets a new list from add.
     */
    public void setActive(Object key) {
        FrameList newList = (FrameList) frameLists.get(key);
        if (newList == active)
            return;
        
        TreeFrame prevFrame = null;
        if (active != null) {
            // The outgoing frame records the live viewer state, so switching back to this key can
            // restore its expansion and selection.
            prevFrame = (TreeFrame) active.getCurrentFrame();
            // store current state
            TreeViewerFrameSource source = (TreeViewerFrameSource) getSource();
            prevFrame.setExpandedElements(source.getViewer().getExpandedElements());
            prevFrame.setSelection(source.getViewer().getSelection());
        }
        
        if (newList == null) {
            FrameSource source = (FrameSource) getSource();
            // A new history starts with the key as its input and empty expansion and selection.
            newList = add(key, source);
        }
        
        // in case the frame hasn't been initialized, do so
        TreeFrame frame = (TreeFrame) active.getCurrentFrame();
        if (frame.getExpandedElements() == null) {
            frame.setExpandedElements(new Object[0]);
            frame.setSelection(StructuredSelection.EMPTY);
        }
        
        // active changes only after the outgoing frame has been saved. getCurrentFrame therefore
        // already reports the new list's frame when listeners handle the event. prevFrame is null
        // if no list was active.
        active = newList;
        
        // broadcast this change
        firePropertyChange(new PropertyChangeEvent(
                newList, "currentFrame", 
                prevFrame, newList.getCurrentFrame()));
    }
    
    public FrameList getActive() {
        return active;
    }
    
    /**
     * The root list can never be removed. A removed list has the listeners of this object
     * detached, so it stops notifying them.
     */
    public void remove(Object key) {
        if (frameLists.get(key) == this)
            return;
        
        FrameList list = (FrameList) frameLists.remove(key);
        if (list == null)
            return;
        
        // remove the listeners
        Object[] listeners = listenerList.getListeners();
        for (int i = 1; i < listeners.length; ++i)
            list.removePropertyChangeListener((IPropertyChangeListener) listeners[i]);
    }
    
    /**
     * Returns the existing list for a known key, so adding the same key twice yields one history.
     * A new list's first frame gets the key as input and an empty expansion and selection. The
     * list is then stored, the source is connected to it and the listeners of this object are
     * added to it.
     */
    public FrameList add(Object key, FrameSource source) {
        FrameList list = (FrameList) frameLists.get(key);
        if (list != null)
            return list;
        
        list = new FrameList(source);
        // init with input
        ((TreeFrame) list.getCurrentFrame()).setInput(key);
        // init so that views listen to selection changes
        ((TreeFrame) list.getCurrentFrame()).setExpandedElements(new Object[0]);
        ((TreeFrame) list.getCurrentFrame()).setSelection(StructuredSelection.EMPTY);
        
        frameLists.put(key, list);
        source.connectTo(list);
        
        // register all existing property listeners
        Object[] listeners = listenerList.getListeners();
        for (int i = 1; i < listeners.length; ++i)
            list.addPropertyChangeListener((IPropertyChangeListener) listeners[i]);
        
        return list;
    }
    
    /**
     * Every listener registered on this object receives every event fired through it, whichever
     * list the event names as its source.
     */
    protected void firePropertyChange(PropertyChangeEvent event) {
        Object[] listeners = listenerList.getListeners();
        for (int i = 0; i < listeners.length; ++i) {
            ((IPropertyChangeListener) listeners[i]).propertyChange(event);
        }
    }
    
    public void addPropertyChangeListener(IPropertyChangeListener listener) {
        listenerList.add(listener);
    }

    /**
     * dispose sets the listener list to null; this check turns a later removal into a no-op.
     */
    public void removePropertyChangeListener(IPropertyChangeListener listener) {
        if (listenerList != null)
            listenerList.remove(listener);
    }
    
    // forwarding methods
    
    public void back() {
        // The check for this prevents recursion: calling active.back() while active is this would
        // re-enter this override endlessly. The same reasoning applies to each forwarding method
        // below.
        if (active == this)
            super.back();
        else
            active.back();
    }
    
    public void forward() {
        if (active == this)
            super.forward();
        else
            active.forward();
    }

    public void gotoFrame(Frame frame) {
        if (active == this)
            super.gotoFrame(frame);
        else
            active.gotoFrame(frame);
    }
    
    public Frame getFrame(int index) {
        return active == this ? super.getFrame(index) : active.getFrame(index);
    }
    
    public void setCurrentIndex(int index) {
        if (active == this)
            super.setCurrentIndex(index);
        else
            active.setCurrentIndex(index);
    }
    
    public Frame getCurrentFrame() {
        return active == this ? super.getCurrentFrame() : active.getCurrentFrame();
    }

    public int getCurrentIndex() {
        return active == this ? super.getCurrentIndex() : active.getCurrentIndex();
    }
    
    /**
     * Drops all listeners and histories. Afterwards add, setActive and addPropertyChangeListener
     * would dereference the nulled fields.
     */
    public void dispose() {
        listenerList.clear();
        frameLists.clear();
        listenerList = null;
        frameLists = null;
    }
}
