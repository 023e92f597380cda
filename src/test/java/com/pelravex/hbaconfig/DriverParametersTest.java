/*
 * Covers the Advanced tab of the adapter on PCI bus 1, for a host found on the Windows agent port.
 * Values are written to and read from the SysCfgService of that host through set and held. The
 * test stores 2097152 first, then Refresh must show it. A 1048576 commit must then be stored with
 * status OK. A 33554432 commit must bring up a Parameter Status table marked INVALID, while the
 * stored value stays 1048576. Each commit goes through the combo box, the Commit button and a Yes
 * on the WARNING dialog.
 */
package com.pelravex.hbaconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelravex.hbaconfig.panels.DriverParameterPanel;
import com.pelravex.hbaconfig.tree.AdapterNode;
import com.pelravex.hbaconfig.tree.HostNode;
import com.pelravex.service.syscfg.SysCfgSection;
import com.pelravex.service.syscfg.SysCfgService;
import com.pelravex.service.syscfg.SysCfgSetting;
import com.pelravex.service.syscfg.SysCfgStatus;
import com.pelravex.service.syscfg.SystemConfiguration;
import com.pelravex.system.device.pci.PciDevice;

import java.awt.Window;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The R680's Advanced tab, on a host that says it runs Windows, shows the maximum transfer
 * size the agent stand-in holds for its family; a size committed there is what the stand-in holds
 * afterwards, and a size the stand-in's driver refuses shows its status.
 */
@Timeout(180)
class DriverParametersTest {

    /**
     * The section name under which the service keeps this driver's settings; set and held both
     * address it.
     */
    private static final String FAMILY = "esasraid2";
    private static final String KEY = "MaxXferSize";

    @Test
    void advancedTabShowsCommitsAndRefusesTheMaximumTransferSize() throws Exception {
        AgentStandIns standIns = AgentStandIns.start();
        HBAConfigMainFrame frame = ConfigTool.start();
        List<String> status = DeviceTabs.statusMessages();
        // windowsAgentPort gives a host that reports Windows, which is what the Advanced tab needs
        // here.
        HostNode host = FindHostTest.findAndExpand(frame, standIns.windowsAgentPort());
        AdapterNode r680 = ConfigTool.waitFor("the R680", () -> {
            for (int i = 0; i < host.getChildCount(); i++) {
                if (host.getChildAt(i) instanceof AdapterNode) {
                    AdapterNode a = (AdapterNode) host.getChildAt(i);
                    // The adapter is chosen by PCI bus number 1, not by its position among the
                    // host's children.
                    if (((PciDevice) a.getDevice()).properties.getBusNumber() == 1) {
                        return a;
                    }
                }
            }
            return null;
        });
        // The value is stored before the tab is opened, so the Refresh below has a known value
        // (2097152) to show.
        SysCfgService service = host.getHost().getService(SysCfgService.class);
        set(service, "2097152");

        // The whole lookup is retried: selecting the adapter node builds the tabs, and the wait
        // returns null until a showing DriverParameterPanel exists.
        DriverParameterPanel panel = ConfigTool.waitFor("the Advanced tab", () -> {
            JTree tree = ConfigTool.find(frame, JTree.class, t -> true);
            tree.setSelectionPath(new TreePath(r680.getPath()));
            JTabbedPane tabs = ConfigTool.find(frame, JTabbedPane.class, t -> t.indexOfTab("Advanced") >= 0);
            if (tabs == null) {
                return null;
            }
            tabs.setSelectedIndex(tabs.indexOfTab("Advanced"));
            return ConfigTool.find(tabs, DriverParameterPanel.class, p -> p.isShowing());
        });
        // The panel is expected to hold a single combo box, the transfer size, so the first match
        // is taken.
        JComboBox<?> size = ConfigTool.onEdt(() -> ConfigTool.find(panel, JComboBox.class, c -> true));

        // Refresh reads what the stand-in holds.
        ConfigTool.click(button(panel, "Refresh"));
        // The selected item is compared as an Integer, so the combo box's items are expected to be
        // Integers.
        ConfigTool.waitFor("the refreshed size", () -> Integer.valueOf(2097152).equals(size.getSelectedItem()) ? size : null);

        // A size committed there is what the stand-in holds afterwards.
        commit(panel, size, 1048576);
        ConfigTool.waitFor("the commit", () -> status.contains(
                "Driver parameters committed.  A system reboot is required for the changes to take effect.") ? status : null);
        // held returns the value and the status name joined by a space, so this checks both that
        // the new size is stored and that it was accepted.
        assertEquals("1048576 OK", held(service));

        // 32 MB is more than the stand-in's driver takes: the status table shows the refusal.
        commit(panel, size, 33554432);
        // A refused value brings up this dialog instead of the committed message.
        Window dialog = ConfigTool.window("Parameter Status");
        String shown = ConfigTool.onEdt(() -> {
            JTable table = ConfigTool.find(dialog, JTable.class, t -> true);
            Object value = table.getValueAt(0, 1);
            // The cell's rendered text and its SysCfgStatus enum name are both included, so the
            // check covers the wording shown and the status underneath.
            return table.getValueAt(0, 0) + ": " + ((JLabel) table.prepareRenderer(table.getCellRenderer(0, 1), 0, 1)).getText()
                    + " (" + ((SysCfgStatus) value).name() + ")";
        });
        assertEquals("Maximum I/O Transfer Size: Invalid value (INVALID)", shown);
        ConfigTool.click(ConfigTool.onEdt(() -> ConfigTool.find(dialog, JButton.class, b -> "OK".equals(b.getText()))));
        // The refused value left what was stored unchanged.
        assertEquals("1048576 OK", held(service));
    }

    /** Chooses the size and commits it, answering Yes to the warning. */
    private static void commit(DriverParameterPanel panel, JComboBox<?> size, int bytes) throws Exception {
        ConfigTool.onEdt(() -> {
            // The int is boxed to an Integer, matching the type compared at the Refresh check.
            size.setSelectedItem(bytes);
            return null;
        });
        ConfigTool.click(button(panel, "Commit"));
        Window warning = ConfigTool.window("WARNING");
        // The commit waits for a Yes on the warning, so the helper always answers it.
        ConfigTool.click(ConfigTool.onEdt(() -> ConfigTool.find(warning, JButton.class, b -> "Yes".equals(b.getText()))));
    }

    private static JButton button(DriverParameterPanel panel, String text) throws Exception {
        return ConfigTool.onEdt(() -> ConfigTool.find(panel, JButton.class, b -> text.equals(b.getText())));
    }

    /** Makes the stand-in hold the size, through the host's service. */
    private static void set(SysCfgService service, String bytes) throws Exception {
        SystemConfiguration cfg = new SystemConfiguration(0);
        SysCfgSection section = new SysCfgSection(FAMILY);
        // The section carries only this one setting, so only the transfer size is written.
        section.addSetting(new SysCfgSetting(KEY, bytes));
        cfg.addSection(section);
        service.setSystemConfiguration(cfg, true);
    }

    /** The size the stand-in holds, and its status. */
    private static String held(SysCfgService service) throws Exception {
        SystemConfiguration cfg = new SystemConfiguration(0);
        SysCfgSection section = new SysCfgSection(FAMILY);
        // A null value marks this setting as the one to read; the service fills in its value and
        // status.
        section.addSetting(new SysCfgSetting(KEY, null));
        cfg.addSection(section);
        SysCfgSetting setting = service.getSystemConfiguration(cfg).getSection(FAMILY).getSetting(KEY);
        return setting.getValue() + " " + setting.getStatus().name();
    }
}
