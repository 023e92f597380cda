package com.pelravex.system;

import java.beans.IntrospectionException;

/**
 * Implementers of this interface receive WMI events (Windows) from system objects.
 */
public interface WmiEventDispatcher {
    /**
     * Called with the inbound WMI event. Returns true if the event has been handled.
     */
    public boolean dispatch(WbemProxy proxy);

    /**
     * A wrapper around a native WBEM object.
     */
    public interface WbemProxy {
        /**
         * Returns the WMI class name of the object.
         */
        public String getClassName() throws IntrospectionException;

        /**
         * Returns the array property of the given name.
         */
        public Object getArray(String name) throws IntrospectionException;

        /**
         * Releases one reference to the native object.
         */
        public void release();
    }
}
