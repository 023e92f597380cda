/*
 * Starts the service in a process of its own, checks that its registry binds a NotificationSetup,
 * that its log file fills and that the process stays alive. It then closes the service and checks
 * for a zero exit and for both the start and stop lines in the log.
 */
package com.pelravex.management.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.pelravex.management.server.rmi.NotificationSetup;

class ManagementServerStartTest {

    @Test
    void startsBindsItsRemoteObjectAndWritesItsLog() throws Exception {
        ServiceProcess service = new ServiceProcess();
        File log = new File(service.logDir, "ManagementServer_0.log");
        try (service) {
            assertTrue(service.lookup() instanceof NotificationSetup);
            // This polls at most 40 times at 250 ms, about ten seconds. The length() call also
            // reads 0 while the file does not exist yet.
            for (int i = 0; i < 40 && log.length() == 0; i++) {
                Thread.sleep(250);
            }
            assertTrue(log.length() > 0, "no service log: " + service.console());
            assertTrue(service.process.isAlive());
        }
        // close() sends SIGTERM: the service stops through ManagementServer.shutdown() and exits
        assertEquals(0, service.process.exitValue(), service.console());
        String text = Files.readString(log.toPath());
        assertTrue(text.contains("Management Server (version 1.0) starting."), text);
        assertTrue(text.contains("Management Server (version 1.0) stopping."), text);
    }
}
