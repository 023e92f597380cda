/*
 * Stands in for syslog on /dev/log and starts the service. It then points the e-mail settings at
 * an in-process GreenMail SMTP server and calls testConfiguration. Next it checks the four places
 * the test record should reach: the inbox, syslog, the service's log file and an X window. The
 * inbox and syslog checks each wait up to 30 seconds. The log file is read once, after those
 * waits. If a syslog daemon already holds /dev/log, SyslogListener aborts the test instead of
 * failing it.
 */
package com.pelravex.management.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.pelravex.management.server.rmi.NotificationConfig;
import com.pelravex.management.server.rmi.NotificationSetup;

import jakarta.mail.internet.MimeMessage;

/**
 * testConfiguration over RMI sends its test record through every handler: it reaches the SMTP
 * server's inbox, the service's log file, the system log (libSystemEventLog, syslog(3)) and a
 * window on the display (run under Xvfb).
 */
class TestConfigurationTest {

    private static final String TEST_MESSAGE = "This is a notification test message.";

    /**
     * The server listens on a dynamic port, so the test reads the port back through
     * getSmtp().getPort() rather than assuming one.
     */
    @RegisterExtension
    static final GreenMailExtension SMTP = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    @Test
    @Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void theTestRecordReachesTheInboxTheLogFileSyslogAndAWindow() throws Exception {
        // Resources close in reverse order. The service is stopped first, and only then does the
        // listener remove /dev/log.
        try (SyslogListener syslog = new SyslogListener();
                ServiceProcess service = new ServiceProcess()) {
            NotificationSetup setup = (NotificationSetup) service.lookup();
            NotificationConfig config = setup.getConfiguration();
            NotificationConfig.Email mail = config.getEmailConfiguration();
            mail.setServerAddress("127.0.0.1");
            mail.setEmailPort(SMTP.getSmtp().getPort());
            mail.setSenderAddress("storage-server@localhost");
            mail.setRecipientAddresses(new String[] {"ops@localhost", "", ""});
            // Only the first slot is active, at ALL, so exactly one recipient receives the SEVERE
            // test record.
            mail.setRecipientLevels(new Level[] {Level.ALL, Level.OFF, Level.OFF});
            // The visual and system-log thresholds are set to SEVERE. The test record is logged at
            // that level, so it still reaches the window and syslog.
            config.setVisualLevel(Level.SEVERE);
            config.setSystemLogLevel(Level.SEVERE);

            setup.testConfiguration(config);

            // Waits up to 30 000 ms for one message. The console output goes into the failure
            // text.
            assertTrue(SMTP.waitForIncomingEmail(30_000, 1), "no mail: " + service.console());
            MimeMessage message = SMTP.getReceivedMessages()[0];
            assertEquals("ops@localhost", message.getAllRecipients()[0].toString());
            String body = GreenMailUtil.getBody(message);
            // The body carries the level padded to a column, "SEVERE  ", followed by the test
            // text.
            assertTrue(body.contains("SEVERE  ") && body.contains(TEST_MESSAGE), body);

            // The expected prefix follows from priority = facility × 8 + severity: 3 × 8 + 3 = 27.
            String line = syslog.await(TEST_MESSAGE);
            // facility daemon (3), priority err (3): <27>
            assertTrue(line.startsWith("<27>") && line.contains("ManagementServer["), line);

            File log = new File(service.logDir, "ManagementServer_0.log");
            // This reads the log once with no retry. It comes after the mail and syslog checks,
            // which have already waited.
            assertTrue(Files.readAllLines(log.toPath(), StandardCharsets.UTF_8).stream()
                    .anyMatch(l -> l.startsWith("SEVERE ") && l.contains(TEST_MESSAGE)), Files.readString(log.toPath()));

            awaitWindow("ATTO ConfigTool Service", service);
        }
    }

    /** The windows on the display, as xwininfo lists them. */
    static String windowTree() throws Exception {
        // Error output is merged into the tree text, so an error from xwininfo also appears in the
        // failure message.
        Process xwininfo = new ProcessBuilder("xwininfo", "-root", "-tree").redirectErrorStream(true).start();
        String tree = new String(xwininfo.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // All output is read until EOF before waitFor, so the child cannot block on a full pipe.
        xwininfo.waitFor();
        return tree;
    }

    /** Waits up to 30 seconds for a window of that name on the display the service inherited. */
    private static void awaitWindow(String name, ServiceProcess service) throws Exception {
        // Without a display, the test fails at once instead of polling for 30 seconds.
        assertTrue(System.getenv("DISPLAY") != null, "no DISPLAY: run the tests under xvfb-run");
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        String tree = "";
        while (System.nanoTime() < end) {
            tree = windowTree();
            // The name is matched inside quotes, as xwininfo prints it, so the whole window title
            // must match.
            if (tree.contains("\"" + name + "\"")) {
                return;
            }
            Thread.sleep(250);
        }
        // The failure message shows the last tree that was polled, plus the service's console
        // output.
        throw new AssertionError("no window \"" + name + "\": " + tree + "\n" + service.console());
    }
}
