package com.pelravex.hbaconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelravex.hbaconfig.raid.RaidPanel;
import com.pelravex.hbaconfig.tree.HostNode;

import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * "Performance" of RG0 shows its three disks; Start starts the firmware's counters and
 * Update shows the stand-in's counts (disk n counts (n + 1) * 100 reads per read-out), and
 * "Max I/O Time" the larger of the read and write maxima.
 */
@Timeout(240)
class DriveMetricsTest {

    @Test
    void performanceShowsTheStandInsCounters() throws Exception {
        AgentStandIns standIns = AgentStandIns.start();
        HBAConfigMainFrame frame = ConfigTool.start();
        HostNode host = FindHostTest.findAndExpand(frame, standIns.agentPort);
        RaidPanel panel = RaidPanelTest.showRaidTab(frame, host);
        JTable groups = ConfigTool.onEdt(() -> RaidPanelTest.table(panel, "Groups"));
        ConfigTool.waitFor("RG0", () -> groups.getRowCount() == 1 ? groups : null);
        ConfigTool.onEdt(() -> { groups.setRowSelectionInterval(0, 0); return null; });
        RaidPanelTest.popupItem(groups, "Performance");
        Window dialog = ConfigTool.window("Performance: RG0");
        JTable metrics = ConfigTool.onEdt(() -> ConfigTool.find(dialog, JTable.class, t -> "Metrics".equals(t.getName())));
        assertEquals(3, (int) ConfigTool.onEdt(metrics::getRowCount));

        button(dialog, "Start");
        ConfigTool.waitFor("the first count", () -> Long.valueOf(100).equals(metrics.getValueAt(0, 2)) ? metrics : null);
        button(dialog, "Update");
        ConfigTool.waitFor("the counts read again", () -> Long.valueOf(200).equals(metrics.getValueAt(0, 2))
                && Long.valueOf(600).equals(metrics.getValueAt(2, 2)) && Long.valueOf(300).equals(metrics.getValueAt(2, 3))
                ? metrics : null);
        // The stand-in's longest read takes 5 and its longest write 7: the column shows the larger.
        assertEquals(Long.valueOf(7), ConfigTool.onEdt(() -> metrics.getValueAt(0, 6)));
        button(dialog, "Stop");
        button(dialog, "Reset");
        ConfigTool.waitFor("the counts cleared", () -> Long.valueOf(0).equals(metrics.getValueAt(0, 2)) ? metrics : null);
        ConfigTool.onEdt(() -> { dialog.dispose(); return null; });
    }

    private static void button(Window w, String text) throws Exception {
        AbstractButton b = ConfigTool.onEdt(() -> ConfigTool.find(w, AbstractButton.class, x -> text.equals(x.getText())));
        ConfigTool.click(b);
        ConfigTool.onEdt(() -> null);
    }
}
