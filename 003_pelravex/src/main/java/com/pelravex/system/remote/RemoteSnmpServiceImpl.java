/*
 * Reads and writes the SNMP settings of a remote host by running SnmpTask requests through the
 * ProtocolProvider and converting between SnmpConfiguration objects and the XML text those tasks
 * carry. Reads take the XML from the task result and parse it with XPath in Factory. Writes
 * serialize the configuration with a StAX event writer and send it, along with a generation
 * number. Service states come from two bit fields in the status flags. The custom MIB archive is
 * downloaded through a temporary remote file that is closed and deleted afterwards. On
 * interruption, each public method restores the thread's interrupt flag and then either returns a
 * fallback value or throws ClosedByInterruptException.
 */
package com.pelravex.system.remote;

import com.pelravex.service.file.RemoteFile;
import com.pelravex.service.snmp.AgentMode;
import com.pelravex.service.snmp.Community;
import com.pelravex.service.snmp.ServiceState;
import com.pelravex.service.snmp.ServiceStates;
import com.pelravex.service.snmp.SnmpConfiguration;
import com.pelravex.service.snmp.SnmpException;
import com.pelravex.service.snmp.SnmpGenerationException;
import com.pelravex.service.snmp.SnmpService;
import com.pelravex.service.snmp.TrapDestination;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * An SNMP service implementation for a remote host connection.
 * 
 */
class RemoteSnmpServiceImpl implements SnmpService {
    // Converts between SNMP configurations and their XML documents
    private static final class Factory {
        // Paths
        private static final String AGENT_SECTION_PATH = "/SNMP/Agent";
        /**
         * These paths are absolute, so evaluating them against the agent node still searches from
         * the document root. For example, AGENT_PORT_PATH finds /SNMP/Agent/Port whatever node is
         * passed as the context.
         */
        private static final String AGENT_PORT_PATH = "/SNMP/Agent/Port";
        private static final String AGENT_COMMUNITY_ENTRIES_PATH = "/SNMP/Agent/Communities/Community";
        private static final String TRAPS_SECTION_PATH = "/SNMP/Traps";
        /**
         * This path is also absolute. It selects every Destination element under
         * /SNMP/Traps/Destinations, in document order.
         */
        private static final String TRAP_DEST_ENTRIES_PATH = "/SNMP/Traps/Destinations/Destination";
        // XML element names
        private static final QName SNMP_TAG = new QName("SNMP");
        private static final QName AGENT_TAG = new QName("Agent");
        private static final QName AGENT_PORT_TAG = new QName("Port");
        private static final QName AGENT_COMMUNITIES_TAG = new QName("Communities");
        private static final QName AGENT_COMMUNITY_TAG = new QName("Community");
        private static final QName TRAPS_TAG = new QName("Traps");
        private static final QName TRAPS_DEST_LIST_TAG = new QName("Destinations");
        private static final QName TRAPS_DEST_TAG = new QName("Destination");
        private static final QName TRAPS_ADDR_TAG = new QName("Address");
        /**
         * Trap destinations reuse the Port and Community element names of the agent section. The
         * two are told apart only by their parent elements.
         */
        private static final QName TRAPS_PORT_TAG = AGENT_PORT_TAG;
        private static final QName TRAPS_COMMUNITY_TAG = AGENT_COMMUNITY_TAG;
        // XML attribute names
        private static final QName ATTR_AUTH_TRAP = new QName("authtrap");
        private static final QName ATTR_ENABLED = new QName("enabled");
        private static final QName ATTR_MODE = new QName("mode");

        /**
         * Creates an SNMP configuration from an XML document.
         * 
         * @param snmp
         *            The SNMP command arguments containing an XML file
         * @return
         *            A new SNMP configuration
         * @throws XPathExpressionException
         *            If the XML is not formatted correctly
         */
        public static SnmpConfiguration newSnmpConfig(CfgdSnmpArgs snmp) throws XPathExpressionException {
            // The configuration starts as DISABLED and carries the generation from the response. A
            // missing section therefore leaves those defaults, and the generation travels with the
            // configuration for a later setSnmpConfiguration.
            SnmpConfiguration config = new SnmpConfiguration(AgentMode.DISABLED, snmp.getGeneration());
            Node node;
            XPath xpath = XPathFactory.newInstance().newXPath();
            String xml = snmp.getXmlData();
            // Each section gets its own InputSource over a fresh StringReader, because a reader is
            // consumed by one parse. If the section is absent, the result is null, and the process
            // methods then return without changes.
            node = (Node)xpath.evaluate(AGENT_SECTION_PATH, new InputSource(new StringReader(xml)), XPathConstants.NODE);
            processAgentSection(xpath, node, config);
            node = (Node)xpath.evaluate(TRAPS_SECTION_PATH, new InputSource(new StringReader(xml)), XPathConstants.NODE);
            processTrapsSection(xpath, node, config);
            return config;
        }

