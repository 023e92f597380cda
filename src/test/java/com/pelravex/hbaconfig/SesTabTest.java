/*
 * Checks the SES tab of an enclosure device found under the host. A breadth-first walk finds the
 * first ScsiDeviceNode whose device is a ScsiEnclosureServicesDevice, and TasksTabTest.showTab
 * opens its SES tab. The panel's element tables are summarized into one string and compared with
 * the expected text. A command written to the agent's control file then changes a fan, and after
 * Refresh the second row of the fans table is polled for the new condition.
 */
package com.pelravex.hbaconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelravex.hbaconfig.ses.SesPanel;
import com.pelravex.hbaconfig.tree.HostNode;
import com.pelravex.hbaconfig.tree.ScsiDeviceNode;
import com.pelravex.system.device.scsi.ScsiEnclosureServicesDevice;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The SES tab of the SAS HBA's enclosure shows the stand-in enclosure's power supplies,
 * fans and temperatures, and a fan failed at the stand-in shows after Refresh.
 */
@Timeout(240)
class SesTabTest {

    @Test
    void showsTheEnclosureAndRefreshes() throws Exception {
        AgentStandIns standIns = AgentStandIns.start();
        HBAConfigMainFrame frame = ConfigTool.start();
        HostNode host = FindHostTest.findAndExpand(frame, standIns.agentPort);
        // The tree fills in as devices are found, so the walk is retried. Taking nodes from the
        // front and appending their children makes it breadth-first.
        ScsiDeviceNode enclosure = ConfigTool.waitFor("the enclosure", () -> {
            List<TreeNode> todo = new ArrayList<>(List.of(host));
            while (!todo.isEmpty()) {
                TreeNode n = todo.remove(0);
                if (n instanceof ScsiDeviceNode && ((ScsiDeviceNode) n).getDevice() instanceof ScsiEnclosureServicesDevice) {
                    return (ScsiDeviceNode) n;
                }
                for (Enumeration<? extends TreeNode> e = n.children(); e.hasMoreElements();) {
                    todo.add(e.nextElement());
                }
            }
            return null;
        });
        TasksTabTest.showTab(frame, enclosure, "SES");
        SesPanel panel = ConfigTool.waitFor("the SES panel", () -> ConfigTool.find(frame, SesPanel.class, p -> p.isShowing()));
        // summary returns null until the power supply table has rows, which keeps waitFor polling.
        assertEquals("2 power supplies OK, 3 fans OK, 2 temperatures OK: 31, 34",
                ConfigTool.waitFor("the enclosure's elements", () -> summary(panel)));

        // fan 2 stops at the stand-in
        try (RandomAccessFile control = new RandomAccessFile(new File(standIns.root, "control"), "rw")) {
            // The command is written at the start of the control file in ASCII, and the try closes
            // the file before Refresh is clicked. Its fan index 1 corresponds to row 1 of the fans
            // table checked below.
            control.write("ses fan 1 critical 0".getBytes(StandardCharsets.US_ASCII));
        }
        ConfigTool.click(ConfigTool.onEdt(() -> ConfigTool.find(panel, JButton.class, b -> "Refresh".equals(b.getText()))));
        // Joins columns 1, 3 and 4 of the second fan row and polls until the text starts with
        // Critical, because the table is refilled only after Refresh.
        assertEquals("Critical 0 Stopped", ConfigTool.waitFor("the failed fan", () -> {
            JTable fans = table(panel, "Fans");
            String s = fans.getValueAt(1, 1) + " " + fans.getValueAt(1, 3) + " " + fans.getValueAt(1, 4);
            return s.startsWith("Critical") ? s : null;
        }));
    }

    /** The table of the panel's tab of the given title. */
    private static JTable table(SesPanel panel, String tab) {
        // The panel's first tabbed pane holds one tab per element kind, and the table is the first
        // one found inside the tab of that title.
        JTabbedPane tabs = ConfigTool.find(panel, JTabbedPane.class, t -> true);
        return ConfigTool.find((java.awt.Container) tabs.getComponentAt(tabs.indexOfTab(tab)), JTable.class, t -> true);
    }

    /** Counts and conditions of the three element kinds, with the temperatures; null before any. */
    private static String summary(SesPanel panel) {
        JTable power = table(panel, "Power Supplies");
        JTable fans = table(panel, "Fans");
        JTable temps = table(panel, "Temperatures");
        if (power.getRowCount() == 0) {
            return null;
        }
        // Reads the condition in row 0 of each kind plus column 3 of the first two temperature
        // rows, so the expected text needs at least two temperature rows.
        return power.getRowCount() + " power supplies " + power.getValueAt(0, 1) + ", "
                + fans.getRowCount() + " fans " + fans.getValueAt(0, 1) + ", "
                + temps.getRowCount() + " temperatures " + temps.getValueAt(0, 1) + ": "
                + temps.getValueAt(0, 3) + ", " + temps.getValueAt(1, 3);
    }
}
