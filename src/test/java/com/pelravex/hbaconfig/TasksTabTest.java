package com.pelravex.hbaconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelravex.hbaconfig.scheduling.panels.ScheduledTaskPanel;
import com.pelravex.hbaconfig.tree.AdapterNode;
import com.pelravex.hbaconfig.tree.HostNode;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;
import com.pelravex.wizard.Wizard;

import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * A media scan scheduled through the wizard of the RAID adapter's Tasks tab, for the
 * group RG0 and a frequency, shows in the tab and at the stand-in's RAID firmware; rescheduling
 * and deleting it in the tab change both.
 */
@Timeout(240)
class TasksTabTest {

    @Test
    void scheduleRescheduleAndDeleteAMediaScan() throws Exception {
        AgentStandIns standIns = AgentStandIns.start();
        HBAConfigMainFrame frame = ConfigTool.start();
        HostNode host = FindHostTest.findAndExpand(frame, standIns.agentPort);
        AdapterNode raid = raidAdapter(host);
        JTable table = tasksTable(frame, raid);

        // the wizard: group RG0, Scan Only, daily
        // RG0 is the stand-in's only group
        scanOnlyDaily(scanWizardOnTheOneGroup(frame));

        assertEquals("RG0 Daily", ConfigTool.waitFor("the scheduled task", () -> table.getRowCount() == 1
                ? table.getValueAt(0, 1) + " " + table.getValueAt(0, 2) : null));
        assertEquals(List.of("RG0 daily"), standInTasks(standIns.root));

        // Reschedule: weekly
        ConfigTool.onEdt(() -> {
            table.setRowSelectionInterval(0, 0);
            return null;
        });
        ConfigTool.choose("Task Management", "Reschedule");
        select(frame, "Weekly");
        ConfigTool.click(ConfigTool.waitFor("Commit", () -> ConfigTool.find(frame, JButton.class, b -> b.isShowing() && "Commit".equals(b.getText()))));
        // the editor is done when the table takes selections again
        ConfigTool.waitFor("the weekly task", () -> table.isEnabled() && table.getRowCount() == 1 && "Weekly".equals(table.getValueAt(0, 2)) ? table : null);
        assertEquals(List.of("RG0 weekly"), standInTasks(standIns.root));

        // Delete
        deleteTheTask(table);
        assertEquals(List.of(), standInTasks(standIns.root));
        // The adapter node remembers its tab: leave it on the first one for later tests of this JVM.
        showTab(frame, raid, "Basic Info");
    }

    /**
     * The wizard lists only parity groups: with a JBOD group RG1 before RG0, choosing the one row
     * shown (RG0) schedules the scan of RG0, not of the hidden RG1.
     */
    @Test
    void aMediaScanOfTheGroupChosenWhenAnEarlierGroupIsHidden() throws Exception {
        AgentStandIns standIns = AgentStandIns.start();
        HBAConfigMainFrame frame = ConfigTool.start();
        HostNode host = FindHostTest.findAndExpand(frame, standIns.agentPort);
        RaidManager manager = RaidPanelTest.manager(RaidPanelTest.showRaidTab(frame, host));
        try {
            RaidPanelTest.makeGroup(manager, "RG1", RaidGroup.Type.JBOD, 3);
            RaidPanelTest.addGroup(manager, "RG0", RaidGroup.Type.RAID5, 0, 1, 2);
            manager.probe();
            assertEquals("RG1", manager.getRaidGroups().iterator().next().getName());

            AdapterNode raid = raidAdapter(host);
            JTable table = tasksTable(frame, raid);

            scanOnlyDaily(scanWizardOnTheOneGroup(frame));
            ConfigTool.waitFor("the scheduled task", () -> table.getRowCount() == 1 ? table : null);
            List<String> scheduled = standInTasks(standIns.root);

            deleteTheTask(table);
            showTab(frame, raid, "Basic Info");
            assertEquals(List.of("RG0 daily"), scheduled);
        } finally {
            RaidPanelTest.restoreRg0(manager);
        }
    }

    /** The wizard's third scan type, the fix option, can be chosen and is scheduled. */
    @Test
    void aMediaScanWithTheFixOption() throws Exception {
        AgentStandIns standIns = AgentStandIns.start();
        HBAConfigMainFrame frame = ConfigTool.start();
        HostNode host = FindHostTest.findAndExpand(frame, standIns.agentPort);
        AdapterNode raid = raidAdapter(host);
        JTable table = tasksTable(frame, raid);

        Wizard<?> wizard = scanWizardOnTheOneGroup(frame);
        select(wizard, "Media Scan with Verify Fix");
        ConfigTool.onEdt(() -> {
            java.awt.EventQueue.invokeLater(() -> wizard.press(Wizard.ButtonType.FORWARD));
            return null;
        });
        answer("Confirm Selection", "Yes");
        finishDaily(wizard);
        String scheduled = ConfigTool.waitFor("the scheduled task", () -> table.getRowCount() == 1
                ? table.getValueAt(0, 0) + " " + table.getValueAt(0, 1) + " " + table.getValueAt(0, 2) : null);

        deleteTheTask(table);
        showTab(frame, raid, "Basic Info");
        assertEquals("Media Scan with Verify Fix RG0 Daily", scheduled);
    }

