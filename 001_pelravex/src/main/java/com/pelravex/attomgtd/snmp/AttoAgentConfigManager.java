package com.pelravex.attomgtd.snmp;

import com.pelravex.service.snmp.AgentMode;
import com.pelravex.service.snmp.Community;
import com.pelravex.service.snmp.SnmpConfiguration;
import com.pelravex.service.snmp.SnmpException;
import com.pelravex.service.snmp.SnmpGenerationException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.snmp4j.MessageDispatcher;
import org.snmp4j.TransportMapping;
import org.snmp4j.agent.AgentConfigManager;
import org.snmp4j.agent.DuplicateRegistrationException;
import org.snmp4j.agent.MOServer;
import org.snmp4j.agent.NotificationOriginator;
import org.snmp4j.agent.cfg.EngineBootsProvider;
import org.snmp4j.agent.mo.DefaultMOFactory;
import org.snmp4j.agent.mo.MOMutableTableModel;
import org.snmp4j.agent.mo.MOTable;
import org.snmp4j.agent.mo.MOTableRow;
import org.snmp4j.agent.mo.snmp.TDomainAddressFactoryImpl;
import org.snmp4j.agent.mo.snmp.TransportDomains;
import org.snmp4j.agent.security.VACM;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.ThreadPool;

/**
 * A {@code AttoAgentConfigManager} contains all agent MIBs for the Atto agent.
 */
class AttoAgentConfigManager extends AgentConfigManager {

    private static final Logger LOG =
            Logger.getLogger("com.pelravex.management.server.ManagementServer.snmp");

    /**
     * Security name used for the v1/v2c community mappings.
     */
    private static final OctetString SECURITY_MODEL_NAME =
            new OctetString("local");
    private static final OctetString V1V2_SEC_GROUP =
            new OctetString("v1v2cGroup");
    /**
     * Filter tag to identify configured community based filters.
     */
    private static final OctetString SRC_FILTER_TAG =
            new OctetString("filterTag");

    private AttoRaidMib attoRaidMib;
    private final ServiceUpdater serviceUpdater;
    private SnmpConfiguration configuration;
    private int cfgGeneration;

    private volatile boolean started = false;

    /**
     * Creates a agent configuration manager that does not start SNMP at the
     * beginning (call {@link #start} explicitly).
     *
     * @param configuration an SNMP configuration.
     * @param serviceUpdater a service updater.
     * @param engineID the agent engine id.
     * @param mds a message dispatcher.
     * @param vacm a view access control model.
     * @param moServers an instance of an {@link MOServer} array.
     * @param threadPool a thread pool to use for processing SNMP requests.
     * @param ebp a engine boots provider.
     */
    AttoAgentConfigManager( SnmpConfiguration configuration,
            ServiceUpdater serviceUpdater,
            OctetString engineID,
            MessageDispatcher mds,
            VACM vacm,
            MOServer[] moServers,
            ThreadPool threadPool,
            EngineBootsProvider ebp) {

        super(engineID, mds, vacm, moServers, threadPool, null, null, ebp);
        if (serviceUpdater == null) {
            throw new IllegalArgumentException("missing service updater");
        }
        this.serviceUpdater = serviceUpdater;
        this.cfgGeneration = configuration.getGeneration();
        this.configuration = configuration;
        // initialize only after serviceUpdater and configuration attributes
        // have been set!
        this.initialize();
        this.getNotificationOriginator().setConfiguration(configuration);
        getSysOID().setValue(".1.3.6.1.4.1.4547");
    }

    /**
     * Configure the system agent and start SNMP.
     *
     * @throws SnmpException if the SNMP listen parameters are not supported
     *      by the host system.
     */
    synchronized void start() throws SnmpException {
        // Calling start twice fails; started is set only after run() returns, so if a configure
        // step throws, start can be called again.
        if (started) {
            throw new IllegalStateException("snmp manager already started");
        }
        serviceUpdater.reconfigureSystemAgent(configuration);
        configureTransport(this.configuration);
        configureCommunities(this.configuration);
        configureSourceFiltering(configuration);
        this.run();
        started = true;
    }

    /**
     * Gets whether the configuration manager has been started or not.
     * @return {@code true} if {@link #start()} has been called,
     * {@code false otherwise}.
     */
    boolean isStarted() {
        return started;
    }

