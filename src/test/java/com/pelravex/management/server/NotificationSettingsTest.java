/*
 * Runs the service twice on one application home. The first run sets the e-mail recipient, the
 * mail account and the levels over RMI. The second run reads them back from the system
 * Preferences, checks a line in the log, and tries a malformed recipient. That call must throw,
 * and the stored address must stay as it was. After each test the Preferences node is removed, so
 * no setting leaks into the next test.
 */
package com.pelravex.management.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.pelravex.management.server.rmi.NotificationConfig;
import com.pelravex.management.server.rmi.NotificationSetup;

/**
 * The notification settings over RMI: an e-mail recipient, its level and the mail account set by
 * a client are read back after a restart of the service, and a bad address is refused.
 */
class NotificationSettingsTest {

    /**
     * The settings live in the system Preferences that every ServiceProcess shares. Without this
     * step, the next service would start with the values stored here instead of the defaults.
     */
    @AfterEach
    void clearSettings() throws Exception {
        ServiceProcess.clearSettings();
    }

    @Test
    @Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void settingsSetOverRmiOutliveARestartAndABadAddressIsRefused() throws Exception {
        // The home is kept outside the first block so that the second service starts on the same
        // home. Its File_Directory preference then already matches, so ServiceProcess writes
        // nothing over what the first service stored.
        File home;
        try (ServiceProcess service = new ServiceProcess()) {
            NotificationSetup setup = (NotificationSetup) service.lookup();
            NotificationConfig config = setup.getConfiguration();
            NotificationConfig.Email mail = config.getEmailConfiguration();
            mail.setServerAddress("127.0.0.1");
            mail.setEmailPort(2525);
            // There are three recipient slots. The unused slots are empty strings at Level.OFF,
            // and they must come back exactly as they were set.
            mail.setRecipientAddresses(new String[] {"ops@example.com", "", ""});
            mail.setRecipientLevels(new Level[] {Level.WARNING, Level.OFF, Level.OFF});
            mail.setUserName("ops");
            mail.setUserPassword("s3cret".toCharArray());
            config.setSystemLogLevel(Level.WARNING);
            config.setAudibleLevel(Level.ALL);
            setup.setConfiguration(config);
            home = service.home;
        }
        // Nothing is copied from the first service. Every value read here has gone through the
        // shared Preferences store and a full restart.
        try (ServiceProcess service = new ServiceProcess(home)) {
            NotificationSetup setup = (NotificationSetup) service.lookup();
            NotificationConfig config = setup.getConfiguration();
            NotificationConfig.Email mail = config.getEmailConfiguration();
            assertArrayEquals(new String[] {"ops@example.com", "", ""}, mail.getRecipientAddresses());
            assertArrayEquals(new Level[] {Level.WARNING, Level.OFF, Level.OFF}, mail.getRecipientLevels());
            assertEquals("127.0.0.1:2525", mail.getServerAddress() + ":" + mail.getEmailPort());
            // the account is kept encrypted and comes back decrypted
            assertEquals("ops", mail.getUserName());
            assertArrayEquals("s3cret".toCharArray(), mail.getUserPassword());
            assertEquals(Level.WARNING, config.getSystemLogLevel());
            assertEquals(Level.ALL, config.getAudibleLevel());
            // at the audible level ALL, the records logged before the RAID monitor exists pass the
            // buzzer's handler on to the log file too
            awaitLine(new File(service.logDir, "ManagementServer_0.log"),
                    "INFO    ", "Creating registry on port " + service.registryPort + ".");

            // This changes the configuration fetched above, giving it an address with two @
            // characters. The server has to reject it before it stores anything.
            mail.setRecipientAddresses(new String[] {"ops@@example.com", "", ""});
            IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                    () -> setup.setConfiguration(config));
            assertEquals("Invalid recipient email address: ops@@example.com", refused.getMessage());
            // A fresh read shows that the refused call left the earlier address in place.
            assertEquals("ops@example.com",
                    setup.getConfiguration().getEmailConfiguration().getRecipientAddresses()[0]);
        }
    }

    /**
     * Rereads the whole log every 250 ms until some line starts with the prefix and contains the
     * text. A missing file counts as no match. The prefix carries the padding after the level
     * name, as in "INFO    ", so the level column is matched exactly.
     */
    private static void awaitLine(File log, String prefix, String text) throws Exception {
        // The deadline uses nanoTime, so the 30 seconds are measured on a monotonic clock that
        // changes to the wall clock cannot shift.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!(log.isFile() && Files.readAllLines(log.toPath()).stream()
                .anyMatch(l -> l.startsWith(prefix) && l.contains(text)))) {
            if (System.nanoTime() > end) {
                throw new AssertionError("no \"" + text + "\" in " + log);
            }
            Thread.sleep(250);
        }
    }
}