    /** The RAID adapter (PCI bus 1), once its driver is in. */
    private static AdapterNode raidAdapter(HostNode host) throws Exception {
        return ConfigTool.waitFor("the RAID adapter with its driver", () -> {
            for (int i = 0; i < host.getChildCount(); i++) {
                if (host.getChildAt(i) instanceof AdapterNode) {
                    AdapterNode n = (AdapterNode) host.getChildAt(i);
                    PciDevice d = (PciDevice) n.getDevice();
                    if (d.properties.getBusNumber() == 1 && d.getDriver() != null) {
                        return n;
                    }
                }
            }
            return null;
        });
    }

    /** Shows the adapter's Tasks tab and returns its task table. */
    private static JTable tasksTable(HBAConfigMainFrame frame, AdapterNode raid) throws Exception {
        showTab(frame, raid, "Tasks");
        ScheduledTaskPanel tasks = ConfigTool.waitFor("the task list", () -> ConfigTool.find(frame, ScheduledTaskPanel.class, p -> p.isShowing()));
        return ConfigTool.onEdt(() -> ConfigTool.find(tasks, JTable.class, t -> true));
    }

    /** Opens the media scan wizard, chooses the one group it lists and goes to the scan types. */
    private static Wizard<?> scanWizardOnTheOneGroup(HBAConfigMainFrame frame) throws Exception {
        ConfigTool.choose("Task Management", "Schedule Media Scan...");
        Wizard<?> wizard = ConfigTool.waitFor("the wizard", () -> ConfigTool.find(frame, Wizard.class, w -> w.isShowing()));
        JTable groups = ConfigTool.waitFor("the one group", () -> ConfigTool.find(wizard, JTable.class, x -> x.isShowing() && x.getRowCount() == 1));
        ConfigTool.onEdt(() -> {
            groups.setRowSelectionInterval(0, 0);
            wizard.press(Wizard.ButtonType.FORWARD);
            return null;
        });
        return wizard;
    }

    /** Scan Only, then the daily schedule, confirmed. */
    private static void scanOnlyDaily(Wizard<?> wizard) throws Exception {
        select(wizard, "Scan Only");
        ConfigTool.onEdt(() -> {
            wizard.press(Wizard.ButtonType.FORWARD);
            return null;
        });
        finishDaily(wizard);
    }

    /** Chooses Daily on the wizard's frequency page, finishes and confirms. */
    private static void finishDaily(Wizard<?> wizard) throws Exception {
        select(wizard, "Daily");
        ConfigTool.onEdt(() -> {
            java.awt.EventQueue.invokeLater(() -> wizard.press(Wizard.ButtonType.FINISH));
            return null;
        });
        answer("Confirm Operation", "Yes");
    }

    /** Deletes the table's one task and waits for the empty list. */
    private static void deleteTheTask(JTable table) throws Exception {
        ConfigTool.onEdt(() -> {
            table.setRowSelectionInterval(0, 0);
            return null;
        });
        ConfigTool.choose("Task Management", "Delete");
        answer("Confirm Action", "Yes");
        ConfigTool.waitFor("the empty task list", () -> table.getRowCount() == 0 ? table : null);
    }

    /** Selects the node in the tree and the tab of the given title. */
    static void showTab(HBAConfigMainFrame frame, javax.swing.tree.TreeNode node, String title) throws Exception {
        ConfigTool.onEdt(() -> {
            ConfigTool.find(frame, JTree.class, t -> true).setSelectionPath(new TreePath(((javax.swing.tree.DefaultMutableTreeNode) node).getPath()));
            return null;
        });
        ConfigTool.waitFor("the tab " + title, () -> {
            JTabbedPane tabs = ConfigTool.find(frame, JTabbedPane.class, t -> t.indexOfTab(title) >= 0);
            if (tabs == null) {
                return null;
            }
            tabs.setSelectedIndex(tabs.indexOfTab(title));
            return tabs;
        });
    }

    /** Selects the showing radio button of the given text. */
    private static void select(Container c, String text) throws Exception {
        ConfigTool.waitFor(text, () -> {
            JRadioButton b = ConfigTool.find(c, JRadioButton.class, x -> x.isShowing() && text.equals(x.getText()));
            if (b != null) {
                b.setSelected(true);
            }
            return b;
        });
    }

    /** Clicks the button of the given text in the showing window of the given title. */
    static void answer(String title, String button) throws Exception {
        Container dialog = ConfigTool.window(title);
        AbstractButton b = ConfigTool.waitFor(button, () -> ConfigTool.find(dialog, AbstractButton.class, x -> button.equals(x.getText())));
        ConfigTool.click(b);
    }

    /** The stand-in's scheduled tasks: group and frequency (standin.py status). */
    private static List<String> standInTasks(File root) throws IOException {
        try (RandomAccessFile control = new RandomAccessFile(new File(root, "control"), "rw")) {
            control.write(' ');
            control.seek(0);
            byte[] b = new byte[65536];
            int n = control.read(b);
            Matcher m = Pattern.compile("task \\d+ group=(\\S+) (\\w+)").matcher(new String(b, 0, Math.max(n, 0), StandardCharsets.US_ASCII));
            List<String> tasks = new ArrayList<>();
            while (m.find()) {
                tasks.add(m.group(1) + " " + m.group(2));
            }
            return tasks;
        }
    }
}
