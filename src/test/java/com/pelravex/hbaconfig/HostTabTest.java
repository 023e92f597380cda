package com.pelravex.hbaconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelravex.hbaconfig.tree.HostNode;
import com.pelravex.system.Host;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The host's Basic Info tab shows the name the GUI knows the stand-in's host by, and the
 * operating system and version its agent reports.
 */
@Timeout(180)
class HostTabTest {

    @Test
    void hostTabShowsNameOperatingSystemAndVersion() throws Exception {
        AgentStandIns standIns = AgentStandIns.start();
        HBAConfigMainFrame frame = ConfigTool.start();
        HostNode node = FindHostTest.findAndExpand(frame, standIns.agentPort);
        Host host = node.getHost();
        ConfigTool.waitFor("the host's operating system",
                () -> host.getState() == Host.State.LOGGED_IN && host.getOperatingSystem() != null ? host : null);

        Container tab = showTab(frame, node, "Basic Info");
        // The agent stand-in runs on this machine and reports its system properties.
        ConfigTool.waitFor("the operating system in the tab",
                () -> System.getProperty("os.name").equals(field(tab, "Operating System:").getText()) ? tab : null);
        ConfigTool.onEdt(() -> {
            assertEquals("localhost", field(tab, "Host Name:").getText());
            assertEquals(System.getProperty("os.version"), field(tab, "Version:").getText());
            assertEquals("Connected", field(tab, "State:").getText());
            return null;
        });
    }

    /** Selects the node in the tree and the tab of that title; returns the tab's component. */
    static Container showTab(HBAConfigMainFrame frame, HostNode node, String title) throws Exception {
        JTree tree = ConfigTool.onEdt(() -> ConfigTool.find(frame, JTree.class, t -> true));
        ConfigTool.onEdt(() -> { tree.setSelectionPath(new TreePath(node.getPath())); return null; });
        return ConfigTool.waitFor("the tab \"" + title + "\"", () -> {
            JTabbedPane tabs = ConfigTool.find(frame, JTabbedPane.class, t -> t.isShowing());
            int i = tabs == null ? -1 : tabs.indexOfTab(title);
            if (i < 0) {
                return null;
            }
            tabs.setSelectedIndex(i);
            return (Container) tabs.getComponentAt(i);
        });
    }

    /** The text field that follows the label of that text. */
    static JTextField field(Container c, String label) {
        JLabel l = ConfigTool.find(c, JLabel.class, x -> label.equals(x.getText()));
        Component[] siblings = l.getParent().getComponents();
        for (int i = 0; i < siblings.length - 1; i++) {
            if (siblings[i] == l) {
                return (JTextField) siblings[i + 1];
            }
        }
        throw new AssertionError("no field after " + label);
    }
}
