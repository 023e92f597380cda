package com.pelravex.system.device;

import com.pelravex.system.SystemObject;

/**
 * A piece of hardware reported by the operating system. Devices are tracked by the
 * {@link DeviceManager}; the driver bound to a device is tracked by the
 * {@link DeviceDriverManager}.
 */
public abstract class Device extends SystemObject {
    /**
     * The driver bound to this device, kept by the DeviceDriverManager.
     */
    transient volatile DeviceDriver driver;

    protected Device(SystemObject.Properties properties, long handle, String name, String auxiliaryID,
            String identifier) {
        super(properties, handle, name, auxiliaryID, identifier);
    }

    /**
     * Returns the driver loaded for this device, or null when none is loaded.
     */
    public DeviceDriver getDriver() {
        return driver;
    }

    public abstract String getLocation();

    public abstract String getDeviceType();

    public abstract String getInterfaceType();

    public abstract String getRevision();

    public abstract String getVendorName();
}
