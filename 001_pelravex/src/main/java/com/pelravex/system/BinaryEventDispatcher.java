package com.pelravex.system;

import java.nio.ByteBuffer;

/**
 * Implementers of this interface receive events from system objects
 */
public interface BinaryEventDispatcher {
    /**
     * Called with an event code and its raw payload as a ByteBuffer.
     */
    public boolean dispatch (int event, ByteBuffer data);
}
