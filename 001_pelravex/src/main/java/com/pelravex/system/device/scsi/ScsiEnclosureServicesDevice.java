package com.pelravex.system.device.scsi;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

/**
 * This class represents a SCSI Enclosure Services device. These are generally
 * not directly controllable, and are instead managed by the enclosure chassis
 * and/or its disk backplanes as required.
 *
 */
public class ScsiEnclosureServicesDevice extends ScsiDevice {
    /**
     * Peripheral device type for which the built-in factory probe constructs this class.
     */
    public static final int DEVICE_TYPE = 0x0D;


    protected ScsiEnclosureServicesDevice(Device parent, SystemObject.Handle handle, ScsiDevice.Properties properties) {
        super(parent, handle, properties);
    }


    public String getDeviceType() {
        return "Enclosure services device";
    }


    /**
     * Always DEVICE_TYPE, whatever type the properties report.
     */
    final int getPeripheralDeviceType() {
        return DEVICE_TYPE;
    }
}
