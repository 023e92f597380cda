package com.pelravex.system.remote;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

/**
 * One SSL connection to an agent. Requests are packets of a {@link CfgdHeader} and the task's
 * payload, each with its own task tag; a reader thread takes the answers, matches them to their
 * tasks by tag and completes the tasks' futures, and hands the agent's events to the event sinks.
 * Several requests may be in flight at once. The connection starts with a login-init exchange,
 * which tells the agent's versions.
 * <p>
 * The SSL context is the default one, so the agent's certificate must be trusted through the
 * usual JSSE settings (javax.net.ssl.trustStore).
 */
final class ProtocolProvider {

    /** The protocol version this client speaks. */
    static final short PROTOCOL_VERSION = 5;

    private static final Logger LOG = Logger.getLogger(ProtocolProvider.class.getName());

    /** Receives the agent's device events for a host. */
    interface EventSink {
        void deviceAdded(CfgdSysObj added);
        void deviceRemoved(int sysobjid);
        void driverLoaded(CfgdSysObj updated);
        void driverUnloaded(int sysobjid);
        void vdaEvent(int sysobjid, ByteBuffer data);
        void mpEvent(int sysobjid);
    }

    /** Receives the agent's events of one type, registered with {@link #addEventSink}. */
    interface EventSinkEx {
        void processEvent(CfgdEvent evt);
    }

    /** The agent's version, from the login-init answer. */
    volatile int agentVersion;
    /** The protocol version the agent speaks, from the login-init answer. */
    volatile short version;
    /** The optional commands the agent supports, from the login-init answer. */
    volatile int optionalCmds;
    /** The login-init answer of the connect. */
    volatile CfgdLoginInitCmd loginInit;

    private volatile SSLSocketChannelAdapter channel;
    private volatile boolean closing;
    private final Object writeLock = new Object();
    private final AtomicInteger nextTag = new AtomicInteger();
    private final Map<Integer, Exchange<?>> pending = new ConcurrentHashMap<Integer, Exchange<?>>();
    private final Map<Integer, EventSinkEx> sinks = new ConcurrentHashMap<Integer, EventSinkEx>();
    private volatile RemoteHost host;
    private volatile EventSink sink;

    /** A task waiting for its answer. */
    private static final class Exchange<T extends DefaultTask<?>> {
        final T task;
        final CompletableFuture<T> future = new CompletableFuture<T>();

        Exchange(T task) {
            this.task = task;
        }

        void answer(ByteBuffer payload) {
            try {
                task.setResponse(payload);
                future.complete(task);
            }
            catch (RuntimeException e) {
                future.completeExceptionally(e);
            }
        }
    }

    /**
     * Connects to the agent and makes the login-init exchange. Any failure leaves the provider
     * disconnected.
     */
    void connect(InetSocketAddress addr) throws IOException {
        SSLContext context;
        try {
            context = SSLContext.getDefault();
        }
        catch (NoSuchAlgorithmException e) {
            throw new IOException("SSL is not available: " + e.getMessage(), e);
        }
        SSLSocketChannelAdapter ch = SSLSocketChannelAdapter.open(context);
        try {
            ch.connect(addr);
        }
        catch (IOException | RuntimeException | Error e) {
            try {
                ch.close();
            }
            catch (IOException ce) {
                e.addSuppressed(ce);
            }
            throw e;
        }
        closing = false;
        channel = ch;
        Thread reader = new Thread(() -> readLoop(ch), "Agent connection " + addr);
        reader.setDaemon(true);
        reader.start();
        try {
            LoginTask<CfgdLoginInitCmd> init = executeInterruptibly(LoginTask.init());
            CfgdLoginInitCmd cmd = init.getCommand();
            agentVersion = cmd.getAgentVersion();
            version = cmd.getProtVersion();
            optionalCmds = cmd.getOptionalCmds();
            loginInit = cmd;
        }
        catch (InterruptedException ie) {
            disconnectImpl();
            Thread.currentThread().interrupt();
            IOException ioe = new InterruptedIOException("The connection to " + addr + " was interrupted");
            ioe.initCause(ie);
            throw ioe;
        }
        catch (CfgdException e) {
            disconnectImpl();
            throw new IOException(e.getMessage(), e);
        }
        catch (IOException | RuntimeException | Error e) {
            disconnectImpl();
            throw e;
        }
    }

    boolean isConnected() {
        SSLSocketChannelAdapter ch = channel;
        return ch != null && ch.isOpen() && ch.isConnected();
    }

