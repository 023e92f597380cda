/*
 * Fetches, stores and fetches defaults of a host's system configuration through the protocol
 * provider, converting SystemConfiguration objects to and from the XML text the tasks carry.
 * Requests and new settings are serialized with Factory.newXmlConfig. The reply of each of the
 * three operations passes through execute, which parses it with Factory.newSysCfg and turns
 * protocol, I/O, parse and interruption failures into ServiceException. The Factory keeps no state
 * beyond its constant names, and the provider is the only field.
 */
package com.pelravex.system.remote;

import com.pelravex.service.ServiceException;
import com.pelravex.service.syscfg.SysCfgSection;
import com.pelravex.service.syscfg.SysCfgService;
import com.pelravex.service.syscfg.SysCfgSetting;
import com.pelravex.service.syscfg.SysCfgStatus;
import com.pelravex.service.syscfg.SystemConfiguration;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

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
 * A system configuration service implementation for a remote host connection. The
 * configuration travels as the XML document described in {@link CfgdSysCfgArgs}.
 */
class RemoteSysCfgServiceImpl implements SysCfgService {
    // Converts between system configurations and their XML documents
    private static final class Factory {
        // Paths
        private static final String ROOT_PATH = "/SystemConfiguration";
        /**
         * The path is absolute, so it selects the Section children of the top SystemConfiguration
         * element whichever node is the evaluation context.
         */
        private static final String SECTION_ENTRIES_PATH = "/SystemConfiguration/Section";
        // XML element names
        private static final QName ROOT_TAG = new QName("SystemConfiguration");
        private static final QName SECTION_TAG = new QName("Section");
        private static final QName SETTING_TAG = new QName("Setting");
        // XML attribute names
        private static final QName ATTR_GENERATION = new QName("generation");
        private static final QName ATTR_NAME = new QName("name");
        private static final QName ATTR_KEY = new QName("key");
        private static final QName ATTR_STATUS = new QName("status");

        /**
         * Creates a system configuration from an XML document.
         *
         * @param xml
         *            The XML document
         * @return
         *            A new system configuration
         * @throws XPathExpressionException
         *            If the XML is not formatted correctly
         */
        public static SystemConfiguration newSysCfg(String xml) throws XPathExpressionException {
            XPath xpath = XPathFactory.newInstance().newXPath();
            // A missing root is an error, unlike a missing or bad attribute, which falls back to a
            // default below.
            Node root = (Node) xpath.evaluate(ROOT_PATH, new InputSource(new StringReader(xml)), XPathConstants.NODE);
            if (root == null) {
                throw new XPathExpressionException("The document has no SystemConfiguration element");
            }
            int generation = 0;
            try {
                // Integer.decode accepts decimal, 0x hex and leading-zero octal, so 0x10 gives 16.
                // A missing attribute evaluates to an empty string, which decode rejects, leaving
                // generation 0.
                generation = Integer.decode(xpath.evaluate("@generation", root));
            } catch (NumberFormatException nfe) {
                // NTD: generation 0
            }
            SystemConfiguration cfg = new SystemConfiguration(generation);
            NodeList sections = (NodeList) xpath.evaluate(SECTION_ENTRIES_PATH, root, XPathConstants.NODESET);
            for (int i = 0; i < sections.getLength(); ++i) {
                Node s = sections.item(i);
                // A missing name evaluates to an empty string, not null.
                SysCfgSection section = new SysCfgSection(xpath.evaluate("@name", s),
                                                          getStatus(xpath.evaluate("@status", s)));
                NodeList settings = (NodeList) xpath.evaluate("Setting", s, XPathConstants.NODESET);
                for (int j = 0; j < settings.getLength(); ++j) {
                    Node t = settings.item(j);
                    // Empty text becomes a null value, matching newXmlConfig, which writes no text
                    // for a null value; an empty-string value therefore also reads back as null.
                    String value = t.getTextContent();
                    section.addSetting(new SysCfgSetting(xpath.evaluate("@key", t),
                                                         value.length() > 0 ? value : null,
                                                         getStatus(xpath.evaluate("@status", t))));
                }
                cfg.addSection(section);
            }
            return cfg;
        }

