/*
 * Reads, writes and tests a host's notification settings by sending tasks through the protocol
 * provider and converting between NotificationConfig objects and the XML text the tasks carry.
 * Setting and testing first serialize the configuration with Factory.newXml and then run the task
 * through execute. Reading runs the task and parses the returned XML with Factory.newConfig. Each
 * public method goes through execute, which turns protocol, I/O and interruption failures into
 * RemoteException, except refused settings, which become IllegalArgumentException. The Factory
 * methods are static and keep no state, and the provider is the only field.
 */
package com.pelravex.system.remote;

import com.pelravex.management.server.rmi.NotificationConfig;
import com.pelravex.service.host.NotifyService;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.logging.Level;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The notification settings of a host, over the agent protocol. The agent hands each request to
 * the host's management service; the settings travel as an XML document:
 * <pre>
 * &lt;Notification audible="LEVEL" visual="LEVEL" systemlog="LEVEL"&gt;
 *   &lt;Log level="LEVEL" limit="N"&gt;DIRECTORY&lt;/Log&gt;
 *   &lt;Email server="HOST" port="N" ssl="true|false" sender="ADDRESS" user="NAME" password="PASSWORD"&gt;
 *     &lt;Recipient level="LEVEL"&gt;ADDRESS&lt;/Recipient&gt; (one for each recipient, in order)
 *   &lt;/Email&gt;
 * &lt;/Notification&gt;
 * </pre>
 * A level is a {@link Level} name. A setting without a value is left out, and is not set when the
 * document is read.
 */
class RemoteNotifyServiceImpl implements NotifyService {

    // Converts between notification configurations and their XML documents
    private static final class Factory {

        /**
         * Parses with XPath straight from the string. A document without a Notification root
         * yields a default-constructed config rather than an error. An attribute missing from the
         * document leaves that value of the config untouched. A bad level name from Level.parse or
         * a bad number from Integer.valueOf throws IllegalArgumentException, which
         * getConfiguration reports as invalid XML.
         */
        static NotificationConfig newConfig(String xml) throws XPathExpressionException {
            XPath xpath = XPathFactory.newInstance().newXPath();
            Element root = (Element) xpath.evaluate("/Notification", new InputSource(new StringReader(xml)), XPathConstants.NODE);
            NotificationConfig config = new NotificationConfig();
            if (root == null) {
                return config;
            }
            Level level;
            if ((level = level(root, "audible")) != null) {
                config.setAudibleLevel(level);
            }
            if ((level = level(root, "visual")) != null) {
                config.setVisualLevel(level);
            }
            if ((level = level(root, "systemlog")) != null) {
                config.setSystemLogLevel(level);
            }

            // Only the first Log child is read. Its whole text content is the directory, and empty
            // text leaves the file unset.
            Element log = (Element) xpath.evaluate("Log", root, XPathConstants.NODE);
            if (log != null) {
                NotificationConfig.Log cfg = config.getLogConfiguration();
                if ((level = level(log, "level")) != null) {
                    cfg.setLevel(level);
                }
                if (log.hasAttribute("limit")) {
                    cfg.setLimit(Integer.valueOf(log.getAttribute("limit")));
                }
                if (log.getTextContent().length() > 0) {
                    cfg.setFile(log.getTextContent());
                }
            }

            Element email = (Element) xpath.evaluate("Email", root, XPathConstants.NODE);
            if (email != null) {
                NotificationConfig.Email cfg = config.getEmailConfiguration();
                if (email.hasAttribute("server")) {
                    cfg.setServerAddress(email.getAttribute("server"));
                }
                if (email.hasAttribute("port")) {
                    cfg.setEmailPort(Integer.valueOf(email.getAttribute("port")));
                }
                // Boolean.valueOf never fails: any text other than true, in any letter case, reads
                // as false.
                if (email.hasAttribute("ssl")) {
                    cfg.setSslEnabled(Boolean.valueOf(email.getAttribute("ssl")));
                }
                if (email.hasAttribute("sender")) {
                    cfg.setSenderAddress(email.getAttribute("sender"));
                }
                if (email.hasAttribute("user")) {
                    cfg.setUserName(email.getAttribute("user"));
                }
                if (email.hasAttribute("password")) {
                    cfg.setUserPassword(email.getAttribute("password").toCharArray());
                }
                // Addresses and levels are kept as parallel arrays of equal length, in document
                // order. A Recipient without a level attribute gets a null level at its index, and
                // one with no text gets an empty address rather than null.
                NodeList recipients = (NodeList) xpath.evaluate("Recipient", email, XPathConstants.NODESET);
                String[] addresses = new String[recipients.getLength()];
                Level[] levels = new Level[recipients.getLength()];
                for (int i = 0; i < addresses.length; i++) {
                    Element recipient = (Element) recipients.item(i);
                    addresses[i] = recipient.getTextContent();
                    levels[i] = level(recipient, "level");
                }
                cfg.setRecipientAddresses(addresses);
                cfg.setRecipientLevels(levels);
            }
            return config;
        }

