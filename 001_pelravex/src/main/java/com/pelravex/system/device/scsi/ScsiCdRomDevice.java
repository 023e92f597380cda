/*
 * A CD-ROM device. The built-in ScsiDevice.Factory probe creates it when the reported type equals
 * DEVICE_TYPE, and because it is a ScsiStorage it tracks media once its probe starts.
 */
package com.pelravex.system.device.scsi;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class ScsiCdRomDevice extends ScsiStorage  {
    public static final int DEVICE_TYPE = 0x05;


    protected ScsiCdRomDevice(Device parent, SystemObject.Handle handle, ScsiDevice.Properties properties) {
        super(parent, handle, properties);
    }


    public String getDeviceType() {
        return "CDROM device";
    }


    final int getPeripheralDeviceType() {
        return DEVICE_TYPE;
    }
}
