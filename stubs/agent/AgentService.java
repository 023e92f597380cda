/*
 * Part of the stand-in for the configuration agent (see AgentStandIn.java): the requests that the
 * agent hands to the running management service over its RMI interface, the object bound as
 * com.pelravex.management.server in the registry at --service HOST:PORT (default
 * 127.0.0.1:1099): notification settings (NotificationSetup), SNMP settings (SnmpService) and
 * device health profiles (DeviceHealthService), each encoded and decoded the way the GUI's
 * RemoteNotifyServiceImpl, RemoteSnmpServiceImpl and RemoteDeviceHealthServiceImpl expect it.
 * The service is looked up for each request, so it may start after the agent.
 */
package agent;

import com.pelravex.management.server.rmi.NotificationConfig;
import com.pelravex.management.server.rmi.NotificationSetup;
import com.pelravex.service.health.DeviceHealthCallback;
import com.pelravex.service.health.DeviceHealthService;
import com.pelravex.service.health.HealthProfile;
import com.pelravex.service.health.HealthRecord;
import com.pelravex.service.health.MonitoringDisabledException;
import com.pelravex.service.snmp.AgentMode;
import com.pelravex.service.snmp.Community;
import com.pelravex.service.snmp.ServiceState;
import com.pelravex.service.snmp.ServiceStates;
import com.pelravex.service.snmp.SnmpConfiguration;
import com.pelravex.service.snmp.SnmpService;
import com.pelravex.service.snmp.TrapDestination;
import com.pelravex.system.device.ata.SmartAttribute;
import com.pelravex.system.device.ata.SmartData;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class AgentService {

    static final String NAME = "com.pelravex.management.server";

    // Protocol errors (CfgdException)
    static final int ERR_IOCTL = 10;
    static final int ERR_NOHEALTH = 45;
    static final int ERR_XML = 46;
    static final int ERR_FILE_OPEN_LIMIT = 48;
    static final int ERR_SNMP_TEST_FAILED = 60;
    static final int ERR_NO_SNMP = 66;
    static final int ERR_SNMP_CFG_INVALID = 67;
    /** The service could not be reached (SYSCALL, class NONE). */
    static final int ERR_SYSCALL = 18;

    /** Error class VDA and its "unsupported" status, which the GUI reads as monitoring disabled. */
    static final int CLASS_VDA = 3;
    static final int RS_UNSUPPORTED = 0x10;

    /** The most health profiles one connection may hold open. */
    static final int MAX_PROFILES = 32;

    private final String host;
    private final int port;

    AgentService(String address) {
        int colon = address.lastIndexOf(':');
        this.host = colon > 0 ? address.substring(0, colon) : address;
        this.port = colon > 0 ? Integer.parseInt(address.substring(colon + 1)) : 1099;
    }

    String getAddress() {
        return host + ":" + port;
    }

    private Object lookup() throws AgentStandIn.AgentError {
        try {
            return LocateRegistry.getRegistry(host, port).lookup(NAME);
        } catch (Exception e) {
            throw new AgentStandIn.AgentError(ERR_SYSCALL, "The management service at " + getAddress()
                + " cannot be reached: " + e);
        }
    }

    private static AgentStandIn.AgentError failure(RemoteException e) {
        return new AgentStandIn.AgentError(ERR_SYSCALL, "The management service failed: " + e.getMessage());
    }

    // ------------------------------------------------------------------------------- notification

    /**
     * Notification settings: operation at 0x00 (1 get, 2 set, 3 test), the length of the XML at
     * 0x08, the UTF-8 XML from 0x10; get and set answer the service's settings, test no XML. A
     * setting that the service refuses is error 14 with the service's message.
     */
    byte[] notify(ByteBuffer p) throws AgentStandIn.AgentError {
        NotificationSetup setup = (NotificationSetup) lookup();
        short op = p.getShort(0);
        try {
            switch (op) {
                case 1:
                    return xmlArgs(op, 0, notificationXml(setup.getConfiguration()));
                case 2:
                    setup.setConfiguration(notificationConfig(xml(p)));
                    return xmlArgs(op, 0, notificationXml(setup.getConfiguration()));
                case 3:
                    setup.testConfiguration(notificationConfig(xml(p)));
                    return xmlArgs(op, 0, null);
                default:
                    throw new AgentStandIn.AgentError(AgentStandIn.ERR_BAD_PARAMS, "Unknown notification operation " + op);
            }
        } catch (IllegalArgumentException e) {
            throw new AgentStandIn.AgentError(AgentStandIn.ERR_BAD_PARAMS, e.getMessage());
        } catch (RemoteException e) {
            throw failure(e);
        } catch (java.io.IOException e) {
            throw new AgentStandIn.AgentError(ERR_SYSCALL, e.getMessage());
        }
    }

    static String notificationXml(NotificationConfig c) throws AgentStandIn.AgentError {
        Document d = newDocument();
        Element root = d.createElement("Notification");
        d.appendChild(root);
        level(root, "audible", c.getAudibleLevel());
        level(root, "visual", c.getVisualLevel());
        level(root, "systemlog", c.getSystemLogLevel());
        NotificationConfig.Log log = c.getLogConfiguration();
        Element l = child(root, "Log", log.getFile());
        level(l, "level", log.getLevel());
        l.setAttribute("limit", String.valueOf(log.getLimit()));
        NotificationConfig.Email mail = c.getEmailConfiguration();
        Element m = child(root, "Email", null);
        attribute(m, "server", mail.getServerAddress());
        attribute(m, "port", mail.getEmailPort());
        attribute(m, "ssl", mail.getSslEnabled());
        attribute(m, "sender", mail.getSenderAddress());
        attribute(m, "user", mail.getUserName());
        char[] password = mail.getUserPassword();
        attribute(m, "password", password != null ? new String(password) : null);
        String[] to = mail.getRecipientAddresses();
        Level[] levels = mail.getRecipientLevels();
        for (int i = 0; to != null && i < to.length; i++) {
            Element r = child(m, "Recipient", to[i]);
            level(r, "level", levels != null && i < levels.length ? levels[i] : null);
        }
        return toString(d);
    }

    static NotificationConfig notificationConfig(String xml) throws AgentStandIn.AgentError {
        Element root = parse(xml, "Notification");
        NotificationConfig c = new NotificationConfig();
        if (root.hasAttribute("audible")) {
            c.setAudibleLevel(Level.parse(root.getAttribute("audible")));
        }
        if (root.hasAttribute("visual")) {
            c.setVisualLevel(Level.parse(root.getAttribute("visual")));
        }
        if (root.hasAttribute("systemlog")) {
            c.setSystemLogLevel(Level.parse(root.getAttribute("systemlog")));
        }
        Element l = first(root, "Log");
        if (l != null) {
            c.getLogConfiguration().setFile(l.getTextContent());
            if (l.hasAttribute("level")) {
                c.getLogConfiguration().setLevel(Level.parse(l.getAttribute("level")));
            }
            if (l.hasAttribute("limit")) {
                c.getLogConfiguration().setLimit(Integer.valueOf(l.getAttribute("limit")));
            }
        }
        Element m = first(root, "Email");
        if (m != null) {
            NotificationConfig.Email mail = c.getEmailConfiguration();
            if (m.hasAttribute("server")) {
                mail.setServerAddress(m.getAttribute("server"));
            }
            if (m.hasAttribute("port")) {
                mail.setEmailPort(Integer.valueOf(m.getAttribute("port")));
            }
            if (m.hasAttribute("ssl")) {
                mail.setSslEnabled(Boolean.valueOf(m.getAttribute("ssl")));
            }
            if (m.hasAttribute("sender")) {
                mail.setSenderAddress(m.getAttribute("sender"));
            }
            if (m.hasAttribute("user")) {
                mail.setUserName(m.getAttribute("user"));
            }
            if (m.hasAttribute("password")) {
                mail.setUserPassword(m.getAttribute("password").toCharArray());
            }
            NodeList rs = m.getElementsByTagName("Recipient");
            String[] to = new String[rs.getLength()];
            Level[] levels = new Level[rs.getLength()];
            for (int i = 0; i < to.length; i++) {
                Element r = (Element) rs.item(i);
                to[i] = r.getTextContent();
                levels[i] = r.hasAttribute("level") ? Level.parse(r.getAttribute("level")) : null;
            }
            if (to.length > 0) {
                mail.setRecipientAddresses(to);
                mail.setRecipientLevels(levels);
            }
        }
        return c;
    }

    // ------------------------------------------------------------------------------- SNMP

    /**
     * SNMP requests (CfgdSnmpArgs): flags at 0x00, generation at 0x04, the length of the XML at
     * 0x08, the UTF-8 XML from 0x10. Get and get-default answer the configuration with its
     * generation; set applies the XML (generation 0: whatever the service's generation is) and
     * answers the new generation; test sends the service's test trap; status answers the agent
     * state in bits 0-1 and the trap receiver's in bits 2-3 of the flags.
     */
    byte[] snmp(int opcode, ByteBuffer p) throws AgentStandIn.AgentError {
        SnmpService snmp = (SnmpService) lookup();
        try {
            switch (opcode) {
                case AgentStandIn.OP_SNMP_GET: {
                    SnmpConfiguration c = snmp.getSnmpConfiguration();
                    return xmlArgs(0, c.getGeneration(), snmpXml(c));
                }
                case AgentStandIn.OP_SNMP_GET_DFLT: {
                    SnmpConfiguration c = snmp.getDefaultSnmpConfiguration();
                    return xmlArgs(0, c.getGeneration(), snmpXml(c));
                }
                case AgentStandIn.OP_SNMP_SET: {
                    int generation = p.getInt(4);
                    SnmpConfiguration c = snmpConfig(xml(p), generation);
                    snmp.setSnmpConfiguration(c, generation == 0);
                    return xmlArgs(0, snmp.getSnmpConfiguration().getGeneration(), null);
                }
                case AgentStandIn.OP_SNMP_TEST: {
                    try {
                        snmp.testSnmpConfiguration(snmpConfig(xml(p), 0));
                    } catch (com.pelravex.service.snmp.SnmpException e) {
                        throw new AgentStandIn.AgentError(ERR_SNMP_TEST_FAILED, message(e), message(e));
                    }
                    return xmlArgs(0, 0, null);
                }
                case AgentStandIn.OP_SNMP_STATUS: {
                    ServiceStates s = snmp.getSnmpServiceStates();
                    return xmlArgs(state(s.getSnmpServiceState()) | state(s.getTrapServiceState()) << 2, 0, null);
                }
                default:
                    throw new AgentStandIn.AgentError(AgentStandIn.ERR_BAD_OPCODE, "Unknown SNMP request " + opcode);
            }
        } catch (com.pelravex.service.snmp.SnmpException | IllegalArgumentException e) {
            throw new AgentStandIn.AgentError(ERR_SNMP_CFG_INVALID, message(e), message(e));
        } catch (RemoteException e) {
            throw failure(e);
        }
    }

    /** The custom MIBs of the service, for the MIB archive. */
    byte[] customMibs() throws AgentStandIn.AgentError {
        SnmpService snmp = (SnmpService) lookup();
        try {
            return snmp.getCustomMibs();
        } catch (java.io.IOException e) {
            throw new AgentStandIn.AgentError(ERR_NO_SNMP, "The custom MIBs cannot be read: " + e.getMessage());
        }
    }

    private static String message(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    private static int state(ServiceState s) {
        switch (s) {
            case NOT_INSTALLED:
                return 1;
            case NOT_RUNNING:
                return 2;
            case RUNNING:
                return 3;
            default:
                return 0;
        }
    }

    /** The XML of RemoteSnmpServiceImpl's Factory. */
    static String snmpXml(SnmpConfiguration c) throws AgentStandIn.AgentError {
        Document d = newDocument();
        Element root = d.createElement("SNMP");
        d.appendChild(root);
        Element agent = child(root, "Agent", null);
        agent.setAttribute("mode", c.getAgentMode().name().toLowerCase());
        agent.setAttribute("authtrap", c.getSendAuthenticationTrap() ? "enabled" : "disabled");
        child(agent, "Port", String.valueOf(c.getListenPort()));
        Element communities = child(agent, "Communities", null);
        for (Community community : c.getCommunities()) {
            child(communities, "Community", community.getName());
        }
        Element traps = child(root, "Traps", null);
        traps.setAttribute("enabled", String.valueOf(c.getTrapsEnabled()));
        Element destinations = child(traps, "Destinations", null);
        for (TrapDestination t : c.getTrapDestinations()) {
            Element dest = child(destinations, "Destination", null);
            child(dest, "Address", t.getAddress().getHostString());
            child(dest, "Port", String.valueOf(t.getAddress().getPort()));
            child(dest, "Community", t.getCommunity());
        }
        return toString(d);
    }

    static SnmpConfiguration snmpConfig(String xml, int generation) throws AgentStandIn.AgentError {
        Element root = parse(xml, "SNMP");
        SnmpConfiguration c = new SnmpConfiguration(AgentMode.DISABLED, generation);
        Element agent = first(root, "Agent");
        if (agent != null) {
            String mode = agent.getAttribute("mode");
            c.setAgentMode("enabled".equalsIgnoreCase(mode) ? AgentMode.ENABLED
                : "subagent".equalsIgnoreCase(mode) ? AgentMode.SUBAGENT : AgentMode.DISABLED);
            c.setSendAuthenticationTrap("enabled".equals(agent.getAttribute("authtrap")));
            Element port = first(agent, "Port");
            if (port != null) {
                c.setListenPort(Integer.decode(port.getTextContent().trim()));
            }
            List<Community> communities = new ArrayList<Community>();
            NodeList cs = agent.getElementsByTagName("Community");
            for (int i = 0; i < cs.getLength(); i++) {
                communities.add(new Community(cs.item(i).getTextContent()));
            }
            c.setCommunities(communities);
        }
        Element traps = first(root, "Traps");
        if (traps != null) {
            c.setTrapsEnabled(Boolean.parseBoolean(traps.getAttribute("enabled")));
            List<TrapDestination> list = new ArrayList<TrapDestination>();
            NodeList ds = traps.getElementsByTagName("Destination");
            for (int i = 0; i < ds.getLength(); i++) {
                Element dest = (Element) ds.item(i);
                Element port = first(dest, "Port");
                list.add(new TrapDestination(new InetSocketAddress(first(dest, "Address").getTextContent().trim(),
                    port != null ? Integer.decode(port.getTextContent().trim()) : 162),
                    first(dest, "Community").getTextContent()));
            }
            c.setTrapDestinations(list);
        }
        return c;
    }

    // ------------------------------------------------------------------------------- health

    /** The health profiles one connection has open, by profile id, and their callback. */
    final class Profiles implements DeviceHealthCallback {
        private final Map<Integer, HealthProfile> open = new HashMap<Integer, HealthProfile>();
        private final Map<Integer, String> serials = new HashMap<Integer, String>();
        private final AgentStandIn.EventSender events;
        private int next = 1;
        private boolean exported;

        Profiles(AgentStandIn.EventSender events) {
            this.events = events;
        }

        /**
         * Called by the service when a record was added for a device of an open profile: the
         * client gets a health event with the serial number and the record.
         */
        public void recordAdded(HealthProfile profile, String serial, int sequenceNumber) {
            try {
                HealthRecord record = profile.getRecord(sequenceNumber);
                ByteBuffer data = AgentStandIn.le(0x40 + RECORD_SIZE);
                AgentStandIn.putString(data, 0x00, serial, 0x40);
                putRecord(data, 0x40, record);
                events.event(EVENT_HEALTH, 0, data.array());
            } catch (Exception e) {
                System.err.println("Health event for " + serial + " not sent: " + e);
            }
        }

        synchronized void closeAll() {
            for (HealthProfile p : open.values()) {
                try {
                    p.close();
                } catch (Exception e) {
                    // the connection ends anyway
                }
            }
            open.clear();
            if (exported) {
                try {
                    UnicastRemoteObject.unexportObject(this, true);
                } catch (RemoteException e) {
                    // not exported
                }
            }
        }

        private synchronized HealthProfile profile(int id) throws AgentStandIn.AgentError {
            HealthProfile p = open.get(id);
            if (p == null) {
                throw new AgentStandIn.AgentError(AgentStandIn.ERR_BAD_PARAMS, "No open health profile " + id);
            }
            return p;
        }
    }

    static final int EVENT_HEALTH = 10;
    static final int MAX_ATTRIBUTES = 30;
    static final int ATTRIBUTE_SIZE = 0x10;
    static final int RECORD_SIZE = 0x10 + MAX_ATTRIBUTES * ATTRIBUTE_SIZE;

    /**
     * Health requests: open (serial number at 0x10; the profile id at 0x00 in the answer),
     * close (profile id at 0x00), probe (profile id at 0x00; the number of the latest record at
     * 0x04 in the answer), read (profile id at 0x00, first record at 0x04, count at 0x08; the
     * answer has the count of records that follow from 0x10).
     */
    byte[] health(int opcode, Profiles profiles, ByteBuffer p) throws AgentStandIn.AgentError {
        try {
            switch (opcode) {
                case AgentStandIn.OP_HEALTH_OPEN: {
                    String serial = AgentStandIn.string(p, 0x10, 0x40);
                    DeviceHealthService service = (DeviceHealthService) lookup();
                    synchronized (profiles) {
                        if (profiles.open.size() >= MAX_PROFILES) {
                            throw new AgentStandIn.AgentError(ERR_FILE_OPEN_LIMIT, "Too many open health profiles");
                        }
                        if (!profiles.exported) {
                            UnicastRemoteObject.exportObject(profiles, 0);
                            profiles.exported = true;
                        }
                        HealthProfile profile = service.open(serial, profiles);
                        if (profile == null) {
                            throw new AgentStandIn.AgentError(ERR_NOHEALTH, "The device " + serial
                                + " has no health data at the management service");
                        }
                        int id = profiles.next++;
                        profiles.open.put(id, profile);
                        profiles.serials.put(id, serial);
                        ByteBuffer r = AgentFiles.copy(p, 0x50);
                        r.putInt(0x00, id);
                        return r.array();
                    }
                }
                case AgentStandIn.OP_HEALTH_CLOSE: {
                    HealthProfile profile = profiles.profile(p.getInt(0));
                    synchronized (profiles) {
                        profiles.open.remove(p.getInt(0));
                        profiles.serials.remove(p.getInt(0));
                    }
                    profile.close();
                    return AgentFiles.copy(p, 0x10).array();
                }
                case AgentStandIn.OP_HEALTH_PROBE: {
                    int latest = profiles.profile(p.getInt(0)).update();
                    ByteBuffer r = AgentFiles.copy(p, 0x10);
                    r.putInt(0x04, latest);
                    return r.array();
                }
                case AgentStandIn.OP_HEALTH_READ: {
                    HealthProfile profile = profiles.profile(p.getInt(0));
                    int first = p.getInt(4);
                    int count = Math.max(0, Math.min(p.getInt(8), 16));
                    List<HealthRecord> records = new ArrayList<HealthRecord>();
                    for (int n = first; n < first + count; n++) {
                        try {
                            HealthRecord record = profile.getRecord(n);
                            if (record == null) {
                                break;
                            }
                            records.add(record);
                        } catch (IndexOutOfBoundsException e) {
                            break;
                        }
                    }
                    if (records.isEmpty()) {
                        throw new AgentStandIn.AgentError(AgentStandIn.ERR_BAD_PARAMS, "No health record " + first);
                    }
                    ByteBuffer r = AgentStandIn.le(0x10 + records.size() * RECORD_SIZE);
                    r.putInt(0x00, p.getInt(0));
                    r.putInt(0x04, first);
                    r.putInt(0x08, records.size());
                    for (int i = 0; i < records.size(); i++) {
                        putRecord(r, 0x10 + i * RECORD_SIZE, records.get(i));
                    }
                    return r.array();
                }
                default:
                    throw new AgentStandIn.AgentError(AgentStandIn.ERR_BAD_OPCODE, "Unknown health request " + opcode);
            }
        } catch (MonitoringDisabledException e) {
            AgentStandIn.AgentError error = new AgentStandIn.AgentError(ERR_IOCTL,
                "Health monitoring is not supported or disabled for the device");
            error.errorClass = CLASS_VDA;
            error.osError = RS_UNSUPPORTED;
            throw error;
        } catch (AgentStandIn.AgentError e) {
            throw e;
        } catch (RemoteException e) {
            throw failure(e);
        } catch (Exception e) {
            throw new AgentStandIn.AgentError(ERR_IOCTL, message(e));
        }
    }

    /**
     * A health record (CfgdHealthRecord): sequence number at 0x00, SMART status at 0x04 (0 good),
     * attribute count at 0x06, time at 0x08, the attributes from 0x10 (id, current, worst,
     * threshold, 6 raw bytes, status flags at 0x0A).
     */
    static void putRecord(ByteBuffer b, int at, HealthRecord record) {
        b.putInt(at, record.getSequenceNumber());
        b.putLong(at + 0x08, record.getTime() != null ? record.getTime().getTime() : 0L);
        if (record.getData() instanceof SmartData) {
            SmartData data = (SmartData) record.getData();
            b.putShort(at + 0x04, (short) (data.getSmartStatus() ? 0 : 1));
            int i = 0;
            for (SmartAttribute a : data.getSmartAttrs().values()) {
                if (i == MAX_ATTRIBUTES) {
                    break;
                }
                int o = at + 0x10 + i * ATTRIBUTE_SIZE;
                b.put(o, (byte) a.getID());
                b.put(o + 1, (byte) a.getCurrentValue());
                b.put(o + 2, (byte) a.getWorstValue());
                b.put(o + 3, (byte) a.getThreshold());
                byte[] raw = a.getRawValue();
                for (int j = 0; raw != null && j < 6 && j < raw.length; j++) {
                    b.put(o + 4 + j, raw[j]);
                }
                b.putShort(o + 0x0A, (short) a.getRawStatus());
                i++;
            }
            b.putShort(at + 0x06, (short) i);
        }
    }

    // ------------------------------------------------------------------------------- helpers

    /** The CfgdSnmpArgs layout: flags (or operation) at 0x00, generation at 0x04, the XML. */
    static byte[] xmlArgs(int flags, int generation, String xml) {
        byte[] doc = xml == null ? new byte[0] : xml.getBytes(StandardCharsets.UTF_8);
        ByteBuffer r = AgentStandIn.le(0x10 + doc.length);
        r.putShort(0x00, (short) flags);
        r.putInt(0x04, generation);
        r.putInt(0x08, doc.length);
        r.position(0x10);
        r.put(doc);
        return r.array();
    }

    static String xml(ByteBuffer p) {
        int length = Math.max(0, Math.min(p.getInt(8), p.capacity() - 0x10));
        return new String(p.array(), 0x10, length, StandardCharsets.UTF_8);
    }

    private static Document newDocument() throws AgentStandIn.AgentError {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new AgentStandIn.AgentError(ERR_XML, e.toString());
        }
    }

    private static Element parse(String xml, String root) throws AgentStandIn.AgentError {
        try {
            Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            if (!root.equals(e.getTagName())) {
                throw new AgentStandIn.AgentError(ERR_XML, "The XML document is not " + root + " but " + e.getTagName());
            }
            return e;
        } catch (AgentStandIn.AgentError e) {
            throw e;
        } catch (Exception e) {
            throw new AgentStandIn.AgentError(ERR_XML, "The XML document is invalid: " + e.getMessage());
        }
    }

    private static String toString(Document d) throws AgentStandIn.AgentError {
        try {
            StringWriter out = new StringWriter();
            javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.transform(new DOMSource(d), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new AgentStandIn.AgentError(ERR_XML, e.toString());
        }
    }

    private static Element child(Element parent, String name, String text) {
        Element e = parent.getOwnerDocument().createElement(name);
        if (text != null) {
            e.setTextContent(text);
        }
        parent.appendChild(e);
        return e;
    }

    private static Element first(Element parent, String name) {
        NodeList list = parent.getElementsByTagName(name);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    private static void level(Element e, String name, Level level) {
        attribute(e, name, level != null ? level.getName() : null);
    }

    private static void attribute(Element e, String name, Object value) {
        if (value != null) {
            e.setAttribute(name, value.toString());
        }
    }
}
