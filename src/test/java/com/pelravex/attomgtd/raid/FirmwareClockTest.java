package com.pelravex.attomgtd.raid;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.pelravex.hba.DeviceStandIn;
import com.pelravex.management.server.ServiceProcess;

/** The service sets the RAID firmware clock of a fresh stand-in, which reads 01/01/2000 (unset). */
class FirmwareClockTest {

    @Test
    @Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void anUnsetFirmwareClockIsSetFromTheHostClock() throws Exception {
        ServiceProcess.awaitEventsPort();
        try (DeviceStandIn standIn = DeviceStandIn.mount(ServiceProcess.EVENTS_PORT);
                ServiceProcess service = new ServiceProcess(
                        "-Dcom.pelravex.linux.sysfs.mount=" + standIn.root)) {
            service.lookup();
            File log = new File(service.logDir, "ManagementServer_0.log");
            // the R680's RAID manager sets the clock before it discovers the groups
            service.awaitLine(log, "INFO", "RAID Group \"RG0\" discovered", 60);
            service.awaitLine(log, "INFO", "Updating firmware clock", 60);

            // the R680's ASCII CLI: function 2 in byte 1, the command and its answer at 272
            byte[] cli = new byte[1024];
            cli[1] = 2;
            System.arraycopy("get date".getBytes(StandardCharsets.US_ASCII), 0, cli, 272, 8);
            try (RandomAccessFile vda = new RandomAccessFile(
                    new File(standIn.root, "devices/pci0000:00/0000:01:00.0/host0/vda"), "rw")) {
                vda.write(cli);
                vda.seek(0);
                vda.readFully(cli);
            }
            assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("MM/dd/yyyy")),
                    new String(cli, 272, 10, StandardCharsets.US_ASCII));
        }
    }
}
