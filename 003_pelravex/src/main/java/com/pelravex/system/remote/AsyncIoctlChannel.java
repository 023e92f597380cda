package com.pelravex.system.remote;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A channel to one of an adapter's ioctl interfaces on a host. An ioctl is sent with
 * {@link #asyncIoctl(ByteBuffer)}, which returns at once; {@link #asyncComplete(AsyncIoctlTask)}
 * waits for the answer, which then fills the ioctl buffer from its position up to its capacity:
 * the answer may be longer than the request.
 */
public interface AsyncIoctlChannel {

    /** True while the channel can carry ioctls. */
    boolean isAccessible();

    /**
     * Sends the buffer, from its position to its capacity, as an ioctl. The buffer must not be
     * touched until the ioctl is completed.
     */
    AsyncIoctlTask asyncIoctl(ByteBuffer ioctl) throws IOException;

    /**
     * Waits for the ioctl's answer. An error reported by the host, or an interruption, ends as
     * an IOException.
     */
    void asyncComplete(AsyncIoctlTask task) throws IOException;
}