        /**
         * Always writes the Log and Email elements, even when all their settings are null, so a
         * document written here and read back by newConfig reaches both sub-configurations. The
         * newline and tab characters only lay out the document; they sit outside Log and
         * Recipient, whose text is the only text newConfig reads.
         */
        static String newXml(NotificationConfig config) throws XMLStreamException {
            StringWriter sw = new StringWriter(1024);
            XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(sw);
            try {
                w.writeStartDocument("UTF-8", "1.0");
                w.writeCharacters("\n");
                w.writeStartElement("Notification");
                attribute(w, "audible", config.getAudibleLevel());
                attribute(w, "visual", config.getVisualLevel());
                attribute(w, "systemlog", config.getSystemLogLevel());

                NotificationConfig.Log log = config.getLogConfiguration();
                w.writeCharacters("\n\t");
                w.writeStartElement("Log");
                attribute(w, "level", log.getLevel());
                attribute(w, "limit", log.getLimit());
                if (log.getFile() != null) {
                    w.writeCharacters(log.getFile());
                }
                w.writeEndElement();

                NotificationConfig.Email email = config.getEmailConfiguration();
                w.writeCharacters("\n\t");
                w.writeStartElement("Email");
                attribute(w, "server", email.getServerAddress());
                attribute(w, "port", email.getEmailPort());
                attribute(w, "ssl", email.getSslEnabled());
                attribute(w, "sender", email.getSenderAddress());
                attribute(w, "user", email.getUserName());
                // The password bypasses attribute because it is a char array, whose toString would
                // not give its characters.
                char[] password = email.getUserPassword();
                if (password != null) {
                    w.writeAttribute("password", new String(password));
                }
                String[] addresses = email.getRecipientAddresses();
                Level[] levels = email.getRecipientLevels();
                if (addresses != null) {
                    for (int i = 0; i < addresses.length; i++) {
                        w.writeCharacters("\n\t\t");
                        w.writeStartElement("Recipient");
                        // levels may be null or shorter than addresses, and indexes past its end
                        // write no level attribute. For example, three addresses with two levels
                        // give a third Recipient without a level, which newConfig reads back as a
                        // null level.
                        attribute(w, "level", levels != null && i < levels.length ? levels[i] : null);
                        // A null address is written as empty text and so reads back as an empty
                        // string.
                        w.writeCharacters(addresses[i] != null ? addresses[i] : "");
                        w.writeEndElement();
                    }
                }
                w.writeCharacters("\n\t");
                w.writeEndElement();

                w.writeCharacters("\n");
                w.writeEndElement();
                w.writeCharacters("\n");
                w.writeEndDocument();
            } finally {
                // Closing in finally releases the stream writer even when a write fails; the
                // StringWriter keeps what was written and is read afterwards.
                w.close();
            }
            return sw.toString();
        }

        /**
         * Levels are written by name, for example Level.WARNING as WARNING, so that level can
         * parse them back. Any other non-null value uses toString, for example port 25 as 25, and
         * null writes nothing.
         */
        private static void attribute(XMLStreamWriter w, String name, Object value) throws XMLStreamException {
            if (value instanceof Level) {
                w.writeAttribute(name, ((Level) value).getName());
            } else if (value != null) {
                w.writeAttribute(name, value.toString());
            }
        }

        /**
         * Returns null when the attribute is absent, which callers treat as not set; a present but
         * unknown name makes Level.parse throw IllegalArgumentException.
         */
        private static Level level(Element e, String name) {
            return e.hasAttribute(name) ? Level.parse(e.getAttribute(name)) : null;
        }
    }

    private final ProtocolProvider provider;

    RemoteNotifyServiceImpl(ProtocolProvider provider) {
        this.provider = provider;
    }

    public NotificationConfig getConfiguration() throws RemoteException {
        CfgdNotifyArgs result = execute(NotifyTask.getConfig());
        // A reply without arguments is treated as a failure of the service. Exceptions from
        // execute, including IllegalArgumentException for refused settings, are thrown before the
        // try below and are not caught by it.
        if (result == null) {
            throw new RemoteException("An internal error occurred in the notification service");
        }
        try {
            return Factory.newConfig(result.getXmlData());
        } catch (XPathExpressionException e) {
            throw new RemoteException("The XML data is invalid", e);
        } catch (IllegalArgumentException e) {
            throw new RemoteException("The XML data is invalid", e);
        }
    }

    public void setConfiguration(NotificationConfig config) throws RemoteException {
        // The returned arguments are not needed; only a failure matters.
        execute(NotifyTask.setConfig(toXml(config)));
    }

    public void testConfiguration(NotificationConfig config) throws RemoteException {
        // Same path as setConfiguration with a different task, so a refused setting also surfaces
        // as IllegalArgumentException.
        execute(NotifyTask.testConfig(toXml(config)));
    }

    /**
     * Turns the stream writer's checked exception into the RemoteException these methods declare.
     */
    private static String toXml(NotificationConfig config) throws RemoteException {
        try {
            return Factory.newXml(config);
        } catch (XMLStreamException e) {
            throw new RemoteException("An error occurred writing the configuration", e);
        }
    }

    /**
     * Sends the request. Settings the service refuses come back as the protocol's "bad
     * parameters" error with the service's message, and are thrown as IllegalArgumentException
     * with that message.
     */
    private CfgdNotifyArgs execute(NotifyTask task) throws RemoteException {
        try {
            return provider.executeInterruptibly(task).getResult();
        } catch (CfgdException e) {
            if (e.getProtocolError() == CfgdException.CFGD_ERROR_BAD_PARAMS) {
                // The additional message is preferred because it carries the service's own text;
                // the generic protocol message is the fallback when it is null.
                String msg = e.getAdditionalMessage() != null ? e.getAdditionalMessage() : e.getMessage();
                // The cast is needed because initCause returns Throwable.
                throw (IllegalArgumentException) new IllegalArgumentException(msg).initCause(e);
            }
            throw new RemoteException(e.getMessage(), e);
        } catch (IOException e) {
            throw new RemoteException(e.getMessage(), e);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag cleared when the exception was thrown, so callers
            // further up can still see it.
            Thread.currentThread().interrupt();
            throw new RemoteException("The request was interrupted", ie);
        }
    }
}
