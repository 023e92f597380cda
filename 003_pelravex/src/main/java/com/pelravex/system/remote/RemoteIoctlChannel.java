package com.pelravex.system.remote;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Future;

/**
 * An ioctl channel over the agent protocol; each ioctl is one task made by {@link #newTask}.
 *
 * @param <C> the command structure of the tasks
 */
abstract class RemoteIoctlChannel<C extends Struct<C>> implements AsyncIoctlChannel {

    private final ProtocolProvider provider;

    RemoteIoctlChannel(ProtocolProvider provider) {
        this.provider = provider;
    }

    /** Makes the task that carries one ioctl. */
    protected abstract IoctlTask<C> newTask(ByteBuffer ioctl);

    @Override
    public AsyncIoctlTask asyncIoctl(ByteBuffer ioctl) throws IOException {
        Future<IoctlTask<C>> future = provider.dispatch(newTask(ioctl));
        return new AsyncIoctlTask(future);
    }

    @Override
    public void asyncComplete(AsyncIoctlTask task) throws IOException {
        try {
            provider.completeInterruptibly(task.future);
        }
        catch (InterruptedException ie) {
            // The flag is restored, and the caller sees an I/O failure.
            Thread.currentThread().interrupt();
            IOException ioe = new InterruptedIOException("The ioctl was interrupted");
            ioe.initCause(ie);
            throw ioe;
        }
        catch (CfgdException e) {
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
    }
}
