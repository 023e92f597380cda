/*
 * Takes the NVRAM tab of each kind of channel (the FC-82EN at 0000:02:00.0, the two ExpressSAS
 * adapters, and the FastFrame CS12 at 0000:04:00.0) through the same cycle. It reads the shown
 * values, sets new ones and commits, then checks the bytes DeviceTabs.node reads from the device's
 * live_nvram. Next, an out-of-range value must cause a Commit Error. Finally, Defaults and Commit
 * are pressed until live_nvram matches default_nvram or the expected byte. Each step waits for its
 * status message through DeviceTabs.status before the next button press. The FC test also
 * round-trips a profile through Save... and Load..., and choose drives their file chooser dialogs.
 */
package com.pelravex.hbaconfig;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelravex.hba.nvram.LliModeration;
import com.pelravex.hbaconfig.tree.HostNode;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The NVRAM tab of a channel shows the device stand-in's NVRAM; Commit writes the changed
 * settings to it, Restore shows what the adapter holds, an out-of-range value is refused with the
 * library's message, Save... and Load... round-trip a settings file, and Defaults brings back the
 * stand-in's default image.
 */
@Timeout(240)
class NvRamTabTest {

    /**
     * PCI addresses passed to DeviceTabs.node to pick which device's NVRAM files are read.
     */
    private static final String FC = "0000:02:00.0";
    private static final String CNA = "0000:04:00.0";

    @Test
    void fibreChannelSettings() throws Exception {
        AgentStandIns standIns = AgentStandIns.start();
        HBAConfigMainFrame frame = ConfigTool.start();
        HostNode host = FindHostTest.findAndExpand(frame, standIns.agentPort);
        Container tab = (Container) DeviceTabs.show(frame,
                DeviceTabs.channel(DeviceTabs.adapter(host, "Celerity FC-82EN")), "NVRAM");

        // The stand-in's factory image (stubs/devices/standin.py nvram_image).
        assertEquals("64", DeviceTabs.value(tab, "Execution Throttle:"));
        assertEquals("20:00:00:10:86:c0:ff:ee", DeviceTabs.value(tab, "Port Name:"));
        assertEquals("20:01:00:10:86:c0:ff:ee", DeviceTabs.value(tab, "Node Name:"));
        assertEquals("Point-to-Point", DeviceTabs.value(tab, "Connection Mode:"));
        assertEquals("2048", DeviceTabs.value(tab, "Frame Size:"));

        // Throttle 100 and Arbitrated Loop are committed together. The test then expects byte 0x23
        // of live_nvram to read 100 and byte 0x1E to read 0.
        DeviceTabs.set(tab, "Execution Throttle:", "100");
        DeviceTabs.set(tab, "Connection Mode:", "Arbitrated Loop");
        DeviceTabs.press(tab, "Commit");
        DeviceTabs.status("NVRAM settings committed.");
        byte[] live = DeviceTabs.node(standIns, FC, "live_nvram");
        assertEquals(100, live[0x23]);
        assertEquals(0, live[0x1E]);

        // 7 is typed but not committed, so Restore must bring the field back to the adapter's 100.
        DeviceTabs.set(tab, "Execution Throttle:", "7");
        DeviceTabs.press(tab, "Restore");
        DeviceTabs.status("NVRAM settings restored.");
        assertEquals("100", DeviceTabs.value(tab, "Execution Throttle:"));
        assertEquals("Arbitrated Loop", DeviceTabs.value(tab, "Connection Mode:"));

        // CommonNvRam allows hard addresses 0 to 125.
        DeviceTabs.set(tab, "Hard Address:", "200");
        // 200 is above that range, so Commit raises a Commit Error. Byte 0x25 of live_nvram must
        // stay 0, and Restore shows 0 in the field again.
        DeviceTabs.press(tab, "Commit");
        Window error = ConfigTool.window("Commit Error");
        DeviceTabs.status("Illegal Hard address setting: 200.  No NVRAM configuration changes");
        ConfigTool.click(ConfigTool.onEdt(() -> ConfigTool.find(error, JButton.class, b -> "OK".equals(b.getText()))));
        assertEquals(0, DeviceTabs.node(standIns, FC, "live_nvram")[0x25]);
        DeviceTabs.press(tab, "Restore");
        DeviceTabs.status("NVRAM settings restored.");
        assertEquals("0", DeviceTabs.value(tab, "Hard Address:"));

        // createTempFile reserves a unique name, and the file is deleted so that the Create
        // Profile dialog writes the zip under that name.
        File profile = File.createTempFile("fc-nvram", ".zip");
        profile.delete();
        DeviceTabs.press(tab, "Save...");
        choose("Create Profile", profile);
        DeviceTabs.status("NVRAM settings stored in " + profile.getName());
        // Loading the profile saved while the throttle was 100 must replace the typed 5; the
        // status message says the loaded values are not enacted.
        DeviceTabs.set(tab, "Execution Throttle:", "5");
        DeviceTabs.press(tab, "Load...");
        choose("Load Profile", profile);
        DeviceTabs.status("NVRAM settings loaded.  Changes will not be enacted");
        assertEquals("100", DeviceTabs.value(tab, "Execution Throttle:"));
        Files.delete(profile.toPath());

        DeviceTabs.press(tab, "Defaults");
        DeviceTabs.status("NVRAM settings reset to default.");
        assertEquals("64", DeviceTabs.value(tab, "Execution Throttle:"));
        assertEquals("Point-to-Point", DeviceTabs.value(tab, "Connection Mode:"));
        DeviceTabs.press(tab, "Commit");
        // Byte 0x23 reading 64 marks that the default commit has reached live_nvram; only then is
        // the whole image compared with default_nvram.
        ConfigTool.waitFor("the default image committed", () ->
                DeviceTabs.node(standIns, FC, "live_nvram")[0x23] == 64 ? Boolean.TRUE : null);
        assertArrayEquals(DeviceTabs.node(standIns, FC, "default_nvram"), DeviceTabs.node(standIns, FC, "live_nvram"));
    }

