package com.pelravex.attomgtd.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.smi.OID;

import com.pelravex.hba.DeviceStandIn;
import com.pelravex.management.server.ServiceProcess;
import com.pelravex.service.snmp.SnmpService;

/**
 * A disk of the stand-in's RAID group fails while the service runs: the group goes degraded and
 * the agent sends its trap to the configured destination.
 */
class RaidGroupTrapTest {

    private static final OID RG_NAME = new OID("1.3.6.1.4.1.4547.2.1.1.4.1.2");
    private static final OID RG_STATUS = new OID("1.3.6.1.4.1.4547.2.1.1.4.1.3");
    private static final OID UNIT_ADDRESS = new OID("1.3.6.1.4.1.4547.2.1.1.3.1.5");
    private static final OID RG_NOTIFY_GROUP_DEGRADED = new OID("1.3.6.1.4.1.4547.2.1.1.2.2.0.5");

    @Test
    @Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void aDegradedGroupSendsItsTrapToTheDestination() throws Exception {
        ServiceProcess.awaitEventsPort();
        try (DeviceStandIn standIn = DeviceStandIn.mount(ServiceProcess.EVENTS_PORT);
                ServiceProcess service = new ServiceProcess(
                        "-Dcom.pelravex.linux.sysfs.mount=" + standIn.root, SnmpClient.snmpdConfOption());
                SnmpClient client = new SnmpClient()) {
            int port = SnmpClient.freeUdpPort();
            client.enable((SnmpService) service.lookup(), "pelravex", port);
            // the group's row is there once the service follows the controller's events
            client.awaitFirstRow(port, "pelravex", RG_NAME);

            standIn.control("fail-disk 1");

            CommandResponderEvent trap = client.awaitTrap(RG_NOTIFY_GROUP_DEGRADED);
            assertEquals(SnmpClient.TRAP_COMMUNITY, new String(trap.getSecurityName()));
            assertEquals("RG0", SnmpClient.value(trap.getPDU(), RG_NAME).toString());
            // the status before the change
            assertEquals("Online", SnmpClient.value(trap.getPDU(), RG_STATUS).toString());
            assertEquals("50:01:08:60:00:a1:b0:00", SnmpClient.value(trap.getPDU(), UNIT_ADDRESS).toString());
        }
    }
}
