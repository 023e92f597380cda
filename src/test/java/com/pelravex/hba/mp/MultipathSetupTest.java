package com.pelravex.hba.mp;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.pelravex.hba.DeviceStandIn;
import com.pelravex.management.server.ServiceProcess;

/**
 * Saves a multipath path set the way the library stores it, and checks that the service replays it
 * to the stand-in's multipath driver (celerity8fcmp) when the driver loads. The settings file has
 * a fixed path, /etc/mpcfg.bin: the test writes it only where none exists, and removes it again.
 */
class MultipathSetupTest {

    private static final File SETTINGS = new File("/etc/mpcfg.bin");

    @Test
    @Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void theDriversLoadReplaysTheSavedPathSet() throws Exception {
        assumeFalse(SETTINGS.exists(), "the machine's own multipath settings are left alone");
        assumeTrue(SETTINGS.getParentFile().canWrite(), "cannot write " + SETTINGS);
        MultipathIoctl pathSet = new MultipathIoctl(MultipathIoctl.MPIO_FUNC_SET_PATHSET, MpIoctlPathSet.class, 5, 0);
        pathSet.asPathSet().setLun(0);
        pathSet.asPathSet().setIdentifier(new byte[] { 0x60, 0x01, 0x08, 0x60, 0x12, 0x34 });
        pathSet.asPathSet().setReadLoadBalanceMode(DataPathSet.LoadBalanceMode.ROUND_ROBIN);
        Configuration.getInstance().setPathSet(pathSet);
        try {
            Configuration.getInstance().save();
            try (DeviceStandIn standIn = DeviceStandIn.mount(ServiceProcess.EVENTS_PORT);
                    ServiceProcess service = new ServiceProcess(
                            "-Dcom.pelravex.linux.sysfs.mount=" + standIn.root)) {
                service.lookup();
                // the stand-in keeps the path set under virtual target 5, LUN mode, LUN 0
                String expected = "mp 0000:02:00.0 ctrl-init=1 pathsets=[(5, 1, 0)] paths=[]";
                File log = new File(service.logDir, "ManagementServer_0.log");
                long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
                while (!standIn.control("").contains(expected)
                        || !contains(log, "Successfully sent all multipath commands to celerity8fcmp.")) {
                    assertTrue(System.nanoTime() < end, "stand-in state: " + standIn.control("")
                            + "\nservice log: " + (log.isFile() ? Files.readString(log.toPath()) : "(none)"));
                    Thread.sleep(250);
                }
            }
        } finally {
            Configuration.getInstance().removePathSet(pathSet);
            SETTINGS.delete();
        }
    }

    private static boolean contains(File file, String text) throws IOException {
        return file.isFile() && Files.readString(file.toPath()).contains(text);
    }
}