        /**
         * Creates an XML document from an SNMP configuration.
         * 
         * @param snmp
         *            The SNMP configuration
         * @return
         *            A new XML document
         * @throws XMLStreamException
         *            If the document cannot be serialized
         */
        public static String newXmlConfig(SnmpConfiguration snmp) throws XMLStreamException {
            // 1024 is only the initial capacity, and the buffer grows as the document is written.
            StringWriter sw = new StringWriter(1024);
            XMLOutputFactory f = XMLOutputFactory.newInstance();
            XMLEventWriter w = f.createXMLEventWriter(sw);
            XMLEventFactory ef = XMLEventFactory.newInstance();
            try {
                // Elements are written in a fixed order. The ignorable-space events only indent
                // the output with a newline plus one tab per nesting level, so a Community element
                // at depth three is preceded by "\n\t\t\t".
                w.add(ef.createStartDocument("UTF-8", "1.0"));
                w.add(ef.createIgnorableSpace("\n"));
                w.add(ef.createStartElement(SNMP_TAG, null, null));
                w.add(ef.createIgnorableSpace("\n\t"));
                w.add(ef.createStartElement(AGENT_TAG, null, null));
                // If the mode maps to no string, the mode attribute is left out, and a later parse
                // reads the missing attribute as DISABLED.
                String val = getAgentMode(snmp.getAgentMode());
                if (val != null) {
                    w.add(ef.createAttribute(ATTR_MODE, val));
                }
                // authtrap is written as "enabled" or "disabled", while the Traps enabled
                // attribute below uses "true" or "false". The parser reads each one with its
                // matching rule.
                w.add(ef.createAttribute(ATTR_AUTH_TRAP, enabled(snmp.getSendAuthenticationTrap())));
                w.add(ef.createIgnorableSpace("\n\t\t"));
                w.add(ef.createStartElement(AGENT_PORT_TAG, null, null));
                // The port is written in decimal. The reader uses Integer.decode, which also
                // accepts forms such as "0xA1".
                w.add(ef.createCharacters(Integer.toString(snmp.getListenPort())));
                w.add(ef.createEndElement(AGENT_PORT_TAG, null));
                w.add(ef.createIgnorableSpace("\n\t\t"));
                w.add(ef.createStartElement(AGENT_COMMUNITIES_TAG, null, null));
                // An empty community list still produces an empty Communities element. On reading,
                // zero entries leave the configuration's communities unchanged.
                for (Community c : snmp.getCommunities()) {
                    w.add(ef.createIgnorableSpace("\n\t\t\t"));
                    w.add(ef.createStartElement(AGENT_COMMUNITY_TAG, null, null));
                    w.add(ef.createCharacters(c.getName()));
                    w.add(ef.createEndElement(AGENT_COMMUNITY_TAG, null));
                }
                w.add(ef.createIgnorableSpace("\n\t\t"));
                w.add(ef.createEndElement(AGENT_COMMUNITIES_TAG, null));
                w.add(ef.createIgnorableSpace("\n\t"));
                w.add(ef.createEndElement(AGENT_TAG, null));

                w.add(ef.createIgnorableSpace("\n\t"));
                w.add(ef.createStartElement(TRAPS_TAG, null, null));
                w.add(ef.createAttribute(ATTR_ENABLED, Boolean.toString(snmp.getTrapsEnabled())));
                w.add(ef.createIgnorableSpace("\n\t\t"));
                w.add(ef.createStartElement(TRAPS_DEST_LIST_TAG, null, null));
                for (TrapDestination td: snmp.getTrapDestinations()) {
                    w.add(ef.createIgnorableSpace("\n\t\t\t"));
                    w.add(ef.createStartElement(TRAPS_DEST_TAG, null, null));
                    w.add(ef.createIgnorableSpace("\n\t\t\t\t"));
                    w.add(ef.createStartElement(TRAPS_ADDR_TAG, null, null));
                    // getAddress throws IllegalArgumentException for a resolved address, so every
                    // destination written here must hold an unresolved one, which is how
                    // processTrapsSection creates them.
                    w.add(ef.createCharacters(getAddress(td.getAddress())));
                    w.add(ef.createEndElement(TRAPS_ADDR_TAG, null));
                    w.add(ef.createIgnorableSpace("\n\t\t\t\t"));
                    w.add(ef.createStartElement(TRAPS_PORT_TAG, null, null));
                    w.add(ef.createCharacters(Integer.toString(td.getAddress().getPort())));
                    w.add(ef.createEndElement(TRAPS_PORT_TAG, null));
                    w.add(ef.createIgnorableSpace("\n\t\t\t\t"));
                    w.add(ef.createStartElement(TRAPS_COMMUNITY_TAG, null, null));
                    w.add(ef.createCharacters(td.getCommunity()));
                    w.add(ef.createEndElement(TRAPS_COMMUNITY_TAG, null));
                    w.add(ef.createIgnorableSpace("\n\t\t\t"));
                    w.add(ef.createEndElement(TRAPS_DEST_TAG, null));
                }
                w.add(ef.createIgnorableSpace("\n\t\t"));
                w.add(ef.createEndElement(TRAPS_DEST_LIST_TAG, null));
                w.add(ef.createIgnorableSpace("\n\t"));
                w.add(ef.createEndElement(TRAPS_TAG, null));

                w.add(ef.createIgnorableSpace("\n"));
                w.add(ef.createEndElement(SNMP_TAG, null));
                w.add(ef.createIgnorableSpace("\n"));
                w.add(ef.createEndDocument());
            } finally {
                // Closing in finally releases the event writer even when an event fails. The
                // finished text is then taken from the StringWriter.
                w.close();
            }
            return sw.toString();
        }

