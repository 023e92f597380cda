package com.pelravex.hba.mp;

import com.pelravex.hba.IoctlProvider;

/**
 * Implemented by a device driver that offers multipath control. Targets are only probed when the
 * parent's driver implements this.
 */
public interface MpIoctlSupport {
    /**
     * Define the path change event.
     */
    public final static int PATH_CHANGE_EVENT = 0;

    /**
     * Listener interface for multi-path events.
     */
    public interface EventListener extends java.util.EventListener {
        /**
         * The eventReceived method is called by a {@link MpIoctlSupport}
         * when a multi-path event occurs.
         *
         * @param source the device sending the event notice
         * @param type the type of event that occurred
         * @param data extra data provided by the event or null if none
         */
        public void eventReceived(MpIoctlSupport source, int type, Object data);
    }

    /**
     * Listeners are called through eventReceived. PATH_CHANGE_EVENT is the only event type this
     * interface defines.
     */
    public void addMpEventListener(EventListener listener);

    public void removeMpEventListener(EventListener listener);

    /**
     * Returns the MpIoctl provider that implements the multi-path
     * control interface.
     *
     * @return the MpIoctl provider
     */
    public IoctlProvider getMpProvider();

    /**
     * Returns the name of this device.
     *
     * @return the name of this device
     */
    public String getName();
}
