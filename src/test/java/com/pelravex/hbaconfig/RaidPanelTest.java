/*
 * Drives the configuration tool's RAID tab from end to end against the agent started by
 * AgentStandIns. Each test starts the agent and the tool, finds the host, and uses showRaidTab to
 * select the adapter on PCI bus 1 and its RAID tab. Actions go through the tables' context menus,
 * option dialogs and wizard buttons. Results are checked both in the Swing tables and in the
 * status text that the helper script prints for the agent. The RaidManager is read out of the
 * panel by reflection so that each finally block can rebuild RG0 directly through the library;
 * RaidWizardsTest reuses these static helpers.
 */
package com.pelravex.hbaconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelravex.hbaconfig.raid.RaidPanel;
import com.pelravex.hbaconfig.tree.AdapterNode;
import com.pelravex.hbaconfig.tree.HostNode;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.Device;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.Unallocated;
import com.pelravex.wizard.Wizard;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The RAID tab of the stand-in's R680 lists its four disks and RAID group RG0;
 * Delete Group removes RG0 at the stand-in; the create wizard refuses an empty name with the
 * library's message, then makes a RAID0 group of two chosen disks that shows in the table and at
 * the stand-in. Afterwards RG0 is put back through the library, as the other tests expect it.
 * Properties of RG0 turns Write Caching on and off at the firmware.
 */
@Timeout(240)
class RaidPanelTest {