    /**
     * Closes the connection. Tasks still waiting are cancelled.
     */
    void disconnectImpl() {
        closing = true;
        SSLSocketChannelAdapter ch = channel;
        if (ch != null) {
            try {
                ch.close();
            }
            catch (IOException ioe) {
                LOG.log(Level.FINE, "Closing the agent connection failed", ioe);
            }
        }
        for (Exchange<?> exchange : drainPending()) {
            exchange.future.cancel(false);
        }
    }

    /** Sets the receiver of the device events for the host. */
    void setEventSink(RemoteHost host, EventSink sink) {
        this.host = host;
        this.sink = sink;
    }

    /** Sets the receiver of the events of one type; it takes them instead of the device sink. */
    void addEventSink(int type, EventSinkEx sink) {
        sinks.put(type, sink);
    }

    /**
     * Sends the task's request and returns at once. A failure to send completes the future with
     * the IOException.
     */
    <T extends DefaultTask<?>> Future<T> dispatch(T task) {
        Exchange<T> exchange = new Exchange<T>(task);
        SSLSocketChannelAdapter ch = channel;
        if (ch == null || closing) {
            exchange.future.completeExceptionally(new IOException("Not connected to the agent"));
            return exchange.future;
        }
        int tag = nextTag.incrementAndGet();
        ByteBuffer payload = task.getRequest();
        CfgdHeader header = new CfgdHeader()
            .setPayloadLength(payload.remaining())
            .setOpCode(task.getOpCode())
            .setTaskTag(tag);
        pending.put(tag, exchange);
        try {
            synchronized (writeLock) {
                ByteBuffer[] packet = { header.getBuffer(), payload };
                while (packet[0].hasRemaining() || packet[1].hasRemaining()) {
                    ch.write(packet);
                }
            }
        }
        catch (IOException ioe) {
            pending.remove(tag);
            exchange.future.completeExceptionally(ioe);
        }
        return exchange.future;
    }

