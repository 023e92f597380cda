package com.pelravex.management.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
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
 * RootLogger.enableVda is set; the buzzer command is management function 0x71. A notification
 * client's acknowledgement stops the beep.
 */
class AudibleAlertsTest {

    /** A command record whose function byte (offset 0x10) is 0x71, the buzzer. */
    private static final Pattern BUZZER_COMMAND = Pattern.compile("Cmd: \\nIoctlMgtCmd MGT:[^\\n]*\\n0000:[^\\n]*\\n0010: 71 ");

    /** A beep that the notification client printed. */
    private static final Pattern BEEP = Pattern.compile("(?m)^AudibleAlertEvent\\[1\\]$");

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
            assertEquals(0, count(BUZZER_COMMAND, log), "a buzzer before any alert");

            NotificationConfig config = setup.getConfiguration();
            config.setAudibleLevel(Level.WARNING);
            setup.setConfiguration(config);
            standIn.control("fail-disk 1");

            await(() -> count(BUZZER_COMMAND, log) >= 3, service);
        }
    }

    /**
     * A notification client in another process (the stand-in, stubs/notification) gets the alerts
     * instead of the desktop: the test record as a visual and an audible alert, and a RAID event's
     * beep once a second until the client acknowledges it.
     */
    @Test
    @Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void theClientGetsTheAlertsAndItsAckStopsTheBeep() throws Exception {
        ServiceProcess.awaitEventsPort();
        try (DeviceStandIn standIn = DeviceStandIn.mount(ServiceProcess.EVENTS_PORT);
                ServiceProcess service = new ServiceProcess("-Dcom.pelravex.linux.sysfs.mount=" + standIn.root)) {
            NotificationSetup setup = (NotificationSetup) service.lookup();
            File log = new File(service.logDir, "ManagementServer_0.log");
            File output = new File(service.home, "client.txt");
            Process client = new ProcessBuilder("stubs/notification/notification-client", "--port",
                    Integer.toString(service.notificationPort)).redirectErrorStream(true).redirectOutput(output).start();
            try {
                await(() -> Files.readString(log.toPath())
                        .contains("NotificationService state event received: STARTED -> RUNNING."), service);
                NotificationConfig config = setup.getConfiguration();
                config.setVisualLevel(Level.WARNING);
                config.setAudibleLevel(Level.WARNING);
                setup.setConfiguration(config);
                setup.testConfiguration(config);
                await(() -> Files.readString(output.toPath()).matches("(?s).*VisualAlertEvent\\[ERROR, ATTO ConfigTool Service\\]"
                        + ".*This is a notification test message\\..*TestAudibleAlertEvent\\[1\\].*"), service);

                // The service follows RG0 before its disk fails, as in the other cases.
                await(() -> Files.readString(log.toPath()).contains("RAID Group \"RG0\" discovered"), service);
                standIn.control("fail-disk 1");
                await(() -> count(BEEP, output) >= 2 && Files.readString(output.toPath()).contains("Online -> Degraded."), service);
                OutputStream in = client.getOutputStream();
                in.write("ack\n".getBytes(StandardCharsets.UTF_8));
                in.flush();
                Thread.sleep(1500);
                int beeps = count(BEEP, output);
                Thread.sleep(3000);
                assertEquals(beeps, count(BEEP, output), "beeps after ack");

                String tree = TestConfigurationTest.windowTree();
                assertFalse(tree.contains("\"ATTO ConfigTool Service\""), tree);
            } finally {
                client.destroy();
            }
        }
    }

    private static int count(Pattern pattern, File file) throws Exception {
        Matcher m = pattern.matcher(Files.readString(file.toPath()));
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
