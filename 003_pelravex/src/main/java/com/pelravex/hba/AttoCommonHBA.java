/*
 * Static helpers shared by the HBA device classes. Some derive values from the PCI location: a
 * channel number, a sibling test and a compatible-ID string. Others reach the flash, domain
 * addresses and PCIe properties through the device's loaded driver. These require an AttoHBADriver
 * and throw a FlashException or IOException whose message tells an unloaded driver apart from a
 * driver of another type.
 */
package com.pelravex.hba;

import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PcieProperties;

import java.io.IOException;

final class AttoCommonHBA {

    private AttoCommonHBA() {

    }

    /**
     * Channels count from 1, so PCI function 0 is channel 1.
     */
    static int getChannelNumber(PciDevice.Properties properties) {
        return properties.getFunctionNumber() + 1;
    }

    /**
     * Strips the package, e.g. com.pelravex.hba.Foo gives Foo; a class with no package returns its
     * whole name.
     */
    static String getDefaultName(Class<? extends AttoHBA> type) {
        String name = type.getName();
        int index = name.lastIndexOf('.');
        return index != -1 ? name.substring(index + 1) : name;
    }

    /**
     * Devices match when bus and device numbers agree; the function number is ignored, so 3:0.0
     * and 3:0.1 are siblings.
     */
    static boolean areSiblings(PciDevice device1, PciDevice device2) {
        PciDevice.Properties p1 = device1.properties;
        PciDevice.Properties p2 = device2.properties;
        //
        return (p1.getBusNumber() == p2.getBusNumber()) &&
            (p1.getDeviceNumber() == p2.getDeviceNumber());
    }

    /**
     * The subsystem vendor ID is zero-padded to four hex digits but the subsystem ID is not, e.g.
     * vendor 0x12 and ID 0x40 give pci0012,40.
     */
    static String getCompatibleID(PciDevice.Properties properties) {
        return String.format("pci%04x,%x", properties.getSubSystemVendorID(),
                             properties.getSubSystemID());
    }

    static Flash getFlash(AttoHBA hba) throws FlashException {
        DeviceDriver driver = hba.getDriver();
        if (driver == null)
            throw new FlashException("The controller driver must be loaded to access the firmware");
        else if (driver instanceof AttoHBADriver)
            return ((AttoHBADriver) driver).getFlash();
        else
            throw new FlashException("The controller driver loaded does not support accessing the firmware");
    }

    static AddressList getDomainAddresses(AttoHBA hba) throws IOException {
        DeviceDriver driver = hba.getDriver();
        if (driver == null)
            throw new IOException("The controller driver must be loaded to access the addresses");
        else if (driver instanceof AttoHBADriver)
            return ((AttoHBADriver) driver).getDomainAddresses();
        else
            throw new IOException("The controller driver loaded does not support accessing the addresses");
    }

    static PcieProperties getPcieProperties(AttoHBA hba) throws IOException {
        DeviceDriver driver = hba.getDriver();
        if (driver == null)
            throw new IOException("The controller driver must be loaded to read the PCIe attributes");
        else if (driver instanceof AttoHBADriver)
            return ((AttoHBADriver) driver).getPcieProperties();
        else
            throw new IOException("The controller driver loaded does not support accessing the PCIe attributes");
    }

    /**
     * The adapter name the given driver reports in its description, or null for a driver that is
     * not an ATTO HBA driver.
     */
    static String getHwAdapterName(DeviceDriver driver) {
        // Returns the driver's own description, not a value read from the adapter.
        return (driver instanceof AttoHBADriver) ? driver.getDescription() : null;
    }

    /**
     * Only the subsystem vendor and subsystem IDs are examined; the primary vendor and device IDs
     * play no part.
     */
    static boolean isThunderlink(PciDevice hba) {
        PciDevice.Properties p = hba.properties;
        return p.getSubSystemVendorID() == 0x117c && (p.getSubSystemID() & 0x4000) != 0;
    }

    public static final int EXTRA_SUBSYSTEM_ID = 0x24;
}