    @Test
    void sasSettings() throws Exception {
        AgentStandIns standIns = AgentStandIns.start();
        HBAConfigMainFrame frame = ConfigTool.start();
        HostNode host = FindHostTest.findAndExpand(frame, standIns.agentPort);
        // Each row holds the adapter's name in the tree, its PCI address for DeviceTabs.node, and
        // the SAS address its tab is expected to show.
        String[][] adapters = { { "ExpressSAS R680", "0000:01:00.0", "50:01:08:60:00:a1:b0:00" },
                                { "ExpressSAS H680", "0000:03:00.0", "50:01:08:60:00:b2:c0:00" } };
        for (String[] a : adapters) {
            Container tab = (Container) DeviceTabs.show(frame,
                    DeviceTabs.channel(DeviceTabs.adapter(host, a[0])), "NVRAM");
            assertEquals(a[2], DeviceTabs.value(tab, "SAS Address:"));
            assertEquals("32", DeviceTabs.value(tab, "Command Throttle:"));

            DeviceTabs.set(tab, "Command Throttle:", "40");
            DeviceTabs.press(tab, "Commit");
            // 40 is accepted and appears in byte 0x0A of live_nvram. The 256 below is refused with
            // a Commit Error, whose OK button is clicked to go on.
            ConfigTool.waitFor("the throttle committed on " + a[0], () ->
                    DeviceTabs.node(standIns, a[1], "live_nvram")[0x0A] == 40 ? Boolean.TRUE : null);

            DeviceTabs.set(tab, "Command Throttle:", "256");
            DeviceTabs.press(tab, "Commit");
            Window error = ConfigTool.window("Commit Error");
            DeviceTabs.status("Illegal Command throttle setting: 256.");
            ConfigTool.click(ConfigTool.onEdt(() -> ConfigTool.find(error, JButton.class, b -> "OK".equals(b.getText()))));

            // Defaults puts 32 back in the field. The Commit after it must bring byte 0x0A back to
            // 32 and make live_nvram equal default_nvram as a whole.
            DeviceTabs.press(tab, "Defaults");
            DeviceTabs.status("NVRAM settings reset to default.");
            assertEquals("32", DeviceTabs.value(tab, "Command Throttle:"));
            DeviceTabs.press(tab, "Commit");
            ConfigTool.waitFor("the default image committed on " + a[0], () ->
                    DeviceTabs.node(standIns, a[1], "live_nvram")[0x0A] == 32 ? Boolean.TRUE : null);
            assertArrayEquals(DeviceTabs.node(standIns, a[1], "default_nvram"),
                    DeviceTabs.node(standIns, a[1], "live_nvram"));
        }
    }

