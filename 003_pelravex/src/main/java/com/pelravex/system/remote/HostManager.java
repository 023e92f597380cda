package com.pelravex.system.remote;

import com.pelravex.system.Host;
import com.pelravex.system.event.HostDiscoveryEvent;
import com.pelravex.system.event.HostDiscoveryListener;
import com.pelravex.system.event.HostEvent;
import com.pelravex.system.event.HostListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds hosts by the address of their agent and keeps one {@link Host} per agent, identified by
 * the agent's UUID. Listeners hear of each host found, and of hosts connecting and
 * disconnecting.
 */
public final class HostManager {

    private static final HostManager INSTANCE = new HostManager();

    private final Map<UUID, RemoteHost> hosts = new ConcurrentHashMap<UUID, RemoteHost>();
    private final List<HostDiscoveryListener> discoveryListeners = new CopyOnWriteArrayList<HostDiscoveryListener>();
    private final List<HostListener> hostListeners = new CopyOnWriteArrayList<HostListener>();

    private HostManager() {
    }

    public static HostManager getInstance() {
        return INSTANCE;
    }

    public void addHostDiscoveryListener(HostDiscoveryListener l) {
        if (l != null) {
            discoveryListeners.add(l);
        }
    }

    public void removeHostDiscoveryListener(HostDiscoveryListener l) {
        discoveryListeners.remove(l);
    }

    public void addHostListener(HostListener l) {
        if (l != null) {
            hostListeners.add(l);
        }
    }

    public void removeHostListener(HostListener l) {
        hostListeners.remove(l);
    }

    /**
     * Connects to the agent at the address, asks for its identity and disconnects again. The
     * host is new unless an agent with the same UUID was found before; either way the listeners
     * hear that it was found. The host stays disconnected until it is connected.
     *
     * @param addr the agent's address; an unresolved address is resolved here.
     * @return the host.
     * @throws UnknownHostException if the name cannot be resolved.
     * @throws IOException if the agent cannot be reached.
     */
    public Host findHost(InetSocketAddress addr) throws IOException, CfgdException {
        InetSocketAddress resolved = addr;
        if (addr.isUnresolved()) {
            resolved = new InetSocketAddress(addr.getHostString(), addr.getPort());
            if (resolved.isUnresolved()) {
                throw new UnknownHostException(addr.getHostString());
            }
        }
        ProtocolProvider provider = new ProtocolProvider();
        provider.connect(resolved);
        CfgdLoginInitCmd init = provider.loginInit;
        provider.disconnectImpl();

        RemoteHost host;
        synchronized (hosts) {
            host = hosts.get(init.getUuid());
            if (host == null) {
                host = new RemoteHost(resolved, init);
                hosts.put(init.getUuid(), host);
            }
        }
        HostDiscoveryEvent e = new HostDiscoveryEvent(this, host);
        for (HostDiscoveryListener l : discoveryListeners) {
            l.hostFound(e);
        }
        return host;
    }

    /** Gives the host a new, unconnected provider for its next connection. */
    static void setNewProvider(RemoteHost host) {
        host.provider = new ProtocolProvider();
    }

    void fireHostConnected(Host host) {
        HostEvent e = new HostEvent(host);
        for (HostListener l : hostListeners) {
            l.hostConnected(e);
        }
    }

    void fireHostDisconnected(Host host) {
        HostEvent e = new HostEvent(host);
        for (HostListener l : hostListeners) {
            l.hostDisconnected(e);
        }
    }
}
