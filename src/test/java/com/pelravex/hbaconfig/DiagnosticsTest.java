/*
 * Drives Help > Run Diagnostics... against a host added through Find Host and checks what ends up
 * on disk. showHost waits until the host is logged in and reports an operating system,
 * runDiagnostics answers the file chooser, and then each test waits for the outcome. The first
 * test unpacks the saved archive with untar and checks two of its entries. The second writes a
 * file first, so the overwrite question appears, closes that question, and checks that the earlier
 * file is left as it was.
 */
package com.pelravex.hbaconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelravex.hbaconfig.tree.HostNode;
import com.pelravex.system.Host;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.swing.JFileChooser;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Help > Run Diagnostics... on the stand-in's host saves the agent's support archive to
 * the chosen file, with the ".tgz" a Linux host's archive gets.
 */
@Timeout(180)
class DiagnosticsTest {

    /**
     * The chooser is given "support" with no extension, and the file is then looked up as
     * support.tgz, so the tool must add the extension itself.
     */
    @Test
    void diagnosticsArchiveOfTheHostIsSavedToTheChosenFile() throws Exception {
        AgentStandIns standIns = AgentStandIns.start();
        HBAConfigMainFrame frame = ConfigTool.start();
        showHost(frame, standIns);

        File dir = Files.createTempDirectory("pelravex-diag").toFile();
        runDiagnostics(dir);
        // The file is read only after this label appears, so the test does not open an archive
        // that is still being written.
        ConfigTool.waitFor("the saved message", () -> ConfigTool.find(frame, JLabel.class, l -> l.getText() != null
                && l.getText().contains("The diagnostics information has been saved to")));

        File archive = new File(dir, "support.tgz");
        Map<String, String> entries = untar(archive);
        // The key set is passed as the failure message, so a missing entry shows which names the
        // archive did hold.
        assertTrue(entries.keySet().containsAll(java.util.List.of("host.txt", "devices.txt")), entries.keySet().toString());
        // The expected text uses os.name of the JVM running the test, so the host.txt entry must
        // describe the same machine.
        assertTrue(entries.get("host.txt").contains("operating system " + System.getProperty("os.name")),
                entries.get("host.txt"));
        // The device stand-in's RAID adapter, ExpressSAS R680, at PCI 0000:01:00.0.
        assertTrue(entries.get("devices.txt").contains("0000:01:00.0"), entries.get("devices.txt"));
    }

    @Test
    void closingTheOverwriteQuestionKeepsTheExistingFile() throws Exception {
        AgentStandIns standIns = AgentStandIns.start();
        HBAConfigMainFrame frame = ConfigTool.start();
        // The wait loop below reads this list again on each try, so it must collect status
        // messages posted after this point.
        List<String> status = DeviceTabs.statusMessages();
        showHost(frame, standIns);

        File dir = Files.createTempDirectory("pelravex-diag").toFile();
        File archive = new File(dir, "support.tgz");
        // A file already at the target path is what makes the tool ask "Confirm Overwrite" before
        // saving.
        Files.writeString(archive.toPath(), "an earlier archive");
        runDiagnostics(dir);
        // The user closes the question instead of answering it.
        Window confirm = ConfigTool.window("Confirm Overwrite");
        ConfigTool.onEdt(() -> {
            // A WINDOW_CLOSING event closes the question the way the title-bar button would,
            // without choosing Yes or No.
            confirm.dispatchEvent(new WindowEvent(confirm, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        // The wait also stops on a message naming the archive path, so a save that wrongly goes
        // ahead fails the assertEquals below instead of running into the timeout.
        String outcome = ConfigTool.waitFor("the outcome", () -> {
            for (String m : status) {
                if (m.equals("The diagnostics collection has been cancelled by the user.")
                        || m.contains(archive.getAbsolutePath())) {
                    return m;
                }
            }
            return null;
        });
        assertEquals("The diagnostics collection has been cancelled by the user.", outcome);
        // The file still holding the text written above shows that nothing replaced it.
        assertEquals("an earlier archive", Files.readString(archive.toPath()));
    }

    /** Finds and expands the stand-in's host, waits for the login and shows the host's Basic Info. */
    private static void showHost(HBAConfigMainFrame frame, AgentStandIns standIns) throws Exception {
        HostNode node = FindHostTest.findAndExpand(frame, standIns.agentPort);
        Host host = node.getHost();
        // The wait also requires a known operating system, because the ".tgz" extension follows
        // from the host's system.
        ConfigTool.waitFor("the login", () -> host.getState() == Host.State.LOGGED_IN
                && host.getOperatingSystem() != null ? host : null);
        HostTabTest.showTab(frame, node, "Basic Info");
    }

    /** Help > Run Diagnostics..., saved as "support" in the folder. */
    private static void runDiagnostics(File dir) throws Exception {
        ConfigTool.choose("Help", "Run Diagnostics...");
        Window save = ConfigTool.window("Save Diagnostics as");
        ConfigTool.onEdt(() -> {
            // The chooser is the only one in the save dialog, so the match-all predicate finds it.
            JFileChooser chooser = ConfigTool.find(save, JFileChooser.class, x -> true);
            chooser.setSelectedFile(new File(dir, "support"));
            // approveSelection acts like pressing the chooser's save button, after setSelectedFile
            // has filled in the name.
            chooser.approveSelection();
            return null;
        });
    }

    /** The files of a gzip'd tar, name to text. */
    private static Map<String, String> untar(File tgz) throws Exception {
        // A LinkedHashMap keeps the entries in archive order, which is the order the key set shows
        // in failure messages.
        Map<String, String> entries = new LinkedHashMap<>();
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(new FileInputStream(tgz)))) {
            byte[] header = new byte[512];
            while (true) {
                try {
                    // Running out of stream before a full header ends the loop the same way as an
                    // empty name.
                    in.readFully(header);
                } catch (EOFException e) {
                    break;
                }
                // Offsets 0 to 99 of a tar header hold the entry name, padded with NULs.
                // Everything from the first NUL onward is cut off, so an all-zero end block gives
                // an empty name.
                String name = new String(header, 0, 100, StandardCharsets.US_ASCII).replaceAll("\0.*", "");
                // The tar end marker is made of zero blocks, so an empty name stops the reading
                // there.
                if (name.isEmpty()) {
                    break;
                }
                // Offsets 124 to 135 hold the size as octal text padded with NULs or spaces. For
                // example, "00000001750" parses as 1000.
                long size = Long.parseLong(new String(header, 124, 12, StandardCharsets.US_ASCII).replaceAll("[\0 ]", ""), 8);
                // Entry data is padded to whole 512-byte blocks, so a 1000-byte entry gives (1000
                // + 511) / 512 * 512 = 1024 bytes to read. That keeps the next header aligned.
                byte[] data = new byte[(int) ((size + 511) / 512 * 512)];
                in.readFully(data);
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                // Only the first size bytes are real content; the rest of the last block is
                // padding.
                text.write(data, 0, (int) size);
                entries.put(name, text.toString(StandardCharsets.UTF_8));
            }
        }
        return entries;
    }
}