    @Test
    void raidTabListsDisksDeletesAndCreatesGroups() throws Exception {
        // The agent's port is what findAndExpand later uses to pick out the host in the tool's
        // tree.
        AgentStandIns standIns = AgentStandIns.start();
        HBAConfigMainFrame frame = ConfigTool.start();
        HostNode host = FindHostTest.findAndExpand(frame, standIns.agentPort);
        RaidPanel panel = showRaidTab(frame, host);
        // The manager is taken before any UI step, so the finally block can restore RG0 even when
        // a step fails part-way.
        RaidManager manager = manager(panel);
        JTable drives = ConfigTool.onEdt(() -> table(panel, "Drives"));
        JTable groups = ConfigTool.onEdt(() -> table(panel, "Groups"));
        // The tables fill asynchronously after the tab shows, so this polls until four drive rows
        // and one group row are there. waitFor stops only on a non-null value, hence the table is
        // returned rather than true.
        ConfigTool.waitFor("the four disks and RG0",
                () -> drives.getRowCount() == 4 && groups.getRowCount() == 1 ? drives : null);
        assertEquals("RG0", ConfigTool.onEdt(() -> groups.getValueAt(0, 0)));

        try {
            // Delete Group, confirmed.
            ConfigTool.onEdt(() -> { groups.setRowSelectionInterval(0, 0); return null; });
            // popupItem waits for an enabled menu item, so the row is selected first and the menu
            // can catch up before the lookup succeeds.
            popupItem(groups, "Delete Group");
            answer("Delete Confirmation", "Yes");
            // Both conditions are required: the table alone would not show that the agent dropped
            // the group, and the status alone would not show that the UI refreshed.
            ConfigTool.waitFor("RG0 gone at the stand-in and in the table",
                    () -> !status(standIns).contains("group RG0") && groups.getRowCount() == 0 ? groups : null);

            // New Group...: the wizard lists the unallocated HDDs, so it starts directly.
            popupItem(groups, "New Group...");
            Wizard<?> wizard = ConfigTool.waitFor("the create wizard",
                    () -> ConfigTool.find(panel, Wizard.class, w -> w.isShowing()));
            JTextField name = ConfigTool.waitFor("the name field",
                    () -> ConfigTool.find(wizard, JTextField.class, f -> f.isShowing()));
            // An empty name makes FORWARD raise an Invalid Entry dialog. answer dismisses it and
            // returns its message, which is then checked for the library's prefix.
            ConfigTool.onEdt(() -> { name.setText(""); return null; });
            press(wizard, Wizard.ButtonType.FORWARD);
            String refused = answer("Invalid Entry", "OK");
            assertTrue(refused.startsWith("Invalid name: "), refused);

            ConfigTool.onEdt(() -> {
                name.setText("NEWRG");
                // The level combo is told apart from other combo boxes on the page by its first
                // item being a RaidGroup.Type.
                JComboBox<?> level = ConfigTool.find(wizard, JComboBox.class,
                        c -> c.isShowing() && c.getItemCount() > 0 && c.getItemAt(0) instanceof RaidGroup.Type);
                level.setSelectedItem(RaidGroup.Type.RAID0);
                return null;
            });
            press(wizard, Wizard.ButtonType.FORWARD);

            // Two disks dropped on the device page, as a drag from the drive table does.
            JTable chosen = ConfigTool.waitFor("the device page",
                    () -> ConfigTool.find(wizard, JTable.class, t -> t.isShowing() && t.getTransferHandler() != null));
            // Two of the smallest capacity, so that the wizard asks no question about their sizes.
            List<Unallocated> free = new ArrayList<>();
            // Free disks are read from the manager's own model, as those whose usage is
            // Unallocated, not from the drive table.
            for (Device d : manager.getDeviceManager().getDevices()) {
                if (d instanceof BlockDevice && ((BlockDevice) d).getUsage() instanceof Unallocated) {
                    free.add((Unallocated) ((BlockDevice) d).getUsage());
                }
            }
            // Sorting by capacity and then clearing from index min(2, size) keeps the two
            // smallest. For example, capacities 500, 300, 300, 400 leave the two 300 disks. With
            // fewer than two free disks nothing is cleared, and the next assertion fails.
            free.sort(java.util.Comparator.comparingLong(u -> u.getDevice().getCapacity().longValue()));
            free.subList(Math.min(2, free.size()), free.size()).clear();
            assertEquals(2, free.size());
            // importData is called directly with a TransferSupport around the chosen Unallocated
            // array, skipping a mouse drag. It returns whether the table accepted the data.
            boolean imported = ConfigTool.onEdt(() -> chosen.getTransferHandler().importData(
                    new TransferHandler.TransferSupport(chosen, unallocated(free.toArray(new Unallocated[0])))));
            assertTrue(imported);
            assertEquals(2, (int) ConfigTool.onEdt(chosen::getRowCount));
            // Two FORWARD presses and then FINISH walk the remaining pages. press waits for each
            // button to become enabled before clicking it.
            press(wizard, Wizard.ButtonType.FORWARD);
            press(wizard, Wizard.ButtonType.FORWARD);
            press(wizard, Wizard.ButtonType.FINISH);
            answer("Confirm Operation", "Yes");

            // Returns the status text once it names NEWRG as RAID0 and the table has one row, so
            // the member list can be checked afterwards.
            String state = ConfigTool.waitFor("NEWRG at the stand-in and in the table", () -> {
                String s = status(standIns);
                return s.contains("group NEWRG RAID0") && groups.getRowCount() == 1 ? s : null;
            });
            // The expected member list follows the order of free, smallest capacity first, which
            // is the order the drop handed the disks over.
            assertTrue(state.contains("members=[" + free.get(0).getDevice().getBlockDevID() + ", "
                    + free.get(1).getDevice().getBlockDevID() + "]"), state);
            assertEquals("NEWRG", ConfigTool.onEdt(() -> groups.getValueAt(0, 0)));
        }
        finally {
            // Runs even after a failure: it deletes whatever groups exist and rebuilds RG0 through
            // the manager, not through the UI.
            restoreRg0(manager);
        }
    }

    @Test
    void propertiesTurnWriteCachingOnAndOff() throws Exception {
        AgentStandIns standIns = AgentStandIns.start();
        HBAConfigMainFrame frame = ConfigTool.start();
        HostNode host = FindHostTest.findAndExpand(frame, standIns.agentPort);
        RaidPanel panel = showRaidTab(frame, host);
        RaidManager manager = manager(panel);
        JTable groups = ConfigTool.onEdt(() -> table(panel, "Groups"));
        ConfigTool.waitFor("RG0", () -> groups.getRowCount() == 1 ? groups : null);
        // The table showed exactly one row, so the first group from the manager is taken as RG0.
        // The same object's attributes are polled below to see the firmware change.
        RaidGroup rg0 = manager.getRaidGroups().iterator().next();

        try {
            // The first pass turns Write Caching on and the second turns it off. The Properties
            // dialog is reopened each time, so clearing the box is also checked at the firmware.
            for (boolean on : new boolean[] {true, false}) {
                ConfigTool.onEdt(() -> { groups.setRowSelectionInterval(0, 0); return null; });
                popupItem(groups, "Properties");
                // ConfigTool.window waits for the dialog whose title is the group name followed by
                // Properties.
                Window dialog = ConfigTool.window("RG0 Properties");
                ConfigTool.onEdt(() -> {
                    ConfigTool.find(dialog, JCheckBox.class, b -> "Write Caching".equals(b.getText())).setSelected(on);
                    return null;
                });
                ConfigTool.click(ConfigTool.onEdt(() -> ConfigTool.find(dialog, AbstractButton.class, b -> "OK".equals(b.getText()))));
                // Compares the feature's presence with the wanted state, so the wait ends when
                // WRITE_CACHE appears on the first pass and when it disappears on the second.
                ConfigTool.waitFor("write caching " + (on ? "on" : "off") + " at the firmware", () ->
                        rg0.getAttributes().getEnabledFeatures().contains(RaidGroup.Feature.WRITE_CACHE) == on ? rg0 : null);
            }
        }
        finally {
            restoreRg0(manager);
        }
    }