        // Reads the agent section of the XML document into the configuration
        private static void processAgentSection(XPath xpath, Node agentNode, SnmpConfiguration cfg) throws XPathExpressionException {
            // If there is no Agent section, the mode stays DISABLED and the other agent fields
            // keep their configuration defaults.
            if (agentNode == null) return;
            // A missing attribute evaluates to the empty string, which maps to DISABLED. The match
            // ignores case, so "SubAgent" gives SUBAGENT.
            cfg.setAgentMode(getAgentMode((String) xpath.evaluate("@mode", agentNode)));
            // Only the exact, case-sensitive text "enabled" turns the authentication trap on. A
            // missing attribute or "Enabled" leaves it off.
            cfg.setSendAuthenticationTrap(enabled((String)xpath.evaluate("@authtrap", agentNode)));

            // The port defaults to 161. A missing Port element evaluates to "", and Integer.decode
            // rejects that with NumberFormatException, so the default is kept. "0x00A1" decodes to
            // 161, while "0161" is read as octal and gives 113.
            int port = DEFAULT_AGENT_PORT;
            try {
                port = Integer.decode((String)xpath.evaluate(Factory.AGENT_PORT_PATH, agentNode));
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
            cfg.setListenPort(port);

            NodeList communities = (NodeList)xpath.evaluate(Factory.AGENT_COMMUNITY_ENTRIES_PATH, agentNode, XPathConstants.NODESET);
            // Communities are replaced only when at least one entry exists. Each name is the
            // element's full text content, including any surrounding whitespace.
            if (communities.getLength() > 0) {
                List<Community> list = new ArrayList<Community>(communities.getLength());
                for (int i = 0; i < communities.getLength(); ++i) {
                    list.add(new Community(communities.item(i).getTextContent()));
                }
                cfg.setCommunities(list);
            }
        }

        // Reads the TRAP section of the XML document into the configuration
        private static void processTrapsSection(XPath xpath, Node trapNode, SnmpConfiguration cfg) throws XPathExpressionException {
            // If there is no Traps section, the trap flag and the destination list keep their
            // configuration defaults.
            if (trapNode == null) return;
            final String COMMUNITY_NODE = "Community";
            final String ADDR_NODE = "Address";
            final String PORT_NODE = "Port";
            // The flag is set only when the attribute reads "true" in any letter case. A value of
            // "enabled" reads as false.
            cfg.setTrapsEnabled(isEnabled(xpath, trapNode));

            NodeList destList = (NodeList)xpath.evaluate(Factory.TRAP_DEST_ENTRIES_PATH, trapNode, XPathConstants.NODESET);
            // Unlike communities, the destination list is always replaced when a Traps section
            // exists. It becomes empty when no entry qualifies.
            List<TrapDestination> traps = new ArrayList<TrapDestination>(destList.getLength());
            for (int i = 0; i < destList.getLength(); ++i) {
                Node dest = destList.item(i);
                // A Destination with no child nodes is skipped. So is any entry whose Address or
                // Community evaluates to empty, and neither case prints a message.
                if (dest.hasChildNodes()) {
                    // These relative paths are evaluated against the destination node, and a
                    // missing child yields "".
                    String address = (String)xpath.evaluate(ADDR_NODE, dest);
                    String community = (String)xpath.evaluate(COMMUNITY_NODE, dest);
                    if ((address.length() > 0) && (community.length() > 0)) {
                        String portVal = (String)xpath.evaluate(PORT_NODE, dest);
                        // The trap port defaults to 162. An empty Port keeps 162 without a
                        // message. "70000" decodes but fails the 1 to 65535 check, and "abc" fails
                        // to decode, so both print a message and fall back to 162.
                        int port = DEFAULT_TRAP_PORT;
                        try {
                            if (portVal.length() > 0) {
                                port = Integer.decode(portVal);
                            }
                            if ((port < 1) || (port > 65535)) {
                                throw new NumberFormatException();
                            }
                        } catch (NumberFormatException nfe) {
                            System.err.printf("Invalid TRAP port (%s) for %s\n", portVal, address);
                            port = DEFAULT_TRAP_PORT;
                        }
                        // createUnresolved stores the host string without a name lookup, which is
                        // the form getAddress needs when this configuration is written back.
                        InetSocketAddress sa = InetSocketAddress.createUnresolved(address, port);
                        traps.add(new TrapDestination(sa, community));
                    }
                }
            }
            cfg.setTrapDestinations(traps);
        }

        /**
         * Reads the enabled attribute of the given node. A missing attribute gives "", which
         * Boolean.valueOf turns into false.
         */
        private static boolean isEnabled(XPath xpath, Object d) throws XPathExpressionException {
            String value = (String)xpath.evaluate("@enabled", d);
            return Boolean.valueOf(value).booleanValue();
        }

        /**
         * Returns the stored host string, so a destination that was parsed and then serialized
         * keeps its host text unchanged.
         */
        private static String getAddress(InetSocketAddress sa) {
            if (sa.isUnresolved()) {
                return sa.getHostName();
            }
            throw new IllegalArgumentException("The socket address must be unresolved");
        }

        /**
         * Maps each of the three modes to the lowercase word that getAgentMode(String) reads back,
         * so those modes survive a write and re-read.
         */
        private static String getAgentMode(AgentMode mode) {
            switch (mode) {
            case ENABLED:
                return "enabled";
            case SUBAGENT:
                return "subagent";
            case DISABLED:
                return "disabled";
            default:
                return null;
            }
        }

        /**
         * Any value other than "enabled" or "subagent", in any letter case, gives DISABLED. That
         * includes null, "" and "disabled".
         */
        private static AgentMode getAgentMode(String mode) {
            if ("enabled".equalsIgnoreCase(mode)) {
                return AgentMode.ENABLED;
            }
            if ("subagent".equalsIgnoreCase(mode)) {
                return AgentMode.SUBAGENT;
            }
            return AgentMode.DISABLED;
        }

        /**
         * This and enabled(String) round-trip the authtrap value: true becomes "enabled", which
         * reads back as true.
         */
        private static String enabled(boolean b) {
            return b ? "enabled" : "disabled";
        }

        private static boolean enabled(String s) {
            return "enabled".equals(s);
        }
    }

