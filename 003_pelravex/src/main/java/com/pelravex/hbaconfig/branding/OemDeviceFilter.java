package com.pelravex.hbaconfig.branding;

import com.pelravex.hba.AttoHBA;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.pci.PciDevice;

/**
 * The filter of an OEM build: of the PCI devices only the vendor's adapters are shown; devices
 * below them, and other devices that are not PCI devices, are shown.
 */
public class OemDeviceFilter implements DeviceFilter {

    public boolean include(Device device) {
        if (device instanceof PciDevice) {
            return device instanceof AttoHBA;
        }
        return true;
    }
}
