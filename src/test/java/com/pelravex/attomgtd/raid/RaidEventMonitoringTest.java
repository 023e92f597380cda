package com.pelravex.attomgtd.raid;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.pelravex.hba.DeviceStandIn;
import com.pelravex.management.server.ServiceProcess;

/**
 * Fails a disk of the stand-in's RAID group while the service runs, and reads the controller's
 * log file, which the service names after the adapter's SAS address.
 */
class RaidEventMonitoringTest {

    @Test
    @Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void aFailedDiskIsLoggedWithItsGroupWhichGoesDegraded() throws Exception {
        ServiceProcess.awaitEventsPort();
        try (DeviceStandIn standIn = DeviceStandIn.mount(ServiceProcess.EVENTS_PORT);
                ServiceProcess service = new ServiceProcess(
                        "-Dcom.pelravex.linux.sysfs.mount=" + standIn.root)) {
            service.lookup();
            // the R680's SAS address in its NVRAM is 50:01:08:60:00:a1:b0:00
            File log = new File(service.logDir, "5001086000a1b000_0.log");
            awaitLine(log, "INFO", "RAID Group \"RG0\" discovered", service);

            standIn.control("fail-disk 1");

            awaitLine(log, "SEVERE", "Device 50:00:c5:00:00:a0:b0:20 status changed from OK to Faulted.", service);
            String member = awaitLine(log, "WARNING", "RAID Group \"RG0\" member 1 status changed: Online -> Unavailable.",
                    service);
            String group = awaitLine(log, "WARNING", "RAID Group \"RG0\" status changed: Online -> Degraded.", service);
            String text = Files.readString(log.toPath());
            assertTrue(text.indexOf(member) < text.indexOf(group), text);
        }
    }

    /** The first line of the log with the level and text, waiting for it up to a minute. */
    static String awaitLine(File log, String level, String text, ServiceProcess service) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (true) {
            if (log.isFile()) {
                for (String line : Files.readAllLines(log.toPath())) {
                    if (line.startsWith(level + " ") && line.contains(text)) {
                        return line;
                    }
                }
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("no " + level + " \"" + text + "\" in " + log + ": "
                        + (log.isFile() ? Files.readString(log.toPath()) : "(none)") + "\nconsole: " + console(service));
            }
            Thread.sleep(250);
        }
    }

    /** The end of the service's console output. */
    static String console(ServiceProcess service) {
        try {
            String console = service.console();
            return console.substring(Math.max(0, console.length() - 4000));
        } catch (IOException e) {
            return e.toString();
        }
    }
}
