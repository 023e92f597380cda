/*
 * Runs the service twice on one temporary application home and one snmpd.conf, keeping a single
 * SNMP client across both runs so its trap port stays fixed. The first run enables the agent and
 * checks three things: that the agent answers, that a configuration with a stale generation is
 * refused, and that the custom MIB archive holds the RAID MIB. The second run checks that the
 * stored settings came back. A separate test seeds snmpd.conf with UTF-8 lines and checks that a
 * switch to subagent mode keeps them ahead of the proxy line it adds.
 */
package com.pelravex.attomgtd.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.snmp4j.PDU;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;

import com.pelravex.management.server.ServiceProcess;
import com.pelravex.service.snmp.AgentMode;
import com.pelravex.service.snmp.Community;
import com.pelravex.service.snmp.SnmpConfiguration;
import com.pelravex.service.snmp.SnmpGenerationException;
import com.pelravex.service.snmp.SnmpService;

/**
 * SNMP settings set over RMI are in effect at once, refused from a stale copy, and in effect again
 * after the service starts anew on the same application home.
 */
class SnmpSettingsOverRmiTest {

    private static final OID SYS_OBJECT_ID = new OID("1.3.6.1.2.1.1.2.0");

    @Test
    @Timeout(value = 240, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void settingsAreInEffectRefusedWhenStaleAndKeptOverARestart() throws Exception {
        File home = Files.createTempDirectory("pelravex-home").toFile();
        String snmpdConf = SnmpClient.snmpdConfOption();
        // Chosen once, so the restarted service is asked on the same port it was given in the
        // first run.
        int port = SnmpClient.freeUdpPort();
        try (SnmpClient client = new SnmpClient()) {
            try (ServiceProcess service = new ServiceProcess(home, snmpdConf)) {
                SnmpService snmp = (SnmpService) service.lookup();
                SnmpConfiguration cfg = client.enable(snmp, "first", port);
                // enable() reads the settings at generation 0 and sets them, which moves the
                // stored generation to 1.
                assertEquals(1, snmp.getSnmpConfiguration().getGeneration());

                PDU answer = client.request(port, "first", PDU.GET, SYS_OBJECT_ID);
                assertNotNull(answer, service.console());
                assertEquals(new OID("1.3.6.1.4.1.4547"), answer.get(0).getVariable());

                // cfg still has the generation it was read with
                cfg.setCommunities(List.of(new Community("second")));
                // cfg is the object enable() sent; it is still at generation 0 while the service
                // is at 1, so this second set is refused.
                SnmpGenerationException stale = assertThrows(SnmpGenerationException.class,
                        () -> snmp.setSnmpConfiguration(cfg, false));
                assertEquals(0, stale.getRequestedValue());
                assertEquals(1, stale.getCurrentValue());
                // The refused change must not take effect: no answer comes back for the community
                // it named.
                assertNull(client.request(port, "second", PDU.GET, SYS_OBJECT_ID));

                ZipInputStream mibs = new ZipInputStream(new ByteArrayInputStream(snmp.getCustomMibs()));
                ZipEntry entry = mibs.getNextEntry();
                assertEquals("ATTO-RAID-MIB.txt", entry.getName());
                assertTrue(new String(mibs.readAllBytes(), StandardCharsets.US_ASCII)
                        .startsWith("ATTO-RAID-MIB DEFINITIONS ::= BEGIN"));
            }

            // A new process on the same home and snmpd.conf. The checks below expect the first
            // run's generation, community, trap port and listen port.
            try (ServiceProcess service = new ServiceProcess(home, snmpdConf)) {
                // the agent's start trap goes to the stored destination
                client.awaitTrap(SnmpConstants.coldStart);
                SnmpConfiguration cfg = ((SnmpService) service.lookup()).getSnmpConfiguration();
                assertEquals(1, cfg.getGeneration());
                assertEquals("first", cfg.getCommunities().get(0).getName());
                assertEquals(client.trapPort, cfg.getTrapDestinations().get(0).getAddress().getPort());
                assertNotNull(client.request(port, "first", PDU.GET, SYS_OBJECT_ID), service.console());
            }
        }
    }

    @Test
    @Timeout(value = 240, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void subagentSettingKeepsTheOtherLinesOfSnmpdConf() throws Exception {
        File conf = Files.createTempFile("snmpd", ".conf").toFile();
        conf.deleteOnExit();
        // The non-ASCII text checks that rewriting the file keeps its UTF-8 bytes, since the
        // prefix comparison below decodes the file as UTF-8.
        String before = "# Serverraum B\u00fcro\nsysLocation B\u00fcro 3\n";
        Files.write(conf.toPath(), before.getBytes(StandardCharsets.UTF_8));
        try (SnmpClient client = new SnmpClient();
                ServiceProcess service = new ServiceProcess("-Dcom.pelravex.attomgtd.conf.snmpd=" + conf)) {
            SnmpService snmp = (SnmpService) service.lookup();
            client.enable(snmp, "first", SnmpClient.freeUdpPort());
            SnmpConfiguration cfg = snmp.getSnmpConfiguration();
            // Only the mode of freshly read settings changes, so this set carries the current
            // generation and is accepted.
            cfg.setAgentMode(AgentMode.SUBAGENT);
            snmp.setSnmpConfiguration(cfg, false);
        }
        String after = new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8);
        assertTrue(after.startsWith(before), after);
        // The subagent setting adds a proxy line that carries the community set by enable().
        assertTrue(after.contains("proxy ") && after.contains("-c first"), after);
    }
}
