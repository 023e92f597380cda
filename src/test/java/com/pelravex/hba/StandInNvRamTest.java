package com.pelravex.hba;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.pelravex.hba.nvram.CnaNvRam;
import com.pelravex.hba.nvram.InterruptCoalesce;

/**
 * Reads the FastFrame adapter's NVRAM through its driver, changes the interrupt coalescing and
 * checks that the stand-in's live NVRAM holds the new value.
 */
class StandInNvRamTest {

    private static final String LIVE_NVRAM = "devices/pci0000:00/0000:04:00.0/host0/live_nvram";

    @Test
    @Timeout(value = 90, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void writesAChangedSettingToTheAdapter() throws Exception {
        DeviceStandIn standIn = DeviceStandIn.start();
        FastFrm driver = standIn.driver("fastframe", FastFrm.class);

        CnaNvRam nvram = (CnaNvRam) driver.getNvRam();
        assertTrue(nvram.read(), "the live NVRAM should be read");
        InterruptCoalesce old = nvram.getInterruptCoalesce();
        InterruptCoalesce changed = old == InterruptCoalesce.HIGH ? InterruptCoalesce.LOW : InterruptCoalesce.HIGH;
        // CnaNvRam keeps the coalescing level in bits 0-1 of byte 0x09
        int expected = changed == InterruptCoalesce.HIGH ? 0x03 : 0x01;

        nvram.setInterruptCoalesce(changed);
        nvram.write();

        assertEquals(expected, standIn.read(LIVE_NVRAM, 0x10)[0x09] & 0x03);
        nvram.restore();
        assertTrue(nvram.read());
        assertEquals(changed, nvram.getInterruptCoalesce());
    }

    @Test
    @Timeout(value = 90, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void fallsBackToTheFactoryDefaultsWithoutALiveNvram() throws Exception {
        FastFrm driver = DeviceStandIn.start().driver("fastframe", FastFrm.class);
        File node = Files.createTempDirectory("pelravex-nvram").toFile();
        byte[] defaults = new byte[64];
        for (int i = 0; i < defaults.length; i++) {
            defaults[i] = (byte) i;
        }
        Files.write(new File(node, "default_nvram").toPath(), defaults);

        try {
            // A driver that has no live_nvram node: the factory defaults are read instead
            byte[] data = new byte[defaults.length];
            assertFalse(driver.new Nvram_Sysfs_SPI(node).readNvRam(data), "the defaults should be used");
            assertArrayEquals(defaults, data);

            // A live_nvram node shorter than the NVRAM image falls back the same way
            Files.write(new File(node, "live_nvram").toPath(), new byte[16]);
            data = new byte[defaults.length];
            assertFalse(driver.new Nvram_Sysfs_SPI(node).readNvRam(data), "the defaults should be used");
            assertArrayEquals(defaults, data);
        } finally {
            new File(node, "live_nvram").delete();
            new File(node, "default_nvram").delete();
            node.delete();
        }
    }
}
