package com.pelravex.hbaconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelravex.hbaconfig.tree.AdapterNode;
import com.pelravex.hbaconfig.tree.ChannelNode;
import com.pelravex.hbaconfig.tree.HostNode;
import com.pelravex.hbaconfig.tree.ScsiDeviceNode;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.scsi.ScsiDevice;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The expanded host lists the stand-in's four adapters, a channel below each, and the
 * RAID adapter's mapped RAID group as a disk below its channel.
 */
@Timeout(180)
class DeviceTreeTest {

    @Test
    void hostListsAdaptersChannelsAndDisks() throws Exception {
        AgentStandIns standIns = AgentStandIns.start();
        HBAConfigMainFrame frame = ConfigTool.start();
        HostNode host = FindHostTest.findAndExpand(frame, standIns.agentPort);

        List<AdapterNode> adapters = ConfigTool.waitFor("the adapters and the disk", () -> {
            List<AdapterNode> found = new ArrayList<>();
            boolean disk = false;
            for (int i = 0; i < host.getChildCount(); i++) {
                TreeNode child = host.getChildAt(i);
                if (child instanceof AdapterNode) {
                    found.add((AdapterNode) child);
                    disk |= ((AdapterNode) child).getDepth() == 2;
                }
            }
            return found.size() == 4 && disk ? found : null;
        });

        List<String> disks = ConfigTool.onEdt(() -> {
            List<String> names = new ArrayList<>();
            for (AdapterNode adapter : adapters) {
                assertTrue(adapter.getChildCount() >= 1, adapter + " has no channel");
                for (int i = 0; i < adapter.getChildCount(); i++) {
                    ChannelNode channel = (ChannelNode) adapter.getChildAt(i);
                    for (int j = 0; j < channel.getChildCount(); j++) {
                        if (!(channel.getChildAt(j) instanceof ScsiDeviceNode)) {
                            continue;   // the FC adapter's multipathed target (MultipathTabTest)
                        }
                        ScsiDeviceNode disk = (ScsiDeviceNode) channel.getChildAt(j);
                        ScsiDevice device = (ScsiDevice) disk.getDevice();
                        names.add(((PciDevice) adapter.getDevice()).properties.getBusNumber() + ":"
                                + device.properties.getVendorId().trim() + " "
                                + device.properties.getProductId().trim());
                    }
                }
            }
            return names;
        });
        // The RAID5 group RG0 of the R680 in PCI bus 1, mapped at target 0 LUN 0, and the SES
        // enclosure behind the H680 in PCI bus 3.
        assertEquals(List.of("1:ATTO RG0", "3:PELRAVEX ENCL-12"), disks);
    }
}