        /**
         * Creates an XML document from a system configuration.
         *
         * @param cfg
         *            The system configuration
         * @return
         *            A new XML document
         * @throws XMLStreamException
         *            If the document cannot be serialized
         */
        public static String newXmlConfig(SystemConfiguration cfg) throws XMLStreamException {
            // Writes the root with its generation, then each section and its settings in iteration
            // order, with statuses by enum name so getStatus can read them back.
            StringWriter sw = new StringWriter(1024);
            XMLOutputFactory f = XMLOutputFactory.newInstance();
            XMLEventWriter w = f.createXMLEventWriter(sw);
            XMLEventFactory ef = XMLEventFactory.newInstance();
            try {
                w.add(ef.createStartDocument("UTF-8", "1.0"));
                w.add(ef.createIgnorableSpace("\n"));
                w.add(ef.createStartElement(ROOT_TAG, null, null));
                // The generation is always written in decimal, which decode reads back unchanged.
                w.add(ef.createAttribute(ATTR_GENERATION, Integer.toString(cfg.getGeneration())));
                for (SysCfgSection section : cfg.getSections()) {
                    // The ignorable-space events only indent the output and sit between elements,
                    // so they never reach the Setting text read by newSysCfg.
                    w.add(ef.createIgnorableSpace("\n\t"));
                    w.add(ef.createStartElement(SECTION_TAG, null, null));
                    w.add(ef.createAttribute(ATTR_NAME, section.getName()));
                    w.add(ef.createAttribute(ATTR_STATUS, section.getStatus().name()));
                    for (SysCfgSetting setting : section.getSettings()) {
                        w.add(ef.createIgnorableSpace("\n\t\t"));
                        w.add(ef.createStartElement(SETTING_TAG, null, null));
                        w.add(ef.createAttribute(ATTR_KEY, setting.getKey()));
                        w.add(ef.createAttribute(ATTR_STATUS, setting.getStatus().name()));
                        if (setting.getValue() != null) {
                            w.add(ef.createCharacters(setting.getValue()));
                        }
                        w.add(ef.createEndElement(SETTING_TAG, null));
                    }
                    w.add(ef.createIgnorableSpace("\n\t"));
                    w.add(ef.createEndElement(SECTION_TAG, null));
                }
                w.add(ef.createIgnorableSpace("\n"));
                w.add(ef.createEndElement(ROOT_TAG, null));
                w.add(ef.createIgnorableSpace("\n"));
                w.add(ef.createEndDocument());
            } finally {
                // Closing in finally releases the event writer even when a write fails; the
                // StringWriter contents are read afterwards.
                w.close();
            }
            return sw.toString();
        }

        // An unknown or missing status reads as UNKNOWN
        private static SysCfgStatus getStatus(String status) {
            // A missing status attribute arrives as an empty string, which valueOf rejects, so it
            // reads as UNKNOWN. The text is trimmed and upper-cased first, so surrounding spaces
            // and lower-case names still match.
            try {
                return SysCfgStatus.valueOf(status.trim().toUpperCase());
            } catch (IllegalArgumentException iae) {
                return SysCfgStatus.UNKNOWN;
            }
        }
    }

    // The remote protocol handler
    private final ProtocolProvider provider;

    RemoteSysCfgServiceImpl(ProtocolProvider provider) {
        this.provider = provider;
    }

    public SystemConfiguration getSystemConfiguration(SystemConfiguration request) throws ServiceException {
        try {
            // The request configuration is itself sent as XML, and the reply is parsed into a new
            // configuration.
            return execute(SysCfgTask.getSysCfg(Factory.newXmlConfig(request)));
        } catch (XMLStreamException e) {
            throw new ServiceException("An error occurred writing the configuration request", e);
        }
    }

    public SystemConfiguration setSystemConfiguration(SystemConfiguration config, boolean override)
        throws ServiceException
    {
        try {
            // With override, generation 0 is passed to the task in place of the config's
            // generation; the XML still carries the config's own generation either way.
            int generation = override ? 0 : config.getGeneration();
            return execute(SysCfgTask.setSysCfg(generation, Factory.newXmlConfig(config)));
        } catch (XMLStreamException e) {
            throw new ServiceException("An error occurred writing the configuration", e);
        }
    }

    public SystemConfiguration getDefaultSystemConfiguration() throws ServiceException {
        // Sends no configuration, only the defaults task.
        return execute(SysCfgTask.getSysCfgDefaults());
    }

    private SystemConfiguration execute(SysCfgTask task) throws ServiceException {
        try {
            CfgdSysCfgArgs result = provider.executeInterruptibly(task).getResult();
            if (result == null) {
                // This ServiceException is not among the catches below and propagates as it is.
                throw new ServiceException("An internal error occurred in the System Configuration Service");
            }
            // A malformed reply, or one without the root element, surfaces as
            // XPathExpressionException and is reported as invalid XML.
            return Factory.newSysCfg(result.getXmlData());
        } catch (CfgdException e) {
            throw new ServiceException(e.getMessage(), e);
        } catch (IOException e) {
            throw new ServiceException(e.getMessage(), e);
        } catch (XPathExpressionException e) {
            throw new ServiceException("The XML data is invalid", e);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag cleared when the exception was thrown, so callers
            // further up can still see it.
            Thread.currentThread().interrupt();
            throw new ServiceException("The request was interrupted", ie);
        }
    }
}
