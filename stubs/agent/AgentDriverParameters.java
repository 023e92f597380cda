/*
 * Part of the stand-in for the configuration agent (see AgentStandIn.java): the driver parameters
 * of the device stand-in's drivers (the system configuration, SYSCFG get/set/get-default), which
 * the stand-in holds in memory for the life of the process, starting at the drivers' defaults.
 * One section per driver family of the adapters in the tree: esasraid2 (ESas2Raid), celerityfc8
 * (celerity8fcmp) and esashba2 (ESas2HBA), each with MaxXferSize (a byte count, a multiple of
 * 32768 from 32768 to 16777216, the stand-in driver's limit; default: not set), and NativeMultipath
 * (Enabled or Disabled, default Enabled) for celerityfc8.
 *
 * The payload (CfgdSysCfgArgs) is the same both ways: flags at 0x00, generation at 0x04, the
 * length of the XML at 0x08 and the UTF-8 XML from 0x10:
 *   <SystemConfiguration generation="N"><Section name="FAMILY" status="S">
 *     <Setting key="KEY" status="S">VALUE</Setting>...</Section>...</SystemConfiguration>
 * with S one of OK, DEFAULT, UNKNOWN, INVALID, FAILED.
 */
package agent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class AgentDriverParameters {

    static final int OP_SYSCFG_GET = 40;
    static final int OP_SYSCFG_SET = 41;
    static final int OP_SYSCFG_GET_DFLT = 42;

    static final int ERR_XML = 46;

    static final String MAX_XFER = "MaxXferSize";
    static final String NATIVE_MP = "NativeMultipath";

    /** Linux driver name to the driver family that names its section. */
    private static final Map<String, String> FAMILIES = new LinkedHashMap<String, String>();
    static {
        FAMILIES.put("ESas2Raid", "esasraid2");
        FAMILIES.put("celerity8fcmp", "celerityfc8");
        FAMILIES.put("ESas2HBA", "esashba2");
    }

    private final File sysfs;
    /** Family to its held settings; a key without a value is at its default. */
    private final Map<String, Map<String, String>> held = new LinkedHashMap<String, Map<String, String>>();
    private int generation = 1;

    AgentDriverParameters(File sysfs) {
        this.sysfs = sysfs;
    }

    /** The families of the drivers bound in the tree, with their defaults on first sight. */
    private synchronized Map<String, Map<String, String>> sections() {
        for (Map.Entry<String, String> f : FAMILIES.entrySet()) {
            String[] bound = new File(sysfs, "bus/pci/drivers/" + f.getKey()).list();
            if (bound != null && !held.containsKey(f.getValue())) {
                Map<String, String> settings = new LinkedHashMap<String, String>();
                settings.put(MAX_XFER, null);
                if (f.getValue().equals("celerityfc8")) {
                    settings.put(NATIVE_MP, "Enabled");
                }
                held.put(f.getValue(), settings);
            }
        }
        return held;
    }

    synchronized byte[] handle(int opcode, ByteBuffer p) throws AgentStandIn.AgentError {
        Map<String, Map<String, String>> sections = sections();
        Document out = newDocument();
        Element root = out.createElement("SystemConfiguration");
        out.appendChild(root);
        if (opcode == OP_SYSCFG_GET_DFLT) {
            for (Map.Entry<String, Map<String, String>> s : sections.entrySet()) {
                Element section = section(root, s.getKey(), "OK");
                for (String key : s.getValue().keySet()) {
                    String value = NATIVE_MP.equals(key) ? "Enabled" : null;
                    setting(section, key, value != null ? "OK" : "DEFAULT", value);
                }
            }
            return answer(root, generation);
        }
        Element request = parse(AgentService.xml(p));
        boolean stored = false;
        NodeList requested = request.getElementsByTagName("Section");
        for (int i = 0; i < requested.getLength(); i++) {
            Element r = (Element) requested.item(i);
            String name = r.getAttribute("name");
            Map<String, String> settings = sections.get(name);
            if (settings == null) {
                section(root, name, "UNKNOWN");
                continue;
            }
            Element section = section(root, name, "OK");
            NodeList keys = r.getElementsByTagName("Setting");
            if (opcode == OP_SYSCFG_GET && keys.getLength() == 0) {
                for (String key : settings.keySet()) {
                    show(section, settings, key);
                }
                continue;
            }
            for (int k = 0; k < keys.getLength(); k++) {
                Element s = (Element) keys.item(k);
                String key = s.getAttribute("key");
                if (!settings.containsKey(key)) {
                    setting(section, key, "UNKNOWN", null);
                } else if (opcode == OP_SYSCFG_GET) {
                    show(section, settings, key);
                } else if ("DEFAULT".equals(s.getAttribute("status"))) {
                    settings.put(key, NATIVE_MP.equals(key) ? "Enabled" : null);
                    setting(section, key, "DEFAULT", null);
                    stored = true;
                } else {
                    String value = valid(key, s.getTextContent().trim());
                    if (value == null) {
                        setting(section, key, "INVALID", settings.get(key));
                    } else {
                        settings.put(key, value);
                        setting(section, key, "OK", value);
                        stored = true;
                    }
                    System.err.println("syscfg set " + name + " " + key + "=" + s.getTextContent().trim()
                        + " -> " + (value != null ? "OK" : "INVALID"));
                }
            }
        }
        if (stored) {
            generation++;
        }
        return answer(root, generation);
    }

    /** The value as stored, or null when the driver refuses it. */
    private static String valid(String key, String value) {
        if (MAX_XFER.equals(key)) {
            try {
                long n = Long.decode(value);
                return n >= 32768 && n <= 16777216 && n % 32768 == 0 ? Long.toString(n) : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return "Enabled".equals(value) || "Disabled".equals(value) ? value : null;
    }

    private static void show(Element section, Map<String, String> settings, String key) {
        String value = settings.get(key);
        setting(section, key, value != null ? "OK" : "DEFAULT", value);
    }

    private static Element section(Element root, String name, String status) {
        Element e = root.getOwnerDocument().createElement("Section");
        e.setAttribute("name", name);
        e.setAttribute("status", status);
        root.appendChild(e);
        return e;
    }

    private static void setting(Element section, String key, String status, String value) {
        Element e = section.getOwnerDocument().createElement("Setting");
        e.setAttribute("key", key);
        e.setAttribute("status", status);
        if (value != null) {
            e.setTextContent(value);
        }
        section.appendChild(e);
    }

    private static byte[] answer(Element root, int generation) throws AgentStandIn.AgentError {
        root.setAttribute("generation", Integer.toString(generation));
        try {
            StringWriter out = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(root.getOwnerDocument()),
                new StreamResult(out));
            return AgentService.xmlArgs(0, generation, out.toString());
        } catch (Exception e) {
            throw new AgentStandIn.AgentError(ERR_XML, e.toString());
        }
    }

    private static Document newDocument() throws AgentStandIn.AgentError {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new AgentStandIn.AgentError(ERR_XML, e.toString());
        }
    }

    private static Element parse(String xml) throws AgentStandIn.AgentError {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            throw new AgentStandIn.AgentError(ERR_XML, "The XML document is invalid: " + e.getMessage());
        }
    }
}
