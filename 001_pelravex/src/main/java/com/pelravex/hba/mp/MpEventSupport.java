package com.pelravex.hba.mp;

import javax.swing.event.EventListenerList;

/**
 * Provides support for multipath event listeners.  This class owns the
 * actual {@code EventListenerList} and the {@code EventListener}s.
 */
public class MpEventSupport
{
    private final EventListenerList listeners = new EventListenerList();
    private final MpIoctlSupport source;

    /**
     * Constructs a new {@code MpEventSupport} using the specified source.
     * @param source The {@code MpIoctlSupport} that will be the source of all
     * events posted via {@link #fireMpEvent(int, Object)}.
     */
    public MpEventSupport(MpIoctlSupport source) { this.source = source; }

    /**
     * See {@link MpIoctlSupport#addMpEventListener(MpIoctlSupport.EventListener)}.
     */
    public void addMpEventListener(MpIoctlSupport.EventListener l)
    { listeners.add(MpIoctlSupport.EventListener.class, l); }

    /**
     * See {@link MpIoctlSupport#removeMpEventListener(MpIoctlSupport.EventListener)}.
     */
    public void removeMpEventListener(MpIoctlSupport.EventListener l)
    { listeners.remove(MpIoctlSupport.EventListener.class, l); }

    /**
     * Fires a new multipath event, with the specified code and optional
     * argument.  The event's source is the {@code MpIoctlSupport} provided to
     * the constructor.
     * @param type Indicates the type of event that occurred.  As defined by
     * {@link MpIoctlSupport.EventListener}.
     * @param arg An optional context-specific argument.
     */
    public void fireMpEvent(int type, Object arg)
    {
        // getListeners returns a copy, so adding or removing a listener during dispatch does not
        // change the current round. An exception from one listener skips the ones after it.
        MpIoctlSupport.EventListener[] listeners =  (MpIoctlSupport.EventListener[])
            this.listeners.getListeners(MpIoctlSupport.EventListener.class);

        for (int i = 0; i < listeners.length; i++)
            listeners[i].eventReceived(source, type, arg);
    }
}
