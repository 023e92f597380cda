/*
 * Runs the hot spare, expand capacity, media scan and migrate flows of the RAID tab in one test,
 * starting from RG0 on disks 0-2 with disk 3 free. It reuses RaidPanelTest's helpers to find the
 * panel, click menu items, press wizard buttons, answer dialogs and read the agent's status. Disks
 * are handed to each wizard through drop, which calls the device page's transfer handler directly.
 * Free disks are looked up in the RaidManager model. After each step the test polls both the
 * status text and the tables, and the finally block rebuilds RG0.
 */
package com.pelravex.hbaconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelravex.hbaconfig.raid.CapacityFormat;
import com.pelravex.hbaconfig.raid.RaidPanel;
import com.pelravex.hbaconfig.tree.HostNode;
import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.Device;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.Unallocated;
import com.pelravex.wizard.Wizard;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * With RG0 on disks 0-2 and disk 3 free, the hot spare wizard makes disk 3 a global hot
 * spare and Delete Hot Spare frees it again; the expand capacity wizard adds disk 3 to RG0; a media
 * scan of RG0 is started and cancelled; the migrate wizard takes a JBOD group of disk 0 to RAID1
 * with disk 1, of the same size. Each change shows at the stand-in and in the tables.
 */
@Timeout(240)
class RaidWizardsTest {

