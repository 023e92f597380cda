package com.pelravex.hbaconfig;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelravex.hbaconfig.npiv.NpivPanel;
import com.pelravex.hbaconfig.tree.AdapterNode;
import com.pelravex.hbaconfig.tree.ChannelNode;
import com.pelravex.hbaconfig.tree.HostNode;
import com.pelravex.system.device.pci.PciDevice;

import javax.swing.JButton;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * On a host that says it runs Windows, the FC adapter's NPIV tab creates a virtual port
 * with the names it generates; the port shows in the tab's list and at the stand-in's driver.
 */
@Timeout(240)
class NpivTabTest {

    @Test
    void createsAVirtualPortWithGeneratedNames() throws Exception {
        AgentStandIns standIns = AgentStandIns.start();
        HBAConfigMainFrame frame = ConfigTool.start();
        HostNode host = FindHostTest.findAndExpand(frame, standIns.windowsAgentPort());
        ChannelNode channel = ConfigTool.waitFor("the FC adapter's channel", () -> {
            for (int i = 0; i < host.getChildCount(); i++) {
                if (host.getChildAt(i) instanceof AdapterNode) {
                    AdapterNode n = (AdapterNode) host.getChildAt(i);
                    PciDevice d = (PciDevice) n.getDevice();
                    if (d.properties.getBusNumber() == 2 && d.getDriver() != null && n.getChildCount() > 0) {
                        return (ChannelNode) n.getChildAt(0);
                    }
                }
            }
            return null;
        });
        TasksTabTest.showTab(frame, channel, "NPIV");
        NpivPanel panel = ConfigTool.waitFor("the NPIV panel", () -> ConfigTool.find(frame, NpivPanel.class, p -> p.isShowing()));
        JTable ports = ConfigTool.onEdt(() -> ConfigTool.find(panel, JTable.class, t -> true));

        ConfigTool.click(ConfigTool.onEdt(() -> ConfigTool.find(panel, JButton.class, b -> "Create Virtual Port...".equals(b.getText()))));
        TasksTabTest.answer("Create Virtual Port", "Create");

        // the names generated from the adapter's NVRAM names (20:00:00:10:86:c0:ff:ee) for the first port
        String port = "20:01:00:10:86:c0:ff:ee";
        ConfigTool.waitFor("the new port in the list", () -> ports.getRowCount() == 1 && port.equals(ports.getValueAt(0, 0)) ? ports : null);
        String state = MultipathTabTest.status(standIns.root);
        assertTrue(state.contains("npiv 0000:02:00.0 ports=[2001001086c0ffee/2001001086c0ffee]"), state);
    }
}
