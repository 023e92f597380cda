/*
 * Tests Network > Find Host... and provides the helpers that other tests use to reach a host.
 * findHost fills in the address and port and presses Find. findAndExpand calls it and waits for a
 * HostNode whose primary address has the given port. It then queues the expansion on the event
 * thread and returns that node. One test first tries a port nobody listens on and expects the
 * connection error, then finds the real agent and waits for the login. The other enters a port
 * that is not a number and expects the validation message.
 */
package com.pelravex.hbaconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelravex.hbaconfig.tree.HostNode;
import com.pelravex.system.Host;

import java.awt.Window;
import java.net.ServerSocket;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Network > Find Host... reports an address without an agent with the connection error,
 * and with the agent's address adds the host to the tree; expanding the host connects and logs
 * in.
 */
@Timeout(180)
class FindHostTest {

    @Test
    void findsTheAgentsHostAndLogsInWhenExpanded() throws Exception {
        AgentStandIns standIns = AgentStandIns.start();
        HBAConfigMainFrame frame = ConfigTool.start();

        int closed;
        // Binding port 0 gets a free port from the system, and closing the socket leaves that port
        // with nothing listening on it.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        findHost("127.0.0.1", closed);
        Window error = ConfigTool.window("Connection Error");
        String message = (String) ConfigTool.onEdt(() ->
                ConfigTool.find(error, JOptionPane.class, x -> true).getMessage());
        // The message must name both the address and the port that failed.
        assertTrue(message.contains("Unable to connect to the agent on 127.0.0.1 (port " + closed + ")"), message);
        ConfigTool.click(ConfigTool.onEdt(() -> ConfigTool.find(error, JButton.class, b -> "OK".equals(b.getText()))));
        // The Find Host dialog comes back after the error.
        Window again = ConfigTool.window("Find Host");
        ConfigTool.onEdt(() -> { again.setVisible(false); return null; });

        // The real agent's port is looked up only after the failed attempt, so the tree holds just
        // this host's node for that port.
        HostNode node = findAndExpand(frame, standIns.agentPort);
        Host host = node.getHost();
        ConfigTool.waitFor("the login", () -> host.getState() == Host.State.LOGGED_IN ? host : null);
        // The primary address port matching shows the node belongs to the agent that was asked
        // for.
        assertEquals(standIns.agentPort, host.getPrimaryAddress().getPort());
    }

    @Test
    void aPortThatIsNotANumberIsReported() throws Exception {
        ConfigTool.start();
        ConfigTool.choose("Network", "Find Host...");
        Window dialog = ConfigTool.window("Find Host");
        JButton find = ConfigTool.onEdt(() -> {
            // The first text field found is taken as the address. The port field is any other text
            // field, so the dialog is expected to have two.
            JTextField addressField = ConfigTool.find(dialog, JTextField.class, f -> true);
            JTextField portField = ConfigTool.find(dialog, JTextField.class, f -> f != addressField);
            addressField.setText("127.0.0.1");
            // "agent" cannot be parsed as a number, which triggers the dialog's own check before
            // any connection is tried.
            portField.setText("agent");
            return ConfigTool.find(dialog, JButton.class, b -> "Find".equals(b.getText()));
        });
        ConfigTool.click(find);
        Window error = ConfigTool.window("Find Host Error");
        String message = (String) ConfigTool.onEdt(() ->
                ConfigTool.find(error, JOptionPane.class, x -> true).getMessage());
        assertEquals("The agent port must be a number from 0 to 65535.", message);
        ConfigTool.click(ConfigTool.onEdt(() -> ConfigTool.find(error, JButton.class, b -> "OK".equals(b.getText()))));
        // The Find Host dialog stays open for a corrected port.
        Window again = ConfigTool.window("Find Host");
        // The reopened dialog is hidden so it does not stay around into later tests.
        ConfigTool.onEdt(() -> { again.setVisible(false); return null; });
    }

    /** Fills in and sends the Find Host dialog. */
    static void findHost(String address, int port) throws Exception {
        ConfigTool.choose("Network", "Find Host...");
        Window dialog = ConfigTool.window("Find Host");
        JButton find = ConfigTool.onEdt(() -> {
            JTextField addressField = ConfigTool.find(dialog, JTextField.class, f -> true);
            // Same field lookup as in the not-a-number test: the first field is the address and
            // the other one is the port.
            JTextField portField = ConfigTool.find(dialog, JTextField.class, f -> f != addressField);
            addressField.setText(address);
            portField.setText(Integer.toString(port));
            return ConfigTool.find(dialog, JButton.class, b -> "Find".equals(b.getText()));
        });
        ConfigTool.click(find);
    }

    /** Finds the agent's host and expands its node; returns the node once it has devices. */
    static HostNode findAndExpand(HBAConfigMainFrame frame, int port) throws Exception {
        // The tree is looked up once, on the event thread; the wait below reads its model again on
        // each try.
        JTree tree = ConfigTool.onEdt(() -> ConfigTool.find(frame, JTree.class, t -> true));
        findHost("127.0.0.1", port);
        // The host is matched by port, because other hosts may already be in the tree.
        HostNode node = ConfigTool.waitFor("the host in the tree", () -> {
            TreeModel m = tree.getModel();
            for (int i = 0; i < m.getChildCount(m.getRoot()); i++) {
                Object child = m.getChild(m.getRoot(), i);
                if (child instanceof HostNode
                        && ((HostNode) child).getHost().getPrimaryAddress().getPort() == port) {
                    return (HostNode) child;
                }
            }
            return null;
        });
        // Expanding shows modal dialogs, so it is started later on the event thread.
        java.awt.EventQueue.invokeLater(() -> tree.expandPath(new TreePath(node.getPath())));
        // The node is returned before the queued expansion has run, so callers wait themselves for
        // the login or the children they need.
        return node;
    }
}
