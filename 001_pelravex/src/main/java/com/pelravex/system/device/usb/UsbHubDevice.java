/*
 * Represents an interface the factory built for interface class 9, differing from UsbDevice only
 * in its device type text.
 */
package com.pelravex.system.device.usb;

/**
 * A HubDevice.
 *
 */

class UsbHubDevice extends UsbDevice {

    protected UsbHubDevice(Properties properties, long handle, String auxiliaryID, String identifier) {
        super(properties, handle, auxiliaryID, identifier);

    }

    @Override
    public String getDeviceType() {
        return "Hub device";
    }
}
