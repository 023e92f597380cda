package com.pelravex.hba.event;

import java.util.EventListener;

/**
 * A <code>DataPathListener</code> receives notifications about the members
 * of a data path set, such that each defined listener method is specific to
 * a particular event type.<p>
 *
 * @see DataPathEvent
 * @see DataPathPropertyEvent
 */
public interface DataPathListener
    extends EventListener
{
    /**
     * Invoked when a member is added to the set.
     *
     * @param e the source event.
     */
    public void pathAdded(DataPathEvent e);

    /**
     * Invoked when a member is removed from the set.
     *
     * @param e the source event.
     */
    public void pathRemoved(DataPathEvent e);

    /**
     * Invoked when member's properties change.
     * The event instance contains both the new and previous states.
     *
     * @param e the source event.
     */
    public void pathChanged(DataPathPropertyEvent e);

}
