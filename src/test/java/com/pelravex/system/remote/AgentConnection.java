package com.pelravex.system.remote;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A connection of the GUI's protocol code to an agent, logged in without credentials, apart from
 * the GUI's hosts (HostManager keeps one host per agent); it collects the agent's VDA events.
 */
public final class AgentConnection implements AutoCloseable {

    private final ProtocolProvider provider = new ProtocolProvider();
    private final BlockingQueue<CfgdEvent> vdaEvents = new LinkedBlockingQueue<CfgdEvent>();

    public AgentConnection(int port) throws IOException, CfgdException {
        provider.connect(new InetSocketAddress("127.0.0.1", port));
        provider.addEventSink(CfgdEvent.VDA, vdaEvents::add);
        provider.execute(LoginTask.nullAuth());
    }

    /** The system object of the next VDA event, or -1 when none comes within the time. */
    public int nextVdaEvent(long seconds) throws InterruptedException {
        CfgdEvent event = vdaEvents.poll(seconds, TimeUnit.SECONDS);
        return event != null ? event.getObjectId() : -1;
    }

    @Override
    public void close() {
        provider.disconnectImpl();
    }
}
