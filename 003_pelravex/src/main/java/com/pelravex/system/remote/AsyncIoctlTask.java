package com.pelravex.system.remote;

import java.util.concurrent.Future;

/**
 * An ioctl sent on an {@link AsyncIoctlChannel} and not yet completed. Hand it to the channel's
 * {@code asyncComplete} to wait for the answer.
 */
public final class AsyncIoctlTask {

    final Future<? extends DefaultTask<?>> future;

    AsyncIoctlTask(Future<? extends DefaultTask<?>> future) {
        this.future = future;
    }

    public boolean isDone() {
        return future.isDone();
    }
}
