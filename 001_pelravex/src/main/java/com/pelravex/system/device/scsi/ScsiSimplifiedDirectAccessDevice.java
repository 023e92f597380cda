package com.pelravex.system.device.scsi;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

/**
 * This class represents a SCSI Simplified Direct Access Device.  These
 * are similar to Direct Access devices, however, some optional commands
 * like SYNCHRONIZE may be unsupported.
 *
 */
public class ScsiSimplifiedDirectAccessDevice extends ScsiStorage {
    /**
     * Peripheral device type for which the built-in factory probe constructs this class.
     */
    public static final int DEVICE_TYPE = 0x0E;


    protected ScsiSimplifiedDirectAccessDevice(Device parent, SystemObject.Handle handle, ScsiDevice.Properties properties) {
        super(parent, handle, properties);
    }


    public String getDeviceType() {
        return "Simplified direct-access device";
    }


    /**
     * Always DEVICE_TYPE, whatever type the properties report.
     */
    final int getPeripheralDeviceType() {
        return DEVICE_TYPE;
    }
}