    @Test
    void hotSpareAndExpandWizardsChangeTheStandIn() throws Exception {
        AgentStandIns standIns = AgentStandIns.start();
        HBAConfigMainFrame frame = ConfigTool.start();
        HostNode host = FindHostTest.findAndExpand(frame, standIns.agentPort);
        RaidPanel panel = RaidPanelTest.showRaidTab(frame, host);
        RaidManager manager = RaidPanelTest.manager(panel);
        JTable groups = ConfigTool.onEdt(() -> RaidPanelTest.table(panel, "Groups"));
        JTable spares = ConfigTool.onEdt(() -> RaidPanelTest.table(panel, "Hot Spares"));
        // The nearest JTabbedPane above the groups table holds both lists: index 1 is selected for
        // hot spares and index 0 for groups.
        JTabbedPane tabs = ConfigTool.onEdt(() -> (JTabbedPane) javax.swing.SwingUtilities
                .getAncestorOfClass(JTabbedPane.class, groups));
        ConfigTool.waitFor("RG0", () -> groups.getRowCount() == 1 ? groups : null);
        try {
            // Global hot spare of the free disk.
            ConfigTool.onEdt(() -> { tabs.setSelectedIndex(1); return null; });
            RaidPanelTest.popupItem(spares, "New Hot Spare");
            Wizard<?> wizard = ConfigTool.waitFor("the hot spare wizard",
                    () -> ConfigTool.find(panel, Wizard.class, w -> w.isShowing()));
            // freeDisk returns the first unallocated disk in the manager's order, which is disk 3
            // at this point.
            drop(wizard, freeDisk(manager));
            RaidPanelTest.press(wizard, Wizard.ButtonType.FINISH);
            RaidPanelTest.answer("Confirm Operation", "Yes");
            // Waits for three things: a status line for disk 3, one row in the spares table, and
            // one spare in the manager.
            ConfigTool.waitFor("disk 3 a spare at the stand-in and in the table",
                    () -> RaidPanelTest.status(standIns).contains("disk 3 ") && spares.getRowCount() == 1
                          && manager.getHotSpares().size() == 1 ? spares : null);
            // The spare's status line is kept so that the next wait can detect its change once the
            // spare is removed.
            String spareLine = line(RaidPanelTest.status(standIns), "disk 3 ");

            // Delete Hot Spare.
            ConfigTool.onEdt(() -> { spares.setRowSelectionInterval(0, 0); return null; });
            RaidPanelTest.popupItem(spares, "Delete Hot Spare");
            RaidPanelTest.answer("Hot Spare Removal", "Yes");
            // line returns an empty string when no line matches, and that also counts as changed.
            ConfigTool.waitFor("disk 3 free again", () -> spares.getRowCount() == 0
                    && !line(RaidPanelTest.status(standIns), "disk 3 ").equals(spareLine) ? spares : null);

            // Expand Capacity... of RG0 with disk 3.
            ConfigTool.onEdt(() -> { tabs.setSelectedIndex(0); groups.setRowSelectionInterval(0, 0); return null; });
            RaidPanelTest.popupItem(groups, "Expand Capacity...");
            Wizard<?> expand = ConfigTool.waitFor("the expand wizard",
                    () -> ConfigTool.find(panel, Wizard.class, w -> w.isShowing()));
            // The device page need not be the first page, so FORWARD is pressed until deviceTable
            // finds a showing table with a transfer handler. Each press waits for the button, and
            // the class timeout bounds the loop.
            while (ConfigTool.onEdt(() -> deviceTable(expand)) == null) {
                RaidPanelTest.press(expand, Wizard.ButtonType.FORWARD);
            }
            drop(expand, freeDisk(manager));
            RaidPanelTest.press(expand, Wizard.ButtonType.FINISH);
            // The 600 GB disk differs from the members: the page warns first.
            String warning = RaidPanelTest.answer("Warning", "Yes");
            assertTrue(warning.contains("different capacities"), warning);
            RaidPanelTest.answer("Confirm Operation", "Yes");
            // Column 3 of the group row is compared with 4, alongside the four members in the
            // status.
            String state = ConfigTool.waitFor("RG0 on four disks", () -> {
                String s = RaidPanelTest.status(standIns);
                return s.contains("members=[0, 1, 2, 3]")
                       && Integer.valueOf(4).equals(groups.getValueAt(0, 3)) ? s : null;
            });
            assertTrue(state.contains("group RG0 RAID5"), state);

            // Media Scan > Scan Only starts a scan of RG0; Cancel Media Scan ends it.
            ConfigTool.onEdt(() -> { groups.clearSelection(); groups.setRowSelectionInterval(0, 0); return null; });
            // Scan Only is taken as the first item of the Media Scan submenu and polled until it
            // is enabled.
            JMenuItem scan = ConfigTool.waitFor("Scan Only", () -> {
                for (Component c : groups.getComponentPopupMenu().getComponents()) {
                    if (c instanceof JMenu && "Media Scan".equals(((JMenu) c).getText())) {
                        JMenuItem item = ((JMenu) c).getItem(0);
                        return item.isEnabled() ? item : null;
                    }
                }
                return null;
            });
            ConfigTool.click(scan);
            // The scan counts as running when the status contains operation=7 and column 6 of the
            // row is set. After the cancel, both must clear.
            ConfigTool.waitFor("the media scan at the stand-in and in the table",
                    () -> RaidPanelTest.status(standIns).contains("operation=7")
                          && groups.getValueAt(0, 6) != null ? groups : null);
            RaidPanelTest.popupItem(groups, "Cancel Media Scan");
            ConfigTool.waitFor("the media scan cancelled",
                    () -> !RaidPanelTest.status(standIns).contains("operation=") && groups.getValueAt(0, 6) == null
                          ? groups : null);

            // Migrate RAID Level... of a JBOD group on disk 0 to RAID1 with disk 1, of the same size.
            RaidPanelTest.makeGroup(manager, "MIG", com.pelravex.vda.RaidGroup.Type.JBOD, 0);
            ConfigTool.waitFor("MIG in the table", () -> groups.getRowCount() == 1
                    && "MIG".equals(groups.getValueAt(0, 0)) ? groups : null);
            ConfigTool.onEdt(() -> { groups.clearSelection(); groups.setRowSelectionInterval(0, 0); return null; });
            RaidPanelTest.popupItem(groups, "Migrate RAID Level...");
            Wizard<?> migrate = ConfigTool.waitFor("the migrate wizard",
                    () -> ConfigTool.find(panel, Wizard.class, w -> w.isShowing()));
            // The first showing, non-empty combo box in the wizard is taken as the level list.
            JComboBox<?> level = ConfigTool.waitFor("the levels",
                    () -> ConfigTool.find(migrate, JComboBox.class, b -> b.isShowing() && b.getItemCount() > 0));
            ConfigTool.onEdt(() -> { level.setSelectedItem(com.pelravex.vda.RaidGroup.Type.RAID1); return null; });
            RaidPanelTest.press(migrate, Wizard.ButtonType.FORWARD);
            // The cast to Unallocated throws ClassCastException if disk 1 is in use.
            drop(migrate, (Unallocated) diskById(manager, 1).getUsage());
            RaidPanelTest.press(migrate, Wizard.ButtonType.FINISH);
            RaidPanelTest.answer("Confirm Operation", "Yes");
            // Membership and level are polled separately, each checked against both the status
            // text and the table row.
            ConfigTool.waitFor("MIG on two disks", () -> RaidPanelTest.status(standIns).contains("members=[0, 1]")
                    && Integer.valueOf(2).equals(groups.getValueAt(0, 3)) ? groups : null);
            ConfigTool.waitFor("MIG at RAID1", () -> RaidPanelTest.status(standIns).contains("group MIG RAID1 ")
                    && com.pelravex.vda.RaidGroup.Type.RAID1 == groups.getValueAt(0, 1) ? groups : null);
            // Column 2 is formatted with CapacityFormat, so the comparison is made on the
            // displayed text.
            assertEquals("279.35 GB", ConfigTool.onEdt(() -> CapacityFormat.getInstance().format(groups.getValueAt(0, 2))));
        }
        finally {
            RaidPanelTest.restoreRg0(manager);
        }
    }