    /**
     * Get the underlying RAID MIB implementation.
     * @return the RAID MIB implementation.
     */
    AttoRaidMib getRaidMIB() {
        return attoRaidMib;
    }

    /**
     * Get the current SNMP configuration.
     *
     * @return the current SNMP configuration.
     */
    synchronized SnmpConfiguration getSnmpConfiguration() {
        return configuration;
    }

    /**
     * Set a new SNMP configuration.
     *
     * @param configuration a new SNMP configuration.
     * @param force {@code true} to force setting the configuration,
     * {@code false} to perform generation check.
     * @throws SnmpGenerationException if the agent configuration generation
     * check failed, i.e. called was not using the latest generation of the
     * configuration, and has to get the current configuration and try again.
     * @throws SnmpException if some of the listen settings are not compatible
     * with the host system.
     */
    synchronized void setSnmpConfiguration(SnmpConfiguration configuration,
            boolean force) throws SnmpGenerationException, SnmpException {
        if (configuration == null) {
            throw new IllegalArgumentException("missing configuration");
        }
        // Passing the held instance is a no-op: nothing is reapplied and the generation does not
        // advance.
        if (this.configuration == configuration) {
            return;
        }
        int nextGen = configuration.getGeneration();
        // Unless forced, the caller must hold the current generation; a stale copy is rejected so
        // it cannot overwrite a newer change.
        if (!force && (cfgGeneration != nextGen)) {
            throw new SnmpGenerationException(nextGen, cfgGeneration);
        }
        serviceUpdater.reconfigureSystemAgent(configuration);

        // Work on a copy of the held configuration so the caller's object is changed only on
        // success; port and communities are copied in only after the step that applies them.
        this.configuration = new SnmpConfiguration(this.configuration);
        this.configuration.setAgentMode(configuration.getAgentMode());
        configureTransport(configuration);
        this.configuration.setListenPort(configuration.getListenPort());
        configureCommunities(configuration);
        this.configuration.setCommunities(configuration.getCommunities());
        configureSourceFiltering(configuration);
        getNotificationOriginator().setConfiguration(configuration);
        // On success the generation advances and is written into the caller's object, which
        // becomes the held one. For example, 4 becomes 5, and any other copy still at 4 then fails
        // the check.
        cfgGeneration ++;
        this.configuration = configuration;
        configuration.setGeneration(cfgGeneration);
    }

    /**
     * Creates a new notifier for sending a test trap with the passed
     * configuration. If the agent is currently disabled but {@code cfg}
     * enables it, the notifier uses its own UDP transport.
     *
     * @param cfg an SNMP configuration to use for notification.
     * @return a temporary UserNotificationOriginator that sends a
     * test SNMP trap to the destination configured in {@code cfg}.
     * @throws SnmpException if the used notificator cannot be created.
     */
    public NotificationOriginator createTestNotifier(SnmpConfiguration cfg)
            throws SnmpException {
        try {
            // A disabled agent has no transport mappings in the dispatcher, because
            // configureTransport removes them all, so the test notifier needs its own UDP socket.
            if (configuration.getAgentMode() == AgentMode.DISABLED &&
                cfg.getAgentMode() != AgentMode.DISABLED) {
                return new UserNotificationOriginator(
                    session, snmpv2MIB.getSysUpTime(), cfg,
                    new DefaultUdpTransportMapping());
            }
        }
        catch (IOException ioe) {
            throw new SnmpException("Unable to create socket to send TRAP",
                ioe);
        }
        return new UserNotificationOriginator(session, snmpv2MIB.getSysUpTime(), cfg);
    }

    @Override
    public UserNotificationOriginator getNotificationOriginator() {
        return (UserNotificationOriginator) super.getNotificationOriginator();
    }

    @Override
    public void setNotificationOriginator(NotificationOriginator or) {
        // Only UserNotificationOriginator is accepted because getNotificationOriginator casts to
        // it.
        if (or instanceof UserNotificationOriginator) {
            super.setNotificationOriginator(or);
        }
        else {
            throw new IllegalArgumentException("unsupported originator");
        }
    }

    protected NotificationOriginator createNotificationOriginator() {
        return new UserNotificationOriginator(session,
                                            snmpv2MIB.getSysUpTime(),
                                            configuration);
    }

    @Override
    protected void initOptionalMIBs() {
        super.initOptionalMIBs();
        attoRaidMib = new AttoRaidMib(DefaultMOFactory.getInstance());
    }

