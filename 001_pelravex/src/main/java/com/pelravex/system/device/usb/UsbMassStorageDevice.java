/*
 * Storage device the factory builds for interface class 8; it inherits media tracking from
 * UsbStorage and supplies only its type text.
 */
package com.pelravex.system.device.usb;

/**
 * A USB mass storage device.
 *
 */

class UsbMassStorageDevice extends UsbStorage {

    protected UsbMassStorageDevice(Properties properties, long handle, String auxiliaryID, String identifier) {
        super(properties, handle, auxiliaryID, identifier);
    }

    @Override
    public String getDeviceType() {
        return "Mass storage device";
    }
}
