package com.pelravex.hbaconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelravex.hbaconfig.tree.HostNode;
import com.pelravex.management.server.ServiceProcess;
import com.pelravex.management.server.rmi.NotificationConfig;
import com.pelravex.management.server.rmi.NotificationSetup;
import com.pelravex.system.Host;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The host's Notification tab shows the management service's settings, which the agent
 * stand-in hands over; an e-mail recipient committed there is what the service gives over RMI
 * afterwards, and a bad or empty address is refused with the service's message.
 */
@Timeout(240)
class NotificationTabTest {

    @Test
    void recipientCommittedInTheTabIsTheServicesAndABadOneIsRefused() throws Exception {
        AgentStandIns standIns = AgentStandIns.start();
        HBAConfigMainFrame frame = ConfigTool.start();
        // Resources close before finally runs, so the service is stopped first, and clearSettings
        // runs whether the test passed or not.
        try (ServiceProcess service = new ServiceProcess(standIns.servicePort)) {
            NotificationSetup setup = (NotificationSetup) service.lookup();
            HostNode node = connect(frame, standIns);
            Container tab = HostTabTest.showTab(frame, node, "Notification");
            // The field the Directory label points to through getLabelFor is polled until it is
            // showing and no longer empty, which is taken as the settings having arrived.
            JTextField dir = ConfigTool.waitFor("the settings", () -> {
                JLabel l = ConfigTool.find(tab, JLabel.class, x -> "Directory:".equals(x.getText()));
                return l != null && l.isShowing() && !((JTextField) l.getLabelFor()).getText().isEmpty()
                        ? (JTextField) l.getLabelFor() : null;
            });
            assertEquals(service.logDir.getPath(), ConfigTool.onEdt(dir::getText));

            commit(tab, "ops@example.com");
            // commit ends with the click, so the service is polled over RMI until the new first
            // recipient appears.
            ConfigTool.waitFor("the recipient at the service", () -> "ops@example.com".equals(
                    setup.getConfiguration().getEmailConfiguration().getRecipientAddresses()[0]) ? tab : null);
            NotificationConfig.Email mail = setup.getConfiguration().getEmailConfiguration();
            assertEquals(Level.WARNING, mail.getRecipientLevels()[0]);
            assertEquals("127.0.0.1:2525", mail.getServerAddress() + ":" + mail.getEmailPort());

            commit(tab, "ops@@example.com");
            assertEquals("Invalid recipient email address: ops@@example.com", refusal());
            commit(tab, "");
            assertEquals("At least one email address must be specified for the selected level: WARNING", refusal());
            // Neither refused commit changed the service: the first recipient is still the one
            // committed earlier.
            assertEquals("ops@example.com", setup.getConfiguration().getEmailConfiguration().getRecipientAddresses()[0]);
        } finally {
            ServiceProcess.clearSettings();
        }
    }

    /**
     * Connects the stand-in's host now that the service runs: a host connected before shows the
     * error it got then, so its connection is dropped, and the user collapses and expands it.
     */
    static HostNode connect(HBAConfigMainFrame frame, AgentStandIns standIns) throws Exception {
        HostNode node = FindHostTest.findAndExpand(frame, standIns.agentPort);
        Host host = node.getHost();
        ConfigTool.waitFor("the login", () -> host.getState() == Host.State.LOGGED_IN ? host : null);
        // After the login is dropped, collapsing and expanding the node makes the GUI connect
        // again. The expansion is only queued on the event thread, and the wait below polls until
        // the host is logged in with its operating system known.
        host.disconnect();
        JTree tree = ConfigTool.onEdt(() -> ConfigTool.find(frame, JTree.class, t -> true));
        TreePath path = new TreePath(node.getPath());
        ConfigTool.onEdt(() -> { tree.collapsePath(path); return null; });
        EventQueue.invokeLater(() -> tree.expandPath(path));
        ConfigTool.waitFor("the login again", () -> host.getState() == Host.State.LOGGED_IN
                && host.getOperatingSystem() != null ? host : null);
        return node;
    }

    /** Sets the mail server and the first recipient at level Warning, and commits. */
    private static void commit(Container tab, String recipient) throws Exception {
        JButton commit = ConfigTool.waitFor("Commit", () -> {
            JButton b = ConfigTool.find(tab, JButton.class, x -> "Commit".equals(x.getText()));
            return b.isEnabled() ? b : null;
        });
        ConfigTool.onEdt(() -> {
            field(tab, "Mail server:").setText("127.0.0.1");
            field(tab, "Port:").setText("2525");
            JTextField address = field(tab, "Recipient 1:");
            address.setText(recipient);
            // The level combo box is taken as the component directly after the Recipient 1 field
            // in the same parent, so this depends on that layout order.
            JComboBox<?> level = (JComboBox<?>) address.getParent().getComponent(
                    java.util.Arrays.asList(address.getParent().getComponents()).indexOf(address) + 1);
            level.setSelectedItem(Level.WARNING);
            return null;
        });
        ConfigTool.click(commit);
    }

    /** The message of the refusal dialog, which is closed. */
    private static String refusal() throws Exception {
        Window dialog = ConfigTool.window("Notification Settings");
        // The option pane's message is cast to String, so a dialog whose message is a component
        // would fail here.
        String message = ConfigTool.onEdt(() -> (String) ConfigTool.find(dialog, JOptionPane.class, x -> true).getMessage());
        ConfigTool.onEdt(() -> { dialog.dispose(); return null; });
        return message;
    }

    private static JTextField field(Container c, String label) {
        return (JTextField) ConfigTool.find(c, JLabel.class, x -> label.equals(x.getText())).getLabelFor();
    }
}