    @Override
    protected void initMandatoryMIBs() {
        super.initMandatoryMIBs();
        // SNMPv1, nonVolatile
        vacmMIB.addGroup(1,
                            SECURITY_MODEL_NAME,
                            V1V2_SEC_GROUP,
                            3);
        // SNMPv2c, nonVolatile
        vacmMIB.addGroup(2,
                            SECURITY_MODEL_NAME,
                            V1V2_SEC_GROUP,
                            3);
        // included view, nonVolatile
        vacmMIB.addViewTreeFamily(new OctetString("all"),
                                new OID("1.3"),
                                new OctetString(),
                                1,
                                3);
        // any security model, noAuthNoPriv, exact match, nonVolatile
        vacmMIB.addAccess(V1V2_SEC_GROUP,
                            new OctetString(""),
                            0,
                            1,
                            1,
                            new OctetString("all"),
                            new OctetString("none"),
                            new OctetString("all"),
                            3);
    }

    @Override
    protected void registerMIBs(OctetString context)
            throws DuplicateRegistrationException {
        super.registerMIBs(context);
        MOServer server = agent.getServer(context);
        // attoRaidMib is created in initOptionalMIBs and must already exist here.
        attoRaidMib.registerMOs(server, getContext(attoRaidMib, context));
    }

    @Override
    protected void unregisterMIBs(OctetString context) {
        super.unregisterMIBs(context);
        MOServer server = agent.getServer(context);
        attoRaidMib.unregisterMOs(server, getContext(attoRaidMib, context));
    }

    @Override
    protected void fireLaunchNotifications() {
        super.fireLaunchNotifications();
    }

    /**
     * Configure source filtering according to passed configuration.
     * @param configuration a configuration.
     */
    private void configureSourceFiltering(SnmpConfiguration configuration) {
        // Outside subagent mode no source filtering applies, and all target address rows are
        // dropped, including the loopback entries below.
        if (configuration.getAgentMode() != AgentMode.SUBAGENT) {
            communityMIB.setSourceAddressFiltering(false);
            targetMIB.getSnmpTargetAddrEntry().removeAll();
            return;
        }
        int listenPort = configuration.getListenPort();
        OctetString ip4Key = new OctetString("localIPv4");
        Address addr = targetMIB.getTargetAddress(ip4Key);

        // The loopback entry is rewritten only when it is missing or its port differs from the
        // listen port, so an unchanged configuration keeps the existing rows.
        boolean replace = true;
        if (addr instanceof UdpAddress) {
            UdpAddress udp = (UdpAddress) addr;
            replace = (udp.getPort() != listenPort);
        }
        // Loopback
        if (replace) {
            UdpAddress udp = new UdpAddress("127.0.0.1/" + listenPort);
            targetMIB.addTargetAddress(ip4Key,
                    TransportDomains.transportDomainUdpIpv4,
                    getUdpAddress(udp), 200, 1,
                    new OctetString("filterTag"),
                    new OctetString("paramsName"),
                    3);
            addTargetAddrExt(ip4Key, new UdpAddress("255.0.0.0/0"));
        }
        OctetString ip6Key = new OctetString("localIPv6");
        addr = targetMIB.getTargetAddress(ip6Key);
        replace = true;
        if (addr instanceof UdpAddress) {
            UdpAddress udp = (UdpAddress) addr;
            replace = (udp.getPort() != listenPort);
        }
        // Loopback
        if (replace) {
            UdpAddress udp = new UdpAddress("[::0001]/" + listenPort);
            targetMIB.addTargetAddress(ip6Key,
                    TransportDomains.transportDomainUdpIpv6,
                    getUdpAddress(udp), 200, 1,
                    SRC_FILTER_TAG,
                    new OctetString("paramsName"),
                    3);
            addTargetAddrExt(ip6Key, new UdpAddress("[::0001]/0"));
        }
        // Setting this system property to true turns filtering off but leaves the loopback target
        // entries in place.
        boolean enable = !Boolean.getBoolean(
            "com.pelravex.attomgtd.snmp.disableSrcAddrFilter");
        communityMIB.setSourceAddressFiltering(enable);
    }

