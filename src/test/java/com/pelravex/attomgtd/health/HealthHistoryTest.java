package com.pelravex.attomgtd.health;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.pelravex.hba.DeviceStandIn;
import com.pelravex.management.server.ServiceProcess;

/**
 * Lets the service probe the health of the stand-in's disks: the first probe writes each disk's
 * history file, and a SMART value changed at the stand-in is logged after the next periodic probe
 * (the interval is given in minutes, at least one).
 */
class HealthHistoryTest {

    private static final int RECORD = 512;

    @Test
    @Timeout(value = 240, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void aChangedSmartValueIsStoredAndLoggedAfterTheNextProbe() throws Exception {
        try (DeviceStandIn standIn = DeviceStandIn.mount(ServiceProcess.EVENTS_PORT);
                ServiceProcess service = new ServiceProcess(
                        "-Dcom.pelravex.linux.sysfs.mount=" + standIn.root,
                        "-Dcom.pelravex.attomgtd.health.HealthManager.delay=1")) {
            service.lookup();
            // disk 2 of the stand-in: vendor, product and serial name its history file
            File history = new File(service.logDir, "health/SEAGATE_ST3300657SS_3SJ00003Z.health");
            File log = new File(service.logDir, "5001086000a1b000_0.log");
            awaitLength(history, 2 * RECORD, 60);
            service.awaitLine(log, "WARNING", "Device 50:00:c5:00:00:a0:b0:30 health changed: S.M.A.R.T. Status: (OK)",
                    60);

            // reallocated sectors: raw value 0 -> 3
            assertEquals("OK\n", standIn.control("set-smart 2 5 100 3"));

            service.awaitLine(log, "INFO", "Device 50:00:c5:00:00:a0:b0:30 health changed: "
                    + "Reallocated Sector Count(Raw[0x000000000000 -> 0x000000000003]).", 150);
            assertEquals(3 * RECORD, history.length());
        }
    }

    private static void awaitLength(File file, long length, int seconds) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (file.length() != length) {
            if (System.nanoTime() > end) {
                throw new AssertionError(file + " has " + file.length() + " bytes, not " + length);
            }
            Thread.sleep(250);
        }
    }
}