    /**
     * Sends the task and waits for its answer. An interruption does not end the wait; the
     * thread's interrupt flag is set again on return.
     */
    <T extends DefaultTask<?>> T execute(T task) throws IOException, CfgdException {
        Future<T> future = dispatch(task);
        boolean interrupted = false;
        try {
            for (;;) {
                try {
                    return get(future);
                }
                catch (InterruptedException ie) {
                    interrupted = true;
                }
            }
        }
        finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Sends the task and waits for its answer. An interruption cancels the task.
     */
    <T extends DefaultTask<?>> T executeInterruptibly(T task) throws InterruptedException, IOException, CfgdException {
        return completeInterruptibly(dispatch(task));
    }

    /**
     * Waits for a dispatched task's answer. An interruption cancels the task.
     */
    <T> T completeInterruptibly(Future<T> future) throws InterruptedException, IOException, CfgdException {
        try {
            return get(future);
        }
        catch (InterruptedException ie) {
            future.cancel(false);
            throw ie;
        }
    }

    private static <T> T get(Future<T> future) throws InterruptedException, IOException, CfgdException {
        try {
            return future.get();
        }
        catch (ExecutionException ee) {
            Throwable cause = ee.getCause();
            if (cause instanceof CfgdException) {
                throw (CfgdException) cause;
            }
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new UndeclaredThrowableException(cause);
        }
    }

    private List<Exchange<?>> drainPending() {
        List<Exchange<?>> drained = new ArrayList<Exchange<?>>();
        for (Integer tag : new ArrayList<Integer>(pending.keySet())) {
            Exchange<?> exchange = pending.remove(tag);
            if (exchange != null) {
                drained.add(exchange);
            }
        }
        return drained;
    }

    /**
     * Reads packets until the connection ends. When the agent ends it, the tasks still waiting
     * fail and the host is disconnected.
     */
    private void readLoop(SSLSocketChannelAdapter ch) {
        IOException failure;
        try {
            for (;;) {
                ByteBuffer head = Struct.allocate(CfgdHeader.SIZE);
                readFully(ch, head);
                head.flip();
                CfgdHeader header = new CfgdHeader(head);
                ByteBuffer payload = Struct.allocate(header.getPayloadLength());
                readFully(ch, payload);
                payload.flip();
                received(header, payload);
            }
        }
        catch (IOException ioe) {
            failure = ioe;
        }
        if (!closing) {
            LOG.log(Level.INFO, "The agent connection ended", failure);
            closing = true;
            for (Exchange<?> exchange : drainPending()) {
                exchange.future.completeExceptionally(failure);
            }
            RemoteHost h = host;
            if (h != null) {
                h.disconnect();
            }
            else {
                disconnectImpl();
            }
        }
    }

    private static void readFully(SSLSocketChannelAdapter ch, ByteBuffer dst) throws IOException {
        while (dst.hasRemaining()) {
            if (ch.read(dst) < 0) {
                throw new EOFException("The agent closed the connection");
            }
        }
    }

    private void received(CfgdHeader header, ByteBuffer payload) {
        if (header.isErrorPacket()) {
            Exchange<?> exchange = pending.remove(header.getTaskTag());
            if (exchange != null) {
                ErrorPacket error = new ErrorPacket(payload);
                exchange.future.completeExceptionally(error.toException(exchange.task.getOpCode()));
            }
        }
        else if (header.isEvent()) {
            try {
                event(new CfgdEvent(payload));
            }
            catch (RuntimeException e) {
                // A failing receiver must not end the reader.
                LOG.log(Level.WARNING, "Handling an agent event failed", e);
            }
        }
        else if (header.isResponse()) {
            Exchange<?> exchange = pending.remove(header.getTaskTag());
            if (exchange != null) {
                exchange.answer(payload);
            }
            else {
                LOG.fine("Answer for an unknown task " + header.getTaskTag());
            }
        }
        else {
            LOG.warning("Unexpected packet with opcode " + header.getOpCode());
        }
    }

    private void event(CfgdEvent evt) {
        EventSinkEx ex = sinks.get(evt.getType());
        if (ex != null) {
            ex.processEvent(evt);
            return;
        }
        EventSink s = sink;
        if (s == null) {
            return;
        }
        switch (evt.getType()) {
            case CfgdEvent.DEVICE_ADDED:
                s.deviceAdded(evt.getSysObj());
                break;
            case CfgdEvent.DEVICE_REMOVED:
                s.deviceRemoved(evt.getObjectId());
                break;
            case CfgdEvent.DRIVER_LOADED:
                s.driverLoaded(evt.getSysObj());
                break;
            case CfgdEvent.DRIVER_UNLOADED:
                s.driverUnloaded(evt.getObjectId());
                break;
            case CfgdEvent.VDA:
                s.vdaEvent(evt.getObjectId(), evt.getData());
                break;
            case CfgdEvent.MULTIPATH:
                s.mpEvent(evt.getObjectId());
                break;
            default:
                LOG.fine("Unhandled event type " + evt.getType());
                break;
        }
    }

    /**
     * Error packet payload: the protocol error at 0x00, the error class at 0x04 (the ordinal of
     * {@link CfgdException.ErrorClass}), the OS error at 0x08, flags at 0x10 (bit 0: fatal, the
     * connection is closed), then the protocol message at 0x20, the OS message at 0xA0 and an
     * additional message at 0x120, 128 bytes each; an empty message is absent.
     */
    private static final class ErrorPacket extends Struct<ErrorPacket> {

        private static final int PROTERR_OFFSET = 0x00;
        private static final int CLASS_OFFSET   = 0x04;
        private static final int OSERR_OFFSET   = 0x08;
        private static final int FLAGS_OFFSET   = 0x10;
        private static final int PROTMSG_OFFSET = 0x20;
        private static final int OSMSG_OFFSET   = 0xA0;
        private static final int EXTRA_OFFSET   = 0x120;
        private static final int MSG_LENGTH     = 0x80;
        private static final int SIZE           = 0x1A0;

        ErrorPacket(ByteBuffer payload) {
            super(padded(payload), SIZE);
        }

        private static ByteBuffer padded(ByteBuffer payload) {
            if (payload.remaining() >= SIZE) {
                return payload;
            }
            ByteBuffer full = Struct.allocate(SIZE);
            full.put(payload.duplicate());
            full.clear();
            return full;
        }

        CfgdException toException(int opCode) {
            CfgdException.ErrorClass[] classes = CfgdException.ErrorClass.values();
            int c = super.getInt(CLASS_OFFSET);
            CfgdException.ErrorClass clazz = c >= 0 && c < classes.length ? classes[c] : CfgdException.ErrorClass.UNKNOWN;
            return new CfgdException(super.getInt(PROTERR_OFFSET),
                                     message(PROTMSG_OFFSET),
                                     clazz,
                                     super.getLong(OSERR_OFFSET),
                                     message(OSMSG_OFFSET),
                                     (super.getInt(FLAGS_OFFSET) & 1) != 0,
                                     message(EXTRA_OFFSET),
                                     opCode);
        }

        private String message(int offset) {
            String s = super.getString(offset, MSG_LENGTH);
            return s.length() > 0 ? s : null;
        }
    }
}
