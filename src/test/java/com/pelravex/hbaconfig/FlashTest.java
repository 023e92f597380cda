package com.pelravex.hbaconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelravex.hba.AttoHBA;
import com.pelravex.hbaconfig.tree.HostNode;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashMismatchException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The firmware of the Fibre Channel adapter is updated from a flash bundle through the
 * library (AttoHBA.getFlash(), the host's file transfer and flash channel), as the README's
 * example does; the version read afterwards is the bundle's, and a bundle made for another adapter
 * is refused.
 */
@Timeout(180)
class FlashTest {

    @Test
    void flashFromBundle() throws Exception {
        Flash flash = fcFlash();
        String before = flash.getVersion();

        File other = File.createTempFile("h680-", ".fwb");
        bundle(other, "pci117c,42", otherRelease(before));
        FlashMismatchException refused = assertThrows(FlashMismatchException.class,
                () -> flash.write(other.toURI().toURL()));
        assertEquals("The firmware is not compatible with this adapter", refused.getMessage());
        assertEquals(before, flash.getVersion());

        File mine = File.createTempFile("fc82en-", ".fwb");
        flashOtherRelease(flash, mine);
        // Both bundles are closed once read: no descriptor of this process names either.
        assertEquals(0, openDescriptors(other) + openDescriptors(mine));
        other.delete();
        mine.delete();
    }

    /**
     * A bundle in a folder whose name holds a space: its file URL carries the space as %20, which
     * names the file once decoded.
     */
    @Test
    void flashFromBundleInFolderWithSpace() throws Exception {
        Flash flash = fcFlash();
        File folder = Files.createTempDirectory("fw bundles ").toFile();
        File mine = new File(folder, "fc82en bundle.fwb");
        flashOtherRelease(flash, mine);
        mine.delete();
        folder.delete();
    }

    /** The FC adapter's flash on the stand-in's host, once the adapter's driver is in. */
    private static Flash fcFlash() throws Exception {
        AgentStandIns standIns = AgentStandIns.start();
        HBAConfigMainFrame frame = ConfigTool.start();
        HostNode host = FindHostTest.findAndExpand(frame, standIns.agentPort);
        AttoHBA fc = (AttoHBA) DeviceTabs.adapter(host, "Celerity FC-82EN").getDevice();
        ConfigTool.waitFor("the adapter's driver", () -> fc.getDriver());
        return fc.getFlash();
    }

    /** The descriptors of this process (Linux's /proc/self/fd) that name the file. */
    private static long openDescriptors(File file) throws Exception {
        Path path = file.toPath().toRealPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(path);
                } catch (IOException gone) {
                    return false;
                }
            }).count();
        }
    }

    /**
     * A release that differs from the flash's: the stand-in's firmware starts at release 1.02
     * (component 0 version 0x01020000), and a test may have left 3.65 or 3.66 in it.
     */
    private static int otherRelease(String version) {
        return "3.65".equals(version) ? 0x03420000 : 0x03410000;
    }

    /**
     * Writes the FC adapter's bundle of another release to the file and flashes it; check() and
     * the flash then give that release.
     */
    private static void flashOtherRelease(Flash flash, File bundle) throws Exception {
        String before = flash.getVersion();
        String after = "3.65".equals(before) ? "3.66" : "3.65";
        bundle(bundle, "pci117c,3b", otherRelease(before));
        assertEquals(after, flash.check(bundle.toURI().toURL()));
        flash.write(bundle.toURI().toURL());
        assertEquals(after, flash.getVersion());
    }

    /**
     * Writes a flash bundle (the format hba.flash.FlashBundleFile reads) for the adapter of the
     * compatible ID: bundle version 1, its Linux folder with an FMAPI image (revision 1) whose
     * first component has the given version, and that version's text.
     */
    static void bundle(File file, String compatibleId, int version) throws Exception {
        // FMAPI image, header version 1 (2176 bytes: 32-byte header, six 16-byte component
        // entries, then reserved space), action 0 (download), then a small body.
        ByteBuffer image = ByteBuffer.allocate(2176 + 512).order(ByteOrder.LITTLE_ENDIAN);
        image.put(0, (byte) 1);
        image.putInt(4, image.capacity());
        image.put(32 + 1, (byte) 1);
        image.putInt(32 + 4, version);
        String text = ((version >>> 24) & 0xFF) + "." + String.format("%02d", (version >>> 16) & 0xFF);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            entry(zip, "BundleVersion", "1".getBytes(StandardCharsets.US_ASCII));
            entry(zip, "Compatibility List/" + compatibleId, new byte[0]);
            entry(zip, "Linux/Revision.lnk", "data/revision".getBytes(StandardCharsets.US_ASCII));
            entry(zip, "Linux/Firmware.lnk", "data/firmware.bin".getBytes(StandardCharsets.US_ASCII));
            entry(zip, "Linux/Version.lnk", "data/version".getBytes(StandardCharsets.US_ASCII));
            entry(zip, "data/revision", "1".getBytes(StandardCharsets.US_ASCII));
            entry(zip, "data/firmware.bin", image.array());
            entry(zip, "data/version", text.getBytes(StandardCharsets.US_ASCII));
        }
    }

    private static void entry(ZipOutputStream zip, String name, byte[] data) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }
}
