/*
 * Represents a USB interface that the factory built for interface class 3, changing only the
 * device type text it reports.
 */
package com.pelravex.system.device.usb;

/**
 * A USB Human Interface Device.
 *
 */
class UsbHIDevice extends UsbDevice {


    protected UsbHIDevice(Properties properties, long handle, String auxiliaryID, String identifier) {
        super(properties, handle, auxiliaryID, identifier);

    }

    @Override
    public String getDeviceType() {
        return "Human Interface device";
    }

}