    /**
     * Returns the first unallocated disk in the manager's device order, or fails the test if there
     * is none.
     */
    private static Unallocated freeDisk(RaidManager manager) {
        for (Device d : manager.getDeviceManager().getDevices()) {
            if (d instanceof BlockDevice && ((BlockDevice) d).getUsage() instanceof Unallocated) {
                return (Unallocated) ((BlockDevice) d).getUsage();
            }
        }
        throw new AssertionError("no free disk");
    }

    /**
     * Looks a disk up by block device ID, failing the test when no device has it.
     */
    private static BlockDevice diskById(RaidManager manager, int id) {
        for (Device d : manager.getDeviceManager().getDevices()) {
            if (d instanceof BlockDevice && ((BlockDevice) d).getBlockDevID() == id) {
                return (BlockDevice) d;
            }
        }
        throw new AssertionError("no disk " + id);
    }

    /** The device page's table, when that page shows (call on the event thread). */
    private static JTable deviceTable(Wizard<?> wizard) {
        return ConfigTool.find(wizard, JTable.class, t -> t.isShowing() && t.getTransferHandler() != null);
    }

    /** Drops the disks on the wizard's device page, as a drag from the drive table does. */
    private static void drop(Wizard<?> wizard, Unallocated... disks) throws Exception {
        // Waits for the page to show, then calls its handler on the event thread. A false result
        // from importData means the page refused the disks.
        JTable table = ConfigTool.waitFor("the device page", () -> deviceTable(wizard));
        boolean imported = ConfigTool.onEdt(() -> table.getTransferHandler().importData(
                new TransferHandler.TransferSupport(table, RaidPanelTest.unallocated(disks))));
        assertTrue(imported);
    }

    /**
     * Returns the first status line starting with the prefix, or an empty string. A prefix of
     * "disk 3 " with its trailing space does not match a line for disk 30.
     */
    private static String line(String status, String prefix) {
        for (String l : status.split("\n")) {
            if (l.startsWith(prefix)) {
                return l;
            }
        }
        return "";
    }
}
