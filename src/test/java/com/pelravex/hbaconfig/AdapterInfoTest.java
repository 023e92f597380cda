package com.pelravex.hbaconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelravex.hbaconfig.tree.AdapterNode;
import com.pelravex.hbaconfig.tree.HostNode;

import java.awt.Container;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The Fibre Channel adapter's and its channel's Basic Info tabs show the device stand-in's
 * adapter (name, type, bus, PCI address) and driver (module file and version); the RAID adapter's
 * shows its CacheAssure state, which the stand-in's firmware reports as no module present.
 */
@Timeout(180)
class AdapterInfoTest {

    @Test
    void adapterAndChannelInfo() throws Exception {
        AgentStandIns standIns = AgentStandIns.start();
        HBAConfigMainFrame frame = ConfigTool.start();
        HostNode host = FindHostTest.findAndExpand(frame, standIns.agentPort);

        AdapterNode fc = DeviceTabs.adapter(host, "Celerity FC-82EN");
        Container info = (Container) DeviceTabs.show(frame, fc, "Basic Info");
        assertEquals("Celerity FC-82EN", DeviceTabs.value(info, "Name:"));
        assertEquals("Fibre Channel Controller", DeviceTabs.value(info, "Device Type:"));
        assertEquals("PCI", DeviceTabs.value(info, "Bus Type:"));
        assertTrue(DeviceTabs.value(info, "Driver Name:").endsWith("/celerity8fcmp.ko"));
        assertEquals("1.2.3.4", DeviceTabs.value(info, "Driver Version:"));

        Container channel = (Container) DeviceTabs.show(frame, DeviceTabs.channel(fc), "Basic Info");
        assertEquals("Channel 1", DeviceTabs.value(channel, "Channel:"));
        assertEquals("2:0.0", DeviceTabs.value(channel, "PCI Address:"));
        assertEquals("celerity8fcmp", DeviceTabs.value(channel, "Driver Name:"));
        assertEquals("1.2.3.4", DeviceTabs.value(channel, "Driver Version:"));

        Container raid = (Container) DeviceTabs.show(frame, DeviceTabs.adapter(host, "ExpressSAS R680"), "Basic Info");
        assertEquals("RAID controller", DeviceTabs.value(raid, "Device Type:"));
        assertEquals("Not Present", DeviceTabs.value(raid, "Power Module:"));
        assertEquals("Not Present", DeviceTabs.value(raid, "NV Memory Card:"));
    }
}