    // The operational port for the SNMP agent
    static final int DEFAULT_AGENT_PORT = 161;
    // The operational port for SNMP TRAPs
    static final int DEFAULT_TRAP_PORT = 162;

    // The remote protocol handler
    private final ProtocolProvider provider;

    /**
     * Every remote operation in this class runs its task through the provider stored here.
     */
    RemoteSnmpServiceImpl(RemoteHost host, ProtocolProvider provider) {
        this.provider = provider;
    }

    /**
     * Gets the states of the SNMP services.
     * 
     * @return
     *         The {@code ServiceStates} instance representing the current state of
     *         the SNMP agent and TRAP receiver; both states are unknown if the
     *         call is interrupted
     * @throws RemoteException
     *             If an I/O error occurs
     */
    public ServiceStates getSnmpServiceStates() throws RemoteException {
        try {
            SnmpTask task = SnmpTask.getSnmpStatus();
            CfgdSnmpArgs ret = provider.executeInterruptibly(task).getResult();
            // A null result means the host returned no SNMP data, and this is reported as a
            // RemoteException.
            if (ret == null) {
                throw new RemoteException("An internal error occurred in the SNMP service");
            }
            short flags = ret.getFlags();
            // The agent state is in bits 0-1 and the trap receiver state in bits 2-3. For flags
            // 0x0B, 0x0B & 0x3 is 3, which is RUNNING, and 0x0B & 0xC is 8, which is NOT_RUNNING.
            return new ServiceStates(getServiceState(flags & 0x3), getServiceState(flags & 0xC));
        } catch (CfgdException e) {
            throw new RemoteException(e.getMessage(), e);
        } catch (IOException e) {
            throw new RemoteException(e.getMessage(), e);
        } catch (InterruptedException ie) {
            // The interrupt flag is restored, and the caller gets UNKNOWN for both states instead
            // of an exception.
            Thread.currentThread().interrupt();
            return new ServiceStates(ServiceState.UNKNOWN, ServiceState.UNKNOWN);
        }
    }

