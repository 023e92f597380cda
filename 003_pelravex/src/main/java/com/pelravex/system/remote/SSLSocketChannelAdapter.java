/*
 * Puts NIO scattering and gathering channel methods over the blocking streams of a client
 * SSLSocket. Blocking socket calls run between begin and end of AbstractInterruptibleChannel, so
 * interrupting the thread during such a call closes the socket through implCloseChannel. connect
 * must succeed first, since it sets the stream fields that read and write need. Reads and writes
 * take separate locks so one reader and one writer can run at the same time, and connect holds
 * both. Socket errors are translated into the matching channel exceptions.
 */
package com.pelravex.system.remote;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.AlreadyConnectedException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.InterruptibleChannel;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.ScatteringByteChannel;
import java.nio.channels.spi.AbstractInterruptibleChannel;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Provides an interruptible {@code ByteChannel} interface for an SSL
 * connection.
 * 
 */
class SSLSocketChannelAdapter extends AbstractInterruptibleChannel implements ScatteringByteChannel, GatheringByteChannel, InterruptibleChannel {
    // The underlying SSL socket
    private final SSLSocket socket;
    // Use by read(...)
    private final Object readLock = new Object();
    // Use by write(...)
    private final Object writeLock = new Object();
    // The socket output stream
    private OutputStream out = null;
    // The socket input stream
    private InputStream in = null;

    /**
     * Restricts the socket to the single protocol listed, so the handshake in connect can only
     * negotiate that one.
     */
    private SSLSocketChannelAdapter(SSLSocket socket) throws IOException {
        this.socket = socket;
        socket.setEnabledProtocols(new String[] { "SSLv3" });
    }

    /**
     * Opens a new SSL socket channel.
     * 
     * @param context
     *            The provider-specific SSL context data
     * @return
     *            The new SSL socket channel
     * @throws IOException
     *            If an I/O error occurs
     */
    public static SSLSocketChannelAdapter open(SSLContext context) throws IOException {
        // The socket is created unconnected, and client mode makes this side start the handshake.
        SSLSocket ssl = (SSLSocket)context.getSocketFactory().createSocket();
        ssl.setUseClientMode(true);
        return new SSLSocketChannelAdapter(ssl);
    }

    /**
     * Gets the underlying SSL socket.
     * 
     * @return
     *            The SSL socket
     */
    public final SSLSocket socket() {
        return socket;
    }

    /**
     * Establishes a connection to a remote host.
     * 
     * @param remote
     *            The host address
     * @throws IOException
     *            If an I/O error occurs
     */
    public void connect(InetSocketAddress remote) throws IOException {
        boolean succeeded = false;
        // connect holds both locks, so no read or write can run while the streams are being set.
        synchronized(readLock) {
            synchronized(writeLock) {
                try {
                    try {
                        begin();
                        socket.connect(remote);
                    } finally {
                        // If the thread was interrupted and the socket did not connect, end throws
                        // ClosedByInterruptException.
                        end(socket.isConnected());
                    }
                    // The handshake runs outside begin and end, so an interrupt during it does not
                    // close the channel through the interruptor.
                    socket.startHandshake();
                    in = socket.getInputStream();
                    out = socket.getOutputStream();
                    succeeded = true;
                } catch (SocketException se) {
                    throw translateException(se);
                } finally {
                    // On any failure, including a failed handshake, the socket is closed so no
                    // half-open socket is left.
                    if (!succeeded) implCloseChannel();
                }
            }
        }
    }

    /**
     * Gets the connection status.
     * 
     * @return
     *            {@code true} if the channel is connected
     */
    public boolean isConnected() {
        return socket.isConnected();
    }

    @Override
    protected void implCloseChannel() throws IOException {
        // This is called from close() and from the interrupt handler. The isClosed check avoids
        // closing the socket a second time.
        if (!socket.isClosed()) {
            socket.close();
        }
    }

    public int read(ByteBuffer dst) throws IOException {
        synchronized(readLock) {
            return doRead(dst);
        }
    }

    public long read(ByteBuffer[] dsts) throws IOException {
        return read(dsts, 0, dsts.length);
    }

    public long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
        // The offset must point inside the array. With an empty array every offset fails, so
        // read(new ByteBuffer[0]) throws.
        if ((offset < 0) || (offset >= dsts.length)) {
            throw new ArrayIndexOutOfBoundsException(offset);
        }
        if ((length < 0) || (length > dsts.length - offset)) {
            throw new ArrayIndexOutOfBoundsException(length);
        }
        
