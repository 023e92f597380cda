package com.pelravex.management.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.pelravex.hba.DeviceStandIn;
import com.pelravex.management.server.rmi.NotificationConfig;
import com.pelravex.management.server.rmi.NotificationSetup;

/**
 * Audible alerts: a RAID event at or above the audible level sounds the controller's buzzer once a
 * second. The service logs every command it sends to the controller when
 * RootLogger.enableVda is set; the buzzer command is management function 0x71.
 */
class AudibleAlertsTest {

    /** A command record whose function byte (offset 0x10) is 0x71, the buzzer. */
    private static final Pattern BUZZER_COMMAND = Pattern.compile("Cmd: \\nIoctlMgtCmd MGT:[^\\n]*\\n0000:[^\\n]*\\n0010: 71 ");

    @AfterEach
    void clearSettings() throws Exception {
        ServiceProcess.clearSettings();
    }

    @Test
    @Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void aWarningSoundsTheControllersBuzzerOnceASecond() throws Exception {
        ServiceProcess.awaitEventsPort();
        try (DeviceStandIn standIn = DeviceStandIn.mount(ServiceProcess.EVENTS_PORT);
                ServiceProcess service = new ServiceProcess("-Dcom.pelravex.linux.sysfs.mount=" + standIn.root,
                        "-Dcom.pelravex.attomgtd.logging.RootLogger.enableVda=true")) {
            NotificationSetup setup = (NotificationSetup) service.lookup();
            File controllerLog = new File(service.logDir, "5001086000a1b000_0.log");
            File log = new File(service.logDir, "ManagementServer_0.log");
            await(() -> controllerLog.isFile() && Files.readString(controllerLog.toPath())
                    .contains("RAID Group \"RG0\" discovered"), service);
            assertEquals(0, buzzerCommands(log), "a buzzer before any alert");

            NotificationConfig config = setup.getConfiguration();
            config.setAudibleLevel(Level.WARNING);
            setup.setConfiguration(config);
            standIn.control("fail-disk 1");

            await(() -> buzzerCommands(log) >= 3, service);
        }
    }

    private static int buzzerCommands(File log) throws Exception {
        Matcher m = BUZZER_COMMAND.matcher(Files.readString(log.toPath()));
        int n = 0;
        while (m.find()) {
            n++;
        }
        return n;
    }

    private interface Condition {
        boolean met() throws Exception;
    }

    private static void await(Condition condition, ServiceProcess service) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (!condition.met()) {
            if (System.nanoTime() > end) {
                String console = service.console();
                throw new AssertionError("timed out: " + console.substring(Math.max(0, console.length() - 4000)));
            }
            Thread.sleep(250);
        }
    }
}