    /**
     * Gets the custom MIB repository.
     * 
     * @return
     *         The MIB data
     * @throws IOException
     *             If the repository is corrupt or the call is interrupted
     * @throws RemoteException
     *             If an I/O error occurs
     */
    public byte[] getCustomMibs() throws IOException, RemoteException {
        try {
            // The response carries the file id, size and transfer size that are used to open the
            // remote file below.
            DefaultTask<CfgdCreateFileArgs> create = provider.executeInterruptibly(DefaultTask.createMibArchive());
            CfgdCreateFileArgs cmd = create.getResponse();
            // 0x40000 is 262,144 bytes. Anything larger is reported as corrupt, and the limit also
            // keeps the int cast below well within range.
            if (cmd.getFileSize() > 0x40000) {
                throw new IOException("The MIB repository is corrupt");
            }

            RemoteFileImpl file = new RemoteFileImpl(
                    provider,
                    RemoteFile.Location.TEMP,
                    ".mibs.zip",
                    true,
                    false,
                    cmd.getTransferSize(),
                    cmd.getFileSize(),
                    cmd.getFileId());
            // The array is sized to the reported file size. If the remote file ends early, the
            // loop stops on a read of zero or less, and the remaining bytes stay zero.
            byte[] data = new byte[(int)cmd.getFileSize()];
            ByteBuffer b = ByteBuffer.wrap(data);
            try {
                while (b.hasRemaining()) {
                    if (file.read(b) <= 0) break;
                }
            } finally {
                // The temporary file is closed and then deleted even when reading fails. An
                // IOException from either step is ignored so it cannot replace the result or an
                // earlier exception, but a failed close means delete is skipped.
                try {
                    file.close();
                    file.delete();
                } catch (IOException ioe) {
                    // NTD
                }
            }
            return data;
        } catch (CfgdException e) {
            throw new RemoteException(e.getMessage(), e);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            // The interruption is reported as ClosedByInterruptException, which is an IOException,
            // with the InterruptedException as its cause.
            throw (IOException)new ClosedByInterruptException().initCause(ie);
        }        
    }

    /**
     * Gets the SNMP configuration.
     * 
     * @return
     *         The SNMP configuration
     * @throws RemoteException
     *             If an I/O error occurs
     */
    public SnmpConfiguration getSnmpConfiguration() throws RemoteException {
        // getSnmpConfiguration and getDefaultSnmpConfiguration differ only in the task they pass
        // to getConfiguration.
        return getConfiguration(SnmpTask.getSnmpConfig());
    }

    /**
     * Gets the factory default SNMP configuration.
     * 
     * @return
     *         The factory default SNMP configuration
     * @throws RemoteException
     *             If an I/O error occurs
     */
    public SnmpConfiguration getDefaultSnmpConfiguration() throws RemoteException {
        return getConfiguration(SnmpTask.getSnmpDefaultConfig());
    }

