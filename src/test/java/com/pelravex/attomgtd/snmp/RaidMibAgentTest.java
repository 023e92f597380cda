/*
 * Enables the service's SNMP agent over RMI on a free UDP port and waits until the RAID group name
 * column has a row. It then reads the group's level and capacity with one GET on the index taken
 * from that row, and reads the first member row with a GETNEXT on the member table's group-name
 * column.
 */
package com.pelravex.attomgtd.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.snmp4j.PDU;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

import com.pelravex.hba.DeviceStandIn;
import com.pelravex.management.server.ServiceProcess;
import com.pelravex.service.snmp.SnmpService;

/**
 * The service's agent, turned on over RMI, answers GET and GETNEXT for the RAID MIB with the rows
 * of the stand-in's R680 and its RAID5 group RG0 on disks 0-2.
 */
class RaidMibAgentTest {

    private static final OID RG_NAME = new OID("1.3.6.1.4.1.4547.2.1.1.4.1.2");
    private static final OID RG_LEVEL = new OID("1.3.6.1.4.1.4547.2.1.1.4.1.4");
    private static final OID RG_CAPACITY = new OID("1.3.6.1.4.1.4547.2.1.1.4.1.7");
    private static final OID RM_GROUP_NAME = new OID("1.3.6.1.4.1.4547.2.1.1.6.1.2");

    @Test
    @Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void answersWithTheRaidGroupRowOfTheStandIn() throws Exception {
        try (DeviceStandIn standIn = DeviceStandIn.mount(ServiceProcess.EVENTS_PORT);
                ServiceProcess service = new ServiceProcess(
                        "-Dcom.pelravex.linux.sysfs.mount=" + standIn.root, SnmpClient.snmpdConfOption());
                SnmpClient client = new SnmpClient()) {
            int port = SnmpClient.freeUdpPort();
            client.enable((SnmpService) service.lookup(), "pelravex", port);

            VariableBinding name = client.awaitFirstRow(port, "pelravex", RG_NAME);
            assertEquals("RG0", name.getVariable().toString());
            // unit 0, then the name with its length
            OID index = SnmpClient.index(name.getOid(), RG_NAME);
            // This index builds both cells of the GET below, so the level and the capacity come
            // from the same row.
            assertEquals(new OID("0.3.82.71.48"), index);

            PDU row = client.request(port, "pelravex", PDU.GET,
                    SnmpClient.cell(RG_LEVEL, index), SnmpClient.cell(RG_CAPACITY, index));
            // A null response means the agent did not answer; the service's console output becomes
            // the failure message.
            assertNotNull(row, service.console());
            assertEquals(5, row.get(0).getVariable().toInt());
            assertEquals("558.7 GB", row.get(1).getVariable().toString());

            // the group's members have rows too: member 0 of RG0
            PDU member = client.request(port, "pelravex", PDU.GETNEXT, RM_GROUP_NAME);
            // The member index is the group's index followed by the member number, here 0, so a
            // GETNEXT from the bare column lands on member 0 of RG0.
            assertEquals(SnmpClient.cell(RM_GROUP_NAME, new OID("0.3.82.71.48.0")), member.get(0).getOid());
            assertEquals("RG0", member.get(0).getVariable().toString());
        }
    }
}
