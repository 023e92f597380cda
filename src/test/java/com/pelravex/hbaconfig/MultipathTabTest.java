/*
 * Finds the first ScsiTargetNode under the host and opens its Multipath tab. It waits for a
 * two-row path table whose text holds both port names, ending :01 and :02, and selecting the first
 * row must show the target's node name. The Paths > Setup... wizard is then finished with round
 * robin chosen. The control file under standIns.root must then report the saved read and write
 * balancing and an mpset line for target 0 at 0000:02:00.0. NpivTabTest also reads status.
 */
package com.pelravex.hbaconfig;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelravex.hbaconfig.multipath.MultipathStatusPanel;
import com.pelravex.hbaconfig.tree.HostNode;
import com.pelravex.hbaconfig.tree.ScsiTargetNode;
import com.pelravex.wizard.Wizard;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The multipath tab of the FC adapter's multipathed target shows the stand-in driver's two
 * paths, and the configuration saved by its Setup wizard is the one the driver gets.
 */
@Timeout(240)
class MultipathTabTest {

    @Test
    void showsThePathsAndSavesTheSetup() throws Exception {
        AgentStandIns standIns = AgentStandIns.start();
        HBAConfigMainFrame frame = ConfigTool.start();
        HostNode host = FindHostTest.findAndExpand(frame, standIns.agentPort);
        ScsiTargetNode target = ConfigTool.waitFor("the multipathed target", () -> find(host, ScsiTargetNode.class));
        TasksTabTest.showTab(frame, target, "Multipath");
        MultipathStatusPanel panel = ConfigTool.waitFor("the multipath panel", () -> ConfigTool.find(frame, MultipathStatusPanel.class, p -> p.isShowing()));
        JTable paths = ConfigTool.waitFor("the two paths", () -> ConfigTool.find(panel, JTable.class, t -> t.isShowing() && t.getRowCount() == 2));
        // Flattens every cell into one string, with a newline after each row, so the assertion
        // message shows the whole table when a port name is missing.
        String rows = ConfigTool.onEdt(() -> {
            StringBuilder sb = new StringBuilder();
            for (int r = 0; r < paths.getRowCount(); r++) {
                for (int c = 0; c < paths.getColumnCount(); c++) {
                    sb.append(paths.getValueAt(r, c)).append(' ');
                }
                sb.append('\n');
            }
            return sb.toString();
        });
        assertTrue(rows.contains("50:06:0e:80:10:00:00:01") && rows.contains("50:06:0e:80:10:00:00:02"), rows);
        // The Target panel of the first path shows the target's node name.
        ConfigTool.onEdt(() -> { paths.setRowSelectionInterval(0, 0); return null; });
        ConfigTool.waitFor("the target's node name", () -> ConfigTool.find(panel, JLabel.class,
                l -> "50:06:0e:80:10:00:00:00".equals(l.getText())));

        // Setup...: round robin, Finish
        ConfigTool.choose("Paths", "Setup...");
        Wizard<?> wizard = ConfigTool.waitFor("the setup wizard", () -> ConfigTool.find(frame, Wizard.class, w -> w.isShowing()));
        // The combo box choice and the Finish press happen in one event-thread block, so the
        // wizard finishes with round robin already selected.
        ConfigTool.onEdt(() -> {
            ConfigTool.find(wizard, JComboBox.class, b -> b.isShowing()).setSelectedItem(
                    com.pelravex.hba.mp.DataPathSet.LoadBalanceMode.ROUND_ROBIN);
            wizard.press(Wizard.ButtonType.FINISH);
            return null;
        });
        String expected = "saved=read-lb=round-robin write-lb=round-robin";
        // The status text is read anew on each poll until it holds the saved line; that same text
        // is then checked for the mpset line.
        String state = ConfigTool.waitFor("the saved configuration at the driver", () -> {
            String s = status(standIns.root);
            return s.contains(expected) ? s : null;
        });
        assertTrue(state.contains("mpset 0000:02:00.0 target=0 read-lb=round-robin"), state);
    }

    static <T> T find(TreeNode root, Class<T> type) {
        List<TreeNode> todo = new ArrayList<>(List.of(root));
        while (!todo.isEmpty()) {
            TreeNode n = todo.remove(0);
            if (type.isInstance(n)) {
                return type.cast(n);
            }
            for (Enumeration<? extends TreeNode> e = n.children(); e.hasMoreElements();) {
                todo.add(e.nextElement());
            }
        }
        return null;
    }

    /** The device stand-in's state (standin.py status). */
    static String status(File root) throws IOException {
        // Same read as ctrlInits in MultipathRescanTest: a space is written at offset 0, the file
        // is rewound, and up to 65536 bytes are read as ASCII. End of file yields an empty string.
        try (RandomAccessFile control = new RandomAccessFile(new File(root, "control"), "rw")) {
            control.write(' ');
            control.seek(0);
            byte[] b = new byte[65536];
            int n = control.read(b);
            return new String(b, 0, Math.max(n, 0), StandardCharsets.US_ASCII);
        }
    }
}
