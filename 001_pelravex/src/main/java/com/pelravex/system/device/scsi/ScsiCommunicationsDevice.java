/*
 * A communications device that ScsiDevice.Factory's built-in probe creates for a matching reported
 * type. It extends ScsiDevice directly, so no storage media listener is registered for it.
 */
package com.pelravex.system.device.scsi;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class ScsiCommunicationsDevice extends ScsiDevice {
    public static final int DEVICE_TYPE = 0x09;


    protected ScsiCommunicationsDevice(Device parent, SystemObject.Handle handle, ScsiDevice.Properties properties) {
        super(parent, handle, properties);
    }


    public String getDeviceType() {
        return "Communications device";
    }


    final int getPeripheralDeviceType() {
        return DEVICE_TYPE;
    }
}
