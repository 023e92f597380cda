/*
 * An optical memory device that the built-in factory probe creates for a matching reported type.
 * As a ScsiStorage it is hooked to StorageMediaManager when its probe starts.
 */
package com.pelravex.system.device.scsi;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class ScsiOpticalMemoryDevice extends ScsiStorage {
    public static final int DEVICE_TYPE = 0x07;


    protected ScsiOpticalMemoryDevice(Device parent, SystemObject.Handle handle, ScsiDevice.Properties properties) {
        super(parent, handle, properties);
    }


    public String getDeviceType() {
        return "Optical memory device";
    }


    final int getPeripheralDeviceType() {
        return DEVICE_TYPE;
    }
}
