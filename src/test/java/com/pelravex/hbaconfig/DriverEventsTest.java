package com.pelravex.hbaconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelravex.system.remote.AgentConnection;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The agent stand-in passes the driver's events on: a disk that fails at the device stand-in
 * reaches a logged-in client as a VDA event of its adapter, the RAID adapter (object 1).
 */
@Timeout(120)
class DriverEventsTest {

    @Test
    void aFailedDiskReachesTheClientAsAVdaEventOfTheRaidAdapter() throws Exception {
        AgentStandIns standIns = AgentStandIns.start();
        try (AgentConnection agent = new AgentConnection(standIns.agentPort)) {
            standIn(standIns, "fail-disk");
            try {
                assertEquals(1, agent.nextVdaEvent(30));
            } finally {
                standIn(standIns, "restore-disk");
            }
        }
    }

    /** Fails or restores disk 3, the RAID adapter's disk outside the group. */
    private static void standIn(AgentStandIns standIns, String command) throws Exception {
        Process p = new ProcessBuilder("/usr/bin/python3", new File("stubs/devices/standin.py").getAbsolutePath(),
                command, standIns.root.getPath(), "3").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (!p.waitFor(30, TimeUnit.SECONDS) || p.exitValue() != 0) {
            throw new AssertionError(command + " failed: " + out);
        }
    }
}
