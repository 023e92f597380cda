package com.pelravex.management.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.pelravex.management.server.rmi.NotificationSetup;

class ManagementServerStartTest {

    @Test
    void startsBindsItsRemoteObjectAndWritesItsLog() throws Exception {
        try (ServiceProcess service = new ServiceProcess()) {
            assertTrue(service.lookup() instanceof NotificationSetup);
            File log = new File(service.logDir, "ManagementServer_0.log");
            for (int i = 0; i < 40 && log.length() == 0; i++) {
                Thread.sleep(250);
            }
            assertTrue(log.length() > 0, "no service log: " + service.console());
            assertTrue(service.process.isAlive());
        }
    }
}
