/*
 * Starts the service, sets its log size limit to 2000 bytes, turns the visual and system log
 * levels off, and then sends 80 test notifications. The assertions require, for ManagementServer
 * and for snmp, that generation _1 exists, that no _2 exists, and that the current _0 file is
 * non-empty and below the limit plus 200 bytes.
 */
package com.pelravex.management.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.logging.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.pelravex.management.server.rmi.NotificationConfig;
import com.pelravex.management.server.rmi.NotificationSetup;

/**
 * The service's log files (ManagementServer_%g.log, snmp_%g.log) rotate at the size limit of the
 * settings and keep two generations.
 */
class LogFilesTest {

    /**
     * The limit in bytes, set small so that 80 records overflow it.
     */
    private static final int LIMIT = 2000;

    @AfterEach
    void clearSettings() throws Exception {
        // Clears the saved settings so that the small limit does not carry over into later tests.
        ServiceProcess.clearSettings();
    }

    @Test
    @Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void theLogFilesRotateAtTheLimitAndKeepTwoGenerations() throws Exception {
        try (ServiceProcess service = new ServiceProcess()) {
            NotificationSetup setup = (NotificationSetup) service.lookup();
            NotificationConfig config = setup.getConfiguration();
            config.getLogConfiguration().setLimit(LIMIT);
            config.setVisualLevel(Level.OFF);
            config.setSystemLogLevel(Level.OFF);
            setup.setConfiguration(config);
            // each test writes one record to every log file
            for (int i = 0; i < 80; i++) {
                setup.testConfiguration(config);
            }
            for (String name : new String[] {"ManagementServer", "snmp"}) {
                // The directory listing is used only in the failure messages.
                String files = Arrays.toString(service.logDir.list());
                assertTrue(new File(service.logDir, name + "_1.log").isFile(), files);
                assertFalse(new File(service.logDir, name + "_2.log").exists(), files);
                long length = new File(service.logDir, name + "_0.log").length();
                // Allows 200 bytes over the limit, and a length of 0 fails, so the current file
                // must hold data.
                assertTrue(length > 0 && length < LIMIT + 200, name + "_0.log: " + length);
            }
        }
    }
}