    /** Shows the RAID tab of the R680 (PCI bus 1) and returns its panel once the driver is in. */
    static RaidPanel showRaidTab(HBAConfigMainFrame frame, HostNode host) throws Exception {
        // Adapters appear under the host as the tree loads, so this polls the host's children for
        // an AdapterNode whose device is a PciDevice on bus 1.
        AdapterNode adapter = ConfigTool.waitFor("the R680", () -> {
            for (int i = 0; i < host.getChildCount(); i++) {
                TreeNode child = host.getChildAt(i);
                if (child instanceof AdapterNode && ((AdapterNode) child).getDevice() instanceof PciDevice
                        && ((PciDevice) ((AdapterNode) child).getDevice()).properties.getBusNumber() == 1) {
                    return (AdapterNode) child;
                }
            }
            return null;
        });
        // The frame's first JTree is taken as the device tree.
        JTree tree = ConfigTool.onEdt(() -> ConfigTool.find(frame, JTree.class, t -> true));
        ConfigTool.onEdt(() -> {
            // Selecting the adapter's path makes the frame show its tabs. The cast requires the
            // adapter node to be a DefaultMutableTreeNode.
            tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) adapter).getPath()));
            return null;
        });
        // The tabbed pane with a RAID tab appears only after the selection has been handled, so
        // the lookup is retried. Selecting the tab makes its content showing, which the RaidPanel
        // filter requires, so a later poll returns the panel.
        return ConfigTool.waitFor("the RAID tab", () -> {
            JTabbedPane tabs = ConfigTool.find(frame, JTabbedPane.class, t -> t.isShowing() && t.indexOfTab("RAID") >= 0);
            if (tabs == null) {
                return null;
            }
            tabs.setSelectedIndex(tabs.indexOfTab("RAID"));
            return ConfigTool.find((Container) tabs.getComponentAt(tabs.indexOfTab("RAID")), RaidPanel.class,
                    p -> p.isShowing());
        });
    }

    /**
     * Reads the private field manager, declared on RaidManagerPanel, from the given panel by
     * reflection. getDeclaredField throws NoSuchFieldException when no field has that name.
     */
    static RaidManager manager(RaidPanel panel) throws Exception {
        Field f = com.pelravex.hbaconfig.raid.RaidManagerPanel.class.getDeclaredField("manager");
        f.setAccessible(true);
        return (RaidManager) f.get(panel);
    }

    /**
     * Matches tables by component name, such as Drives, Groups or Hot Spares, rather than by
     * position.
     */
    static JTable table(Container c, String name) {
        return ConfigTool.find(c, JTable.class, t -> name.equals(t.getName()));
    }

    /** Clicks the item of the table's context menu (later, on the event thread). */
    static void popupItem(JTable table, String text) throws Exception {
        // Polls the table's component popup menu until it holds an enabled item with exactly that
        // text, then clicks it.
        JMenuItem item = ConfigTool.waitFor("the enabled item " + text, () -> {
            JPopupMenu menu = table.getComponentPopupMenu();
            for (Component c : menu.getComponents()) {
                if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText()) && c.isEnabled()) {
                    return (JMenuItem) c;
                }
            }
            return null;
        });
        ConfigTool.click(item);
    }

    /** Presses the wizard button once it is enabled (later, on the event thread). */
    static void press(Wizard<?> wizard, Wizard.ButtonType type) throws Exception {
        AbstractButton b = ConfigTool.waitFor(type + " enabled", () -> ConfigTool.find(wizard, AbstractButton.class,
                x -> type.name().equals(x.getName()) && x.isEnabled()));
        ConfigTool.click(b);
        // The empty task on the event thread returns only after the queued click, so the click has
        // been handled before press returns.
        ConfigTool.onEdt(() -> null);
    }

    /** Answers the option dialog of that title with the button of that text; returns its message. */
    static String answer(String title, String button) throws Exception {
        // Waits for the window of that title first, because the dialog is opened asynchronously by
        // the preceding click.
        Window w = ConfigTool.window(title);
        return ConfigTool.onEdt(() -> {
            JOptionPane pane = ConfigTool.find(w, JOptionPane.class, p -> true);
            Object msg = pane.getMessage();
            AbstractButton b = ConfigTool.find(w, AbstractButton.class, x -> button.equals(x.getText()));
            // The click is queued with invokeLater, so the message is read and returned before the
            // dialog closes and the code waiting on it resumes.
            SwingUtilities.invokeLater(b::doClick);
            // A message given as an array reports only its first element; any other message is
            // turned into its string form.
            return msg instanceof Object[] ? String.valueOf(((Object[]) msg)[0]) : String.valueOf(msg);
        });
    }

    /** The stand-in's state, as "standin.py status" prints it. */
    static String status(AgentStandIns standIns) throws IOException, InterruptedException {
        // Runs the Python script with the status command and the agent's root directory, merging
        // stderr into the output so that any error text shows in the returned string.
        Process p = new ProcessBuilder("/usr/bin/python3", new File("stubs/devices/standin.py").getAbsolutePath(),
                "status", standIns.root.getPath()).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe while this
        // thread waits for it to exit.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    /** A transferable of unallocated drives, as the drive table offers them. */
    static Transferable unallocated(Unallocated[] drives) throws ClassNotFoundException {
        // The JVM-local object-reference flavor for Unallocated[] lets the receiving handler get
        // the array object itself, without serialization.
        DataFlavor flavor = new DataFlavor("application/x-java-jvm-local-objectref; class=\""
                + Unallocated[].class.getName() + "\"");
        return new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {flavor};
            }

            public boolean isDataFlavorSupported(DataFlavor f) {
                return flavor.equals(f);
            }

            // The flavor argument is not checked here, so the same array is returned for any
            // request.
            public Object getTransferData(DataFlavor f) {
                return drives;
            }
        };
    }

    /** Deletes every group and makes RG0 (RAID5 of disks 0-2, mapped) as the stand-in starts. */
    static void restoreRg0(RaidManager manager) throws Exception {
        // 0, 1 and 2 are block device IDs, which addGroup resolves against the manager's devices.
        makeGroup(manager, "RG0", RaidGroup.Type.RAID5, 0, 1, 2);
    }

    /** Deletes every group and hot spare, then makes (and maps) the group on the given disks. */
    static void makeGroup(RaidManager manager, String name, RaidGroup.Type type, int... disks) throws Exception {
        // The first probe refreshes the manager's view, so groups created through the UI are also
        // deleted.
        manager.probe();
        // Iterates over a copy, so deleting groups does not disturb the loop over the manager's
        // collection.
        for (RaidGroup g : new ArrayList<>(manager.getRaidGroups())) {
            manager.deleteGroup(g);
        }
        manager.removeAllHotSpares();
        // The second probe refreshes the devices after the deletions and the spare removal, before
        // addGroup looks them up.
        manager.probe();
        addGroup(manager, name, type, disks);
    }

    /** Makes (and maps) the group on the given disks beside the groups there are. */
    static void addGroup(RaidManager manager, String name, RaidGroup.Type type, int... disks) throws Exception {
        com.pelravex.vda.RaidGeometryBuilder b = manager.newGeometryBuilder(false);
        b.setType(type);
        // Block devices are indexed by ID so the given disk numbers can be resolved. An unknown ID
        // yields null, which is passed to addMemberDevice as is.
        Map<Integer, BlockDevice> byId = new HashMap<>();
        for (Device d : manager.getDeviceManager().getDevices()) {
            if (d instanceof BlockDevice) {
                byId.put(((BlockDevice) d).getBlockDevID(), (BlockDevice) d);
            }
        }
        for (int i : disks) {
            b.addMemberDevice(byId.get(i));
        }
        // The group is created with an empty argument map, and autoMap then maps it.
        manager.createGroup(name, b.toGeometry(), new HashMap<RaidManager.Argument, Object>());
        manager.autoMap();
    }
}
