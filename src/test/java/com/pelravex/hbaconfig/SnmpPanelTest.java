/*
 * Checks that the SNMP tab of a connected host shows the mode and port that the remote SnmpService
 * reports, and that a trap destination entered through the tab's Add dialog and committed reaches
 * the service. The service's configuration is read once at the start as a baseline, before the
 * tool connects to the host and opens the tab. Widget reads and writes go through
 * ConfigTool.onEdt, and each wait goes through ConfigTool.waitFor with a lambda that returns null
 * until its condition holds. The check at the end polls the service until it lists a destination,
 * then compares the address, port and community and requires a higher configuration generation
 * than the baseline.
 */
package com.pelravex.hbaconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelravex.hbaconfig.snmp.SnmpPanel;
import com.pelravex.hbaconfig.tree.HostNode;
import com.pelravex.management.server.ServiceProcess;
import com.pelravex.service.snmp.SnmpConfiguration;
import com.pelravex.service.snmp.SnmpService;
import com.pelravex.service.snmp.TrapDestination;

import java.awt.Container;
import java.awt.Window;
import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The host's SNMP tab shows the management service's SNMP settings, which the agent
 * stand-in hands over, and a trap destination added and committed there is in the service's
 * configuration afterwards.
 */
@Timeout(240)
class SnmpPanelTest {

    @Test
    void panelShowsTheServicesSettingsAndAnAddedTrapDestinationTakesEffect() throws Exception {
        AgentStandIns standIns = AgentStandIns.start();
        HBAConfigMainFrame frame = ConfigTool.start();
        // try-with-resources closes the service process even when an assertion fails part way.
        try (ServiceProcess service = new ServiceProcess(standIns.servicePort)) {
            SnmpService snmp = (SnmpService) service.lookup();
            // This snapshot is taken before any change in the UI, so its agent mode, listen port
            // and generation describe the untouched configuration.
            SnmpConfiguration before = snmp.getSnmpConfiguration();
            HostNode node = NotificationTabTest.connect(frame, standIns);
            HostTabTest.showTab(frame, node, "SNMP");
            // The component at the SNMP index can be something other than an SnmpPanel for a
            // while, so the lambda returns null and the wait goes on until the panel is there.
            SnmpPanel panel = ConfigTool.waitFor("the SNMP panel", () -> {
                JTabbedPane tabs = ConfigTool.find(frame, JTabbedPane.class, t -> t.isShowing());
                int i = tabs.indexOfTab("SNMP");
                return tabs.getComponentAt(i) instanceof SnmpPanel ? (SnmpPanel) tabs.getComponentAt(i) : null;
            });
            // The baseline's agent mode must be the combo box's selected item, and its listen port
            // must equal the port field's text as a decimal string.
            ConfigTool.onEdt(() -> {
                assertEquals(before.getAgentMode(), ((JComboBox<?>) labelled(panel, "Mode:")).getSelectedItem());
                assertEquals(Integer.toString(before.getListenPort()), ((JTextField) labelled(panel, "Port:")).getText());
                return null;
            });

            int trapPort;
            // Binding to port 0 on loopback lets the OS pick a free UDP port; for example, 40123
            // is typed into the dialog as "40123". The socket closes at the end of the block, so
            // the port is free again for the traps.
            try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                trapPort = s.getLocalPort();
            }
            JTable table = ConfigTool.onEdt(() -> ConfigTool.find(panel, JTable.class, t -> true));
            // The search starts from the parent of the table's scroll pane, so only an Add...
            // button next to the trap table is found.
            JButton add = ConfigTool.onEdt(() -> ConfigTool.find(
                    SwingUtilities.getAncestorOfClass(JScrollPane.class, table).getParent(),
                    JButton.class, b -> "Add...".equals(b.getText())));
            ConfigTool.click(add);
            Window dialog = ConfigTool.window("Add Trap Destination");
            ConfigTool.onEdt(() -> {
                ((JTextField) labelled(dialog, "Address:")).setText("127.0.0.1");
                ((JTextField) labelled(dialog, "Port:")).setText(Integer.toString(trapPort));
                ((JTextField) labelled(dialog, "Community:")).setText("traps");
                return null;
            });
            ConfigTool.click(ConfigTool.onEdt(() -> ConfigTool.find(dialog, JButton.class, b -> "OK".equals(b.getText()))));
            // One row in the table shows that OK took effect in the panel before Commit sends
            // anything to the service.
            ConfigTool.waitFor("the destination in the table", () -> table.getRowCount() == 1 ? table : null);
            ConfigTool.click(ConfigTool.onEdt(() -> ConfigTool.find(panel, JButton.class, b -> "Commit".equals(b.getText()))));

            TrapDestination td = ConfigTool.waitFor("the destination at the service", () -> {
                // The loop returns the first destination or null when the service has none yet,
                // which keeps the wait going until the commit has arrived.
                for (TrapDestination d : snmp.getSnmpConfiguration().getTrapDestinations()) {
                    return d;
                }
                return null;
            });
            // The service may know the address by its name.
            assertEquals("127.0.0.1:" + trapPort + " traps", InetAddress.getByName(td.getAddress().getHostString())
                    .getHostAddress() + ":" + td.getAddress().getPort() + " " + td.getCommunity());
            // The generation must be strictly higher than the baseline's, which shows that the
            // commit changed the service's configuration.
            assertTrue(snmp.getSnmpConfiguration().getGeneration() > before.getGeneration());
        }
    }

    /** The component the label of that text is for. */
    static java.awt.Component labelled(Container c, String label) {
        // Finds the label whose text equals the given string exactly, such as "Port:", and returns
        // the component set as its labelFor.
        return ConfigTool.find(c, JLabel.class, x -> label.equals(x.getText())).getLabelFor();
    }
}