        long total = 0;
        synchronized(readLock) {
            for (int i = offset; i < offset + length; ++i) {
                // Buffers are filled in order, and each one gets whatever doRead returns, which
                // may leave it partly full. The result is -1 only if end of stream comes before
                // any byte was read.
                int rd = doRead(dsts[i]);
                if (rd == -1) {
                    if (total == 0) {
                        total = -1;
                    }
                    break;
                }
                total += rd;
            }
        }
        return total;
    }

    public int write(ByteBuffer src) throws IOException {
        synchronized(writeLock) {
            return doWrite(src);
        }
    }

    public long write(ByteBuffer[] srcs) throws IOException {
        return write(srcs, 0, srcs.length);
    }

    public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
        if ((offset < 0) || (offset >= srcs.length)) {
            throw new ArrayIndexOutOfBoundsException(offset);
        }
        if ((length < 0) || (length > srcs.length - offset)) {
            throw new ArrayIndexOutOfBoundsException(length);
        }

        long total = 0;
        synchronized(writeLock) {
            int count = 0;
            for (int i = offset; i < offset + length; ++i) {
                count += srcs[i].remaining();
            }
            // All remaining bytes are copied into one heap buffer and sent with a single doWrite.
            // Buffers with 100, 200 and 0 bytes left give a 300-byte buffer, and each source's
            // position advances.
            ByteBuffer jumbo = ByteBuffer.allocate(count);
            for (int i = offset; i < offset + length; ++i) {
                jumbo.put(srcs[i]);
            }
            jumbo.flip();
            total = doWrite(jumbo);
        }
        // Only the gathering write flushes the stream; write(ByteBuffer) does not.
        out.flush();
        return total;
    }

    private int doRead(ByteBuffer dst) throws IOException {
        if (socket.isClosed()) {
            throw new ClosedChannelException();
        }
        if (in == null) {
            throw new NotYetConnectedException();
        }

        try {
            int total = 0;
            final int MAX = 32 * 1024;
            int read = 0;
            // Data is copied through an array of at most 32 KiB. If dst has no space left, the
            // loop is skipped and 0 is returned.
            byte[] array = new byte[Math.min(dst.remaining(), MAX)];
            while (dst.hasRemaining()) {
                int xfer = Math.min(dst.remaining(), array.length);
                // Once data has arrived, only continue while more is immediately available
                if (total > 0) {
                    if (in.available() == 0) {
                        break;
                    }
                }
                // If the read is interrupted before it completes, end(false) throws
                // ClosedByInterruptException.
                boolean completed = read > 0;
                try {
                    begin();
                    read = in.read(array, 0, xfer);
                    completed = read > 0;
                } finally {
                    end(completed);
                }
                if (read < 0) break;
                total += read;
                dst.put(array, 0, read);
            }

            // -1 is returned only when end of stream comes before any byte was read in this call.
            return (read < 0) && (total == 0) ? -1 : total;
        } catch (SocketException se) {
            throw translateException(se);
        }
    }

    private int doWrite(ByteBuffer src) throws IOException {
        if (socket.isClosed() || socket.isOutputShutdown()) {
            throw new ClosedChannelException();
        }
        if (out == null) {
            throw new NotYetConnectedException();
        }

        try {
            int total = 0;
            final int MAX = 32 * 1024;
            byte[] array = new byte[Math.min(src.remaining(), MAX)];
            while (src.hasRemaining()) {
                // Writes in chunks of at most 32 KiB until src is empty, so the result always
                // equals the bytes remaining in src at entry.
                int xfer = Math.min(src.remaining(), array.length);
                src.get(array, 0, xfer);
                try {
                    begin();
                    out.write(array, 0, xfer);
                } finally {
                    // If the thread was interrupted, the write is reported as not completed, and
                    // end then throws ClosedByInterruptException.
                    end(!Thread.currentThread().isInterrupted());
                }
                total += xfer;
            }
            return total;
        } catch (SocketException se) {
            throw translateException(se);
        }
    }

    private static IOException translateException(SocketException se) {
        // Matching is on the message text, ignoring case. Any other message is returned unchanged
        // as the SocketException.
        if ("socket closed".equalsIgnoreCase(se.getMessage())) {
            if (Thread.currentThread().isInterrupted()) {
                return (IOException)new ClosedByInterruptException().initCause(se);
            }
            return (IOException)new AsynchronousCloseException().initCause(se);
        }
        if ("already connected".equalsIgnoreCase(se.getMessage())) {
            // This case throws the unchecked AlreadyConnectedException right away instead of
            // returning it to the caller to throw.
            throw (AlreadyConnectedException)new AlreadyConnectedException().initCause(se);
        }
        return se;
    }
}
