package com.pelravex.attomgtd.health;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.rmi.server.UnicastRemoteObject;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.pelravex.hba.DeviceStandIn;
import com.pelravex.management.server.ServiceProcess;
import com.pelravex.service.health.DeviceHealthCallback;
import com.pelravex.service.health.DeviceHealthService;
import com.pelravex.service.health.HealthProfile;
import com.pelravex.service.health.HealthRecord;
import com.pelravex.service.health.SmartChanges;
import com.pelravex.system.device.ata.SmartData;

/**
 * Opens the health profile of a stand-in disk over RMI, reads its records and has the service
 * probe the disk again after a SMART value changed at the stand-in.
 */
class HealthProfileTest {

    /**
     * The callback ignores reports for any other serial.
     */
    private static final String SERIAL = "3SJ00001Z";

    @Test
    @Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void openReturnsTheRecordsAndTheCallbackHearsOfTheNextSample() throws Exception {
        // Reports arrive on RMI threads, so a blocking queue hands them to the test thread, which
        // polls with a timeout.
        BlockingQueue<Integer> added = new LinkedBlockingQueue<>();
        DeviceHealthCallback callback = (profile, serial, sequenceNumber) -> {
            if (SERIAL.equals(serial)) {
                added.add(sequenceNumber);
            }
        };
        try (DeviceStandIn standIn = DeviceStandIn.mount(ServiceProcess.EVENTS_PORT);
                ServiceProcess service = new ServiceProcess(
                        "-Dcom.pelravex.linux.sysfs.mount=" + standIn.root)) {
            DeviceHealthService health = (DeviceHealthService) service.lookup();
            // Port 0 lets RMI pick any free port; the service is handed the stub, not the lambda
            // itself.
            DeviceHealthCallback stub = (DeviceHealthCallback) UnicastRemoteObject.exportObject(callback, 0);
            try {
                HealthProfile profile = open(health, stub);
                // the probe at registration stored the first sample, without changes
                HealthRecord first = firstRecord(profile);
                assertEquals(1, first.getSequenceNumber());
                assertTrue(((SmartData) first.getData()).getSmartStatus());
                assertEquals(100, ((SmartData) first.getData()).getSmartAttrs().get(1).getCurrentValue());
                assertNull(first.getChanges());

                // raw read error rate: value 100 -> 90
                assertEquals("OK\n", standIn.control("set-smart 0 1 90"));
                // The returned 2 is the sequence number of the new sample, one past the first
                // record.
                assertEquals(2, profile.update());

                // the callback may first hear of record 1, when the service stored it after open
                Integer next = added.poll(30, TimeUnit.SECONDS);
                if (Integer.valueOf(1).equals(next)) {
                    next = added.poll(30, TimeUnit.SECONDS);
                }
                assertEquals(Integer.valueOf(2), next);
                HealthRecord second = profile.getRecord(2);
                assertEquals(90, ((SmartData) second.getData()).getSmartAttrs().get(1).getCurrentValue());
                SmartChanges changes = (SmartChanges) second.getChanges();
                assertEquals(Set.of(1), changes.getChangedIDs());
                assertEquals(Set.of(SmartChanges.Flags.VALUE_DECREASE, SmartChanges.Flags.WORST_DECREASE),
                        changes.getChanges(1));
                profile.close();
            } finally {
                // With force set to true the object is unexported even while remote calls to it
                // are still in progress.
                UnicastRemoteObject.unexportObject(callback, true);
            }
        }
    }

    /** The first record, once the probe at registration has stored it. */
    private static HealthRecord firstRecord(HealthProfile profile) throws Exception {
        // This makes up to 121 attempts 250 ms apart, about 30 seconds in all; after the last
        // attempt the service's IndexOutOfBoundsException is rethrown unchanged.
        for (int tries = 0; ; tries++) {
            try {
                return profile.getRecord(1);
            } catch (IndexOutOfBoundsException notYetStored) {
                if (tries == 120) {
                    throw notYetStored;
                }
                Thread.sleep(250);
            }
        }
    }

    /** The profile of the disk, once the service has registered it for health monitoring. */
    private static HealthProfile open(DeviceHealthService health, DeviceHealthCallback callback) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (true) {
            // open returns null until the service has registered the serial, so the loop retries
            // every 250 ms for up to 60 seconds before it fails.
            HealthProfile profile = health.open(SERIAL, callback);
            if (profile != null) {
                return profile;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError(SERIAL + " was not registered for health monitoring");
            }
            Thread.sleep(250);
        }
    }
}