    /**
     * The CNA's LLI moderation is committed with FCoE LLI, and Restore shows what the adapter
     * holds.
     */
    @Test
    void cnaLliModeration() throws Exception {
        AgentStandIns standIns = AgentStandIns.start();
        HBAConfigMainFrame frame = ConfigTool.start();
        HostNode host = FindHostTest.findAndExpand(frame, standIns.agentPort);
        Container tab = (Container) DeviceTabs.show(frame,
                DeviceTabs.channel(DeviceTabs.adapter(host, "FastFrame CS12")), "NVRAM");

        // This panel's rows share one grid row number, so its controls are found by name.
        AbstractButton lli = ConfigTool.waitFor("FCoE LLI",
                () -> ConfigTool.find(tab, AbstractButton.class, b -> "FCoE LLI".equals(b.getName())));
        JComboBox<?> moderation = ConfigTool.waitFor("LLI moderation",
                () -> ConfigTool.find(tab, JComboBox.class, b -> "LLI Moderation".equals(b.getName())));
        ConfigTool.onEdt(() -> {
            lli.setSelected(true);
            moderation.setSelectedItem(LliModeration.MEDIUM);
            return null;
        });
        DeviceTabs.press(tab, "Commit");
        DeviceTabs.status("NVRAM settings committed.");
        // CnaNvRam keeps FCoE LLI in bit 7 of byte 0x09 and LLI moderation in bits 2-3 (Medium 0x08).
        assertEquals(0x88, DeviceTabs.node(standIns, CNA, "live_nvram")[0x09] & 0x8C);

        // Moderation is changed to High without a Commit, so Restore must show Medium again, the
        // value byte 0x09 held after the commit.
        ConfigTool.onEdt(() -> {
            moderation.setSelectedItem(LliModeration.HIGH);
            return null;
        });
        DeviceTabs.press(tab, "Restore");
        DeviceTabs.status("NVRAM settings restored.");
        assertEquals("Medium", ConfigTool.onEdt(() -> DeviceTabs.text(moderation)));

        DeviceTabs.press(tab, "Defaults");
        DeviceTabs.status("NVRAM settings reset to default.");
        DeviceTabs.press(tab, "Commit");
        // After Defaults and Commit, the whole of byte 0x09 is expected to be 0x01. That value has
        // FCoE LLI in bit 7 cleared and moderation bits 2-3 at 0.
        ConfigTool.waitFor("the default image committed", () ->
                DeviceTabs.node(standIns, CNA, "live_nvram")[0x09] == 0x01 ? Boolean.TRUE : null);
    }

    /** Picks the file in the file chooser dialog of that title. */
    private static void choose(String title, File file) throws Exception {
        Window dialog = ConfigTool.window(title);
        JFileChooser chooser = ConfigTool.waitFor("the file chooser",
                () -> ConfigTool.find(dialog, JFileChooser.class, c -> true));
        // approveSelection on the event thread acts as the approve button, so the dialog takes the
        // file as the user's choice.
        ConfigTool.onEdt(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
            return null;
        });
    }
}