    /**
     * Sets a new SNMP configuration.
     * 
     * @param cfg
     *            The new configuration
     * @param override
     *            {@code true} if the passed configuration should be applied unconditionally
     * @return
     *         Always {@code 1}
     * @throws SnmpException
     *             The configuration is not the current generation, contains
     *             invalid parameters, or has an invalid XML format
     * @throws RemoteException
     *             If an I/O error occurs on the host
     * @throws SnmpGenerationException
     *             The configuration is not the current generation
     */
    public int setSnmpConfiguration(SnmpConfiguration cfg, boolean override)
        throws SnmpGenerationException, SnmpException, RemoteException
    {
        // When override is true, generation 0 is sent. Otherwise the generation read along with
        // the configuration is sent, for the generation check described in the method's
        // documentation.
        int generation = cfg.getGeneration();
        if (override) {
            generation = 0;
        }
        try {
            // Passing true makes a missing result a RemoteException. The generation that
            // sendConfiguration returns is ignored, and this method returns 1.
            sendConfiguration(
                SnmpTask.setSnmpConfig(generation, Factory.newXmlConfig(cfg)),
                true);
            return 1;
        } catch (XMLStreamException e) {
            throw new SnmpException("An error occurred parsing the configuration", e);
        }
    }

    /**
     * Tests a new SNMP configuration.
     * 
     * @param cfg
     *            The new configuration to test
     * @throws SnmpException
     *            The configuration contains invalid parameters, or has an
     *            invalid XML format
     * @throws RemoteException
     *             If an I/O error occurs on the host
     */
    public void testSnmpConfiguration(SnmpConfiguration cfg)
        throws SnmpException, RemoteException
    {
        try {
            // Passing false means a null result from a test is accepted without error.
            sendConfiguration(
                SnmpTask.testSnmpConfig(Factory.newXmlConfig(cfg)),
                false);
        } catch (XMLStreamException e) {
            throw new SnmpException("An error occurred parsing the configuration", e);
        }
    }

    // Maps a two-bit state field (agent in bits 0-1, TRAP receiver in bits 2-3)
    private static ServiceState getServiceState(int flags) {
        // The agent values are 1, 2 and 3, and the trap values are the same codes shifted left two
        // bits: 4, 8 and 12. Zero and any other value give UNKNOWN.
        switch (flags) {
        case 1:
        case 4:
            return ServiceState.NOT_INSTALLED;
        case 2:
        case 8:
            return ServiceState.NOT_RUNNING;
        case 3:
        case 12:
            return ServiceState.RUNNING;
        default:
            return ServiceState.UNKNOWN;
        }
    }

    /**
     * Runs the task and parses the XML it returns. An interrupt restores the flag and yields a
     * DISABLED configuration with generation 0 instead of throwing.
     */
    private SnmpConfiguration getConfiguration(SnmpTask task) throws RemoteException {
        try {
            CfgdSnmpArgs result = provider.executeInterruptibly(task).getResult();
            if (result == null) {
                throw new RemoteException("An internal error occurred in the SNMP service");
            }
            return Factory.newSnmpConfig(result);
        } catch (CfgdException e) {
            throw new RemoteException(e.getMessage(), e);
        } catch (IOException e) {
            throw new RemoteException(e.getMessage(), e);
        } catch (XPathExpressionException e) {
            throw new RemoteException("The XML data is invalid", e);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            return new SnmpConfiguration(AgentMode.DISABLED, 0);
        }
    }

    /**
     * Returns the generation from the host's reply. It returns 0 when there is no reply and none
     * is expected, or when the call is interrupted.
     */
    private int sendConfiguration(SnmpTask task, boolean expectResponse) throws SnmpException, RemoteException {
        try {
            CfgdSnmpArgs ret = provider.executeInterruptibly(task).getResult();
            if (ret != null) {
                return ret.getGeneration();
            }
            if (expectResponse) {
                throw new RemoteException("An internal error occurred in the SNMP service");
            }
            return 0;
        } catch (CfgdException e) {
            // Unlike the read paths, a CfgdException here becomes an SnmpException, so a rejection
            // by the host reaches the caller as an SNMP error.
            throw new SnmpException(e.getMessage(), e);
        } catch (IOException e) {
            throw new RemoteException(e.getMessage(), e);
        } catch (InterruptedException ie) {
            // After an interrupt the flag is restored and 0 is returned, so setSnmpConfiguration
            // still returns 1.
            Thread.currentThread().interrupt();
            return 0;
        }
    }
}
