package com.pelravex.attomgtd.snmp;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import com.pelravex.service.snmp.AgentMode;
import com.pelravex.service.snmp.Community;
import com.pelravex.service.snmp.SnmpConfiguration;
import com.pelravex.service.snmp.SnmpException;
import com.pelravex.service.snmp.SnmpService;
import com.pelravex.service.snmp.TrapDestination;

/**
 * An SNMP manager on the loopback for the tests: v2c requests to the service's agent, and a
 * listener that keeps the traps sent to its port.
 */
final class SnmpClient implements AutoCloseable {

    /** The community the tests give their trap destination. */
    static final String TRAP_COMMUNITY = "traps";

    final int trapPort;
    private final Snmp snmp;
    private final BlockingQueue<CommandResponderEvent> traps = new LinkedBlockingQueue<>();

    SnmpClient() throws IOException {
        trapPort = freeUdpPort();
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/" + trapPort));
        snmp = new Snmp(transport);
        snmp.addCommandResponder(event -> {
            if (event.getPDU() != null && event.getPDU().getType() == PDU.TRAP) {
                traps.add(event);
            }
        });
        snmp.listen();
    }

    /** A UDP port that is free on this machine now. */
    static int freeUdpPort() throws IOException {
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** The service option that puts the snmpd.conf the service edits in a temporary file. */
    static String snmpdConfOption() throws IOException {
        File conf = Files.createTempFile("snmpd", ".conf").toFile();
        conf.deleteOnExit();
        return "-Dcom.pelravex.attomgtd.conf.snmpd=" + conf;
    }

    /**
     * Turns the agent on over RMI: listening on the port with the one community, and sending its
     * traps to this listener.
     */
    SnmpConfiguration enable(SnmpService service, String community, int port) throws Exception {
        SnmpConfiguration cfg = service.getSnmpConfiguration();
        cfg.setAgentMode(AgentMode.ENABLED);
        cfg.setListenPort(port);
        cfg.setCommunities(List.of(new Community(community)));
        cfg.setTrapDestinations(List.of(
                new TrapDestination(new InetSocketAddress("127.0.0.1", trapPort), TRAP_COMMUNITY)));
        for (int tries = 0; ; tries++) {
            try {
                service.setSnmpConfiguration(cfg, false);
                return cfg;
            } catch (SnmpException notYetRunning) {
                // The service binds its remote object before it starts its agent.
                if (tries == 120) {
                    throw notYetRunning;
                }
                Thread.sleep(250);
            }
        }
    }

    /** The response to a v2c request of the type (PDU.GET, PDU.GETNEXT), or null without one. */
    PDU request(int port, String community, int type, OID... oids) throws IOException {
        CommunityTarget target = new CommunityTarget(new UdpAddress("127.0.0.1/" + port), new OctetString(community));
        target.setVersion(SnmpConstants.version2c);
        target.setTimeout(1000);
        target.setRetries(1);
        PDU pdu = new PDU();
        pdu.setType(type);
        for (OID oid : oids) {
            pdu.add(new VariableBinding(oid));
        }
        ResponseEvent response = snmp.send(pdu, target);
        return response.getResponse();
    }

    /**
     * GETNEXT of the column until the agent has a row in it (the service adds the rows once it
     * has found the controller), waiting up to a minute.
     */
    VariableBinding awaitFirstRow(int port, String community, OID column) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        PDU response;
        do {
            response = request(port, community, PDU.GETNEXT, column);
            if (response != null && response.get(0).getOid().startsWith(column)) {
                return response.get(0);
            }
            Thread.sleep(250);
        } while (System.nanoTime() < end);
        throw new AssertionError("no row in " + column + ", last response: " + response);
    }

    /** The first trap with the notification OID to arrive within a minute. */
    CommandResponderEvent awaitTrap(OID notification) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        StringBuilder others = new StringBuilder();
        for (CommandResponderEvent e; (e = traps.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)) != null;) {
            if (notification.equals(value(e.getPDU(), SnmpConstants.snmpTrapOID))) {
                return e;
            }
            others.append(e.getPDU()).append('\n');
        }
        throw new AssertionError("no trap " + notification + "; others: " + others);
    }

    /** The value of the PDU's first binding whose OID starts with the prefix, or null. */
    static Variable value(PDU pdu, OID prefix) {
        for (Object o : pdu.getVariableBindings()) {
            VariableBinding vb = (VariableBinding) o;
            if (vb.getOid().startsWith(prefix)) {
                return vb.getVariable();
            }
        }
        return null;
    }

    /** The index part of an OID in the column. */
    static OID index(OID oid, OID column) {
        int[] value = oid.getValue();
        return new OID(Arrays.copyOfRange(value, column.size(), value.length));
    }

    /** The column's OID for the row index. */
    static OID cell(OID column, OID index) {
        OID oid = new OID(column);
        oid.append(index);
        return oid;
    }

    @Override
    public void close() throws IOException {
        snmp.close();
    }
}
