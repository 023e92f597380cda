package com.pelravex.attomgtd.raid;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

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
            service.awaitLine(log, "INFO", "RAID Group \"RG0\" discovered", 60);

            standIn.control("fail-disk 1");

            service.awaitLine(log, "SEVERE", "Device 50:00:c5:00:00:a0:b0:20 status changed from OK to Faulted.", 60);
            String member = service.awaitLine(log, "WARNING",
                    "RAID Group \"RG0\" member 1 status changed: Online -> Unavailable.", 60);
            String group = service.awaitLine(log, "WARNING", "RAID Group \"RG0\" status changed: Online -> Degraded.", 60);
            String text = Files.readString(log.toPath());
            assertTrue(text.indexOf(member) < text.indexOf(group), text);
        }
    }
}
