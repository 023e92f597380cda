/*
 * Mails RAID events to a GreenMail SMTP server and checks what each recipient gets. Once the
 * service has discovered RG0, the mail settings are pointed at GreenMail with recipients at levels
 * ALL, SEVERE and OFF, the last one with an empty address. Two disk failures then move RG0 from
 * Online to Degraded and on to Offline. The test expects exactly two messages: ops gets the
 * WARNING and the SEVERE line, and oncall gets only the SEVERE line. body picks the single message
 * for an address, and awaitLine polls a log file every 250 ms for up to 60 seconds.
 */
package com.pelravex.management.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.pelravex.hba.DeviceStandIn;
import com.pelravex.management.server.rmi.NotificationConfig;
import com.pelravex.management.server.rmi.NotificationSetup;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

/**
 * E-mail alerts of RAID events: a SEVERE record is mailed at once, together with the records
 * collected before it, which wait for it (or for the periodic mail, here 15 minutes away); each
 * recipient gets only the records at or above its level.
 */
class MailAlertsTest {

    @RegisterExtension
    static final GreenMailExtension SMTP = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    @AfterEach
    void clearSettings() throws Exception {
        ServiceProcess.clearSettings();
    }

    @Test
    @Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void aSevereEventIsMailedAtOnceWithTheWarningsBeforeItToEachRecipientByLevel() throws Exception {
        ServiceProcess.awaitEventsPort();
        try (DeviceStandIn standIn = DeviceStandIn.mount(ServiceProcess.EVENTS_PORT);
                ServiceProcess service = new ServiceProcess("-Dcom.pelravex.linux.sysfs.mount=" + standIn.root,
                        "-Dcom.pelravex.attomgtd.logging.PeriodicMailHandler.immediateDelay=1")) {
            NotificationSetup setup = (NotificationSetup) service.lookup();
            File log = new File(service.logDir, "5001086000a1b000_0.log");
            // The disk failures are sent only after RG0 has been discovered, so the service
            // already follows the group that fails.
            awaitLine(log, "RAID Group \"RG0\" discovered", service);

            NotificationConfig config = setup.getConfiguration();
            NotificationConfig.Email mail = config.getEmailConfiguration();
            mail.setServerAddress("127.0.0.1");
            mail.setEmailPort(SMTP.getSmtp().getPort());
            mail.setSenderAddress("storage-server@localhost");
            // The third recipient is empty with level OFF, and the later count of exactly two
            // messages shows that it gets none.
            mail.setRecipientAddresses(new String[] {"ops@localhost", "oncall@localhost", ""});
            mail.setRecipientLevels(new Level[] {Level.ALL, Level.SEVERE, Level.OFF});
            setup.setConfiguration(config);

            standIn.control("fail-disk 1");
            // Waiting for Degraded before failing the second disk puts the WARNING record ahead of
            // the SEVERE one.
            awaitLine(log, "RAID Group \"RG0\" status changed: Online -> Degraded.", service);
            standIn.control("fail-disk 2");

            // Waits up to 60 seconds for at least two received messages.
            assertTrue(SMTP.waitForIncomingEmail(60_000, 2), "no mails: " + service.console());
            String ops = body(SMTP.getReceivedMessages(), "ops@localhost");
            String oncall = body(SMTP.getReceivedMessages(), "oncall@localhost");
            assertTrue(hasLine(ops, "WARNING", "Online -> Degraded.")
                    && hasLine(ops, "SEVERE", "Degraded -> Offline."), ops);
            assertTrue(hasLine(oncall, "SEVERE", "Degraded -> Offline."), oncall);
            // An empty text matches any line, so any WARNING line in the oncall body fails this
            // check.
            assertFalse(hasLine(oncall, "WARNING", ""), oncall);
            // the warnings waited for the severe record: one message each
            assertEquals(2, SMTP.getReceivedMessages().length);
        }
    }

    /** The body of the one message to the address. */
    private static String body(MimeMessage[] messages, String address) throws Exception {
        List<String> bodies = new ArrayList<>();
        for (MimeMessage m : messages) {
            // Only the first TO recipient of each message is compared with the address.
            if (m.getRecipients(Message.RecipientType.TO)[0].toString().equals(address)) {
                bodies.add(GreenMailUtil.getBody(m));
            }
        }
        // Exactly one message per address; a second one would mean the warnings were mailed apart
        // from the severe record.
        assertEquals(1, bodies.size(), address + ": " + bodies);
        return bodies.get(0);
    }

    private static boolean hasLine(String body, String level, String text) {
        // A line matches when it starts with the level and a space and contains the text, for
        // example "SEVERE ... Degraded -> Offline.".
        return body.lines().anyMatch(l -> l.startsWith(level + " ") && l.contains(text));
    }

    private static void awaitLine(File log, String text, ServiceProcess service) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (!(log.isFile() && Files.readString(log.toPath()).contains(text))) {
            if (System.nanoTime() > end) {
                // The service's console output goes into the failure message.
                throw new AssertionError("no \"" + text + "\" in " + log + ": " + service.console());
            }
            Thread.sleep(250);
        }
    }
}