    private void configureTransport(SnmpConfiguration configuration)
            throws SnmpException {
        List<UdpAddress> addresses = new ArrayList<UdpAddress>();
        int port = configuration.getListenPort();
        // A disabled agent wants no listen address, so the loop below closes every existing
        // mapping.
        if (configuration.getAgentMode() != AgentMode.DISABLED) {
            addresses.add(new UdpAddress("0.0.0.0/" + port));
        }
        for (Object tpm : super.dispatcher.getTransportMappings()) {
            TransportMapping tm = (TransportMapping) tpm;
            if (!addresses.remove(tm.getListenAddress())) {
                try {
                    tm.removeTransportListener(dispatcher);
                    dispatcher.removeTransportMapping(tm);
                    tm.close();
                }
                catch (IOException ioe) {
                    // A close failure is only logged, so the remaining mappings are still
                    // processed.
                    LOG.log(Level.WARNING,
                            "Unable to close transport for " + tm.getListenAddress(),
                            ioe);
                }
            }
        }
        // The receive buffer size is read from a system property and defaults to 65536 bytes.
        int recvSize = Integer.getInteger(
            "com.pelravex.attomgtd.snmp.receiveSize", 65536);
        for (UdpAddress addr : addresses) {
            try {
                DefaultUdpTransportMapping utm =
                        new DefaultUdpTransportMapping(addr);
                utm.setReceiveBufferSize(recvSize);
                dispatcher.addTransportMapping(utm);
                // The mapping is registered and given its listener before listen() so that no
                // incoming message is missed.
                utm.addTransportListener(dispatcher);
                utm.listen();
            }
            catch (IOException ioe) {
                throw new SnmpException("Unable to listen on " +
                    addr.getInetAddress().getHostAddress() + ":" +
                    addr.getPort(), ioe);
            }
        }
    }

    private void configureCommunities(SnmpConfiguration configuration) {
        MOTable table = communityMIB.getSnmpCommunityEntry();
        MOMutableTableModel model =
                (MOMutableTableModel) table.getModel();
        synchronized (model) {
            List<MOTableRow> rows = new ArrayList<MOTableRow>();
            // Rows are collected before clear() so that each one can be freed afterwards.
            for (Iterator<?> i=model.iterator(); i.hasNext();) {
                rows.add((MOTableRow) i.next());
            }
            model.clear();
            for (MOTableRow row : rows) {
                model.freeRow(row);
            }
            // Rows are rebuilt with indexes "0", "1", … in list order. Duplicate names get
            // separate rows, and an empty list leaves no community, so v1/v2c requests get no
            // access.
            int idx = 0;
            for (Community c : configuration.getCommunities()) {
                addCommunity(new OctetString(Integer.toString(idx++)),
                        new OctetString(c.getName()),
                        SECURITY_MODEL_NAME,
                        SRC_FILTER_TAG,
                        2);
            }
        }
    }

    private void addCommunity(OctetString index,
                                    OctetString name,
                                    OctetString securityName,
                                    OctetString transportTag,
                                    int storageType) {
        MOTable table = communityMIB.getSnmpCommunityEntry();
        Variable[] com2sec = new Variable[] {
                name,                           // snmpCommunityName
                securityName,                   // snmpCommunitySecurityName
                super.agent.getContextEngineID(), // snmpCommunityContextEngineID
                new OctetString(),              // snmpCommunityContextName
                transportTag,                   // snmpCommunityTransportTag
                new Integer32(storageType),     // snmpCommunityStorageType
                new Integer32(1)                // snmpCommunityStatus (active)
        };
        // The index uses the implied-length form, so no length prefix is added to the OID.
        table.addRow(table.createRow(index.toSubIndex(true), com2sec));
    }

    private void addTargetAddrExt(OctetString targetAddrIdx, UdpAddress mask) {
        MOTable table = communityMIB.getSnmpTargetAddrExtEntry();
        // Columns start at the table defaults; only the transport mask is set.
        Variable[] values = table.getDefaultValues();
        int idx = 0;
        values[idx++] = getUdpAddress(mask); // snmpTargetAddrTMask
        OID index = targetAddrIdx.toSubIndex(true);
        table.addRow(table.createRow(index, values));
    }

    static OctetString getUdpAddress(InetSocketAddress sa)
            throws UnknownHostException {
        // The host name is resolved, which may do a name lookup and throws UnknownHostException if
        // it fails.
        UdpAddress udp = new UdpAddress(InetAddress.getByName(sa.getHostName()),
                sa.getPort());
        return getUdpAddress(udp);
    }

    static OctetString getUdpAddress(UdpAddress udp) {
        return new TDomainAddressFactoryImpl().getAddress(udp);
    }
}
