package com.pelravex.hba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.pelravex.vda.Device;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;

/**
 * Lists the disks of the stand-in's ExpressSAS R680 through the driver's RaidManager.
 */
class StandInRaidDiskTest {

    @Test
    @Timeout(value = 90, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void listsTheDisksOfTheRaidAdapter() throws Exception {
        DeviceStandIn standIn = DeviceStandIn.start();
        ExpressSasRaid driver = standIn.driver("ESas2Raid", ExpressSasRaid.class);

        RaidManager manager = driver.getRaidManager();
        manager.probe();

        // A TreeSet makes the check independent of the order the disks are listed in and folds
        // duplicate serials together; Set.equals compares contents only, so the sorted set can
        // equal Set.of.
        Set<String> serials = new TreeSet<>();
        for (Device disk : manager.getDeviceManager().getDevices()) {
            serials.add(disk.getSerialNumber());
        }
        // the stand-in's four disks; disks 0-2 make up its RAID5 group RG0
        assertEquals(Set.of("3SJ00001Z", "3SJ00002Z", "3SJ00003Z", "3SJ00004Z"), serials);
        RaidGroup group = manager.getRaidGroup("RG0");
        assertNotNull(group, "RG0 should be listed");
        assertEquals(3, group.getMembers().size());
    }
}
