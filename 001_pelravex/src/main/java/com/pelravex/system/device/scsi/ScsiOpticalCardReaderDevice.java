/*
 * An optical card reader/writer that the built-in ScsiDevice.Factory probe creates when the
 * reported device type equals DEVICE_TYPE. Extending ScsiStorage makes it receive storage media
 * events once its probe starts.
 */
package com.pelravex.system.device.scsi;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

/**
 * Represents a SCSI Optical Card Reader/Writer device.
 */
public class ScsiOpticalCardReaderDevice extends ScsiStorage {
    public static final int DEVICE_TYPE = 0x0F;


    protected ScsiOpticalCardReaderDevice(Device parent, SystemObject.Handle handle, ScsiDevice.Properties properties) {
        super(parent, handle, properties);
    }


    public String getDeviceType() {
        return "Optical card reader/writer device";
    }


    final int getPeripheralDeviceType() {
        return DEVICE_TYPE;
    }
}
