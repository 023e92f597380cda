package com.pelravex.system;

/**
 * The byte count is a Number and the handle an untyped Object, so implementations must cast them.
 */
public interface IONotificationDispatcher {

    /**
     * Dispatch successful reads and writes back to our objects
     */
    public boolean dispatch (Number bytes, Object handle);
}
