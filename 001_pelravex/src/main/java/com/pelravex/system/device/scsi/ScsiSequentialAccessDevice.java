package com.pelravex.system.device.scsi;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

/**
 * This class represents a SCSI Sequential Access Device,
 * such as a magnetic tape.  These devices require the host
 * computer to track file positions, and only function linearly,
 * a fact than makes requesting files on a disk a chore.
 */
public class ScsiSequentialAccessDevice extends ScsiStorage {
    /**
     * Peripheral device type for which the built-in factory probe constructs this class.
     */
    public static final int DEVICE_TYPE = 0x01;


    protected ScsiSequentialAccessDevice(Device parent, SystemObject.Handle handle, ScsiDevice.Properties properties) {
        super(parent, handle, properties);
    }


    public String getDeviceType() {
        return "Sequential access device";
    }


    /**
     * Always DEVICE_TYPE, whatever type the properties report.
     */
    final int getPeripheralDeviceType() {
        return DEVICE_TYPE;
    }
}
