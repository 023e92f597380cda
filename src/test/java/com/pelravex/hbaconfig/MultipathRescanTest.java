/*
 * Selects the AttoVirtualBus node under the host reached through windowsAgentPort and chooses
 * Multipath > Rescan. The status messages must then report the rescan, and the ctrl-init count for
 * the multipath driver at 0000:02:00.0 must rise by exactly one. The count is parsed from the
 * control file under standIns.root before and after, so any other initialization in between fails
 * the test.
 */
package com.pelravex.hbaconfig;

import com.pelravex.hba.vbus.AttoVirtualBus;
import com.pelravex.hbaconfig.tree.DeviceNode;
import com.pelravex.hbaconfig.tree.HostNode;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Multipath > Rescan on the virtual bus of a host that says it runs Windows reaches the
 * device stand-in's multipath driver (its controller is initialized once more).
 */
@Timeout(180)
class MultipathRescanTest {

    @Test
    void rescanReachesTheMultipathDriver() throws Exception {
        AgentStandIns standIns = AgentStandIns.start();
        HBAConfigMainFrame frame = ConfigTool.start();
        List<String> status = DeviceTabs.statusMessages();
        HostNode host = FindHostTest.findAndExpand(frame, standIns.windowsAgentPort());
        // A bus counts only once its driver is known; until then the supplier gives null and the
        // host's children are scanned again.
        DeviceNode<?> bus = ConfigTool.waitFor("the virtual bus and its driver", () -> {
            for (int i = 0; i < host.getChildCount(); i++) {
                if (host.getChildAt(i) instanceof DeviceNode) {
                    DeviceNode<?> n = (DeviceNode<?>) host.getChildAt(i);
                    if (n.getDevice() instanceof AttoVirtualBus && n.getDevice().getDriver() != null) {
                        return n;
                    }
                }
            }
            return null;
        });
        // Read before the tree selection and the menu choice, so the final check compares against
        // the count just before the rescan.
        int before = ctrlInits(standIns.root);
        ConfigTool.onEdt(() -> {
            ConfigTool.find(frame, JTree.class, t -> true).setSelectionPath(new TreePath(bus.getPath()));
            return null;
        });
        ConfigTool.choose("Multipath", "Rescan");
        ConfigTool.waitFor("the rescan", () -> status.contains("The Multipath Director has been rescanned.") ? status : null);
        org.junit.jupiter.api.Assertions.assertEquals(before + 1, ctrlInits(standIns.root));
    }

    /** How often the FC adapter's multipath driver was told to initialize (standin.py status). */
    private static int ctrlInits(File root) throws IOException {
        try (RandomAccessFile control = new RandomAccessFile(new File(root, "control"), "rw")) {
            control.write(' ');
            control.seek(0);
            byte[] b = new byte[65536];
            int n = control.read(b);
            // A read that hits end of file gives n = -1. Math.max turns that into an empty string,
            // which fails the match and raises the AssertionError below.
            Matcher m = Pattern.compile("mp 0000:02:00.0 ctrl-init=(\\d+)").matcher(new String(b, 0, Math.max(n, 0), StandardCharsets.US_ASCII));
            if (!m.find()) {
                throw new AssertionError("no multipath driver in the stand-in's status");
            }
            return Integer.parseInt(m.group(1));
        }
    }
}
