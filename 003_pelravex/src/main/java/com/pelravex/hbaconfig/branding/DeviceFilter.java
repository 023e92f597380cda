package com.pelravex.hbaconfig.branding;

import com.pelravex.system.device.Device;

/**
 * Decides which devices the device tree shows.
 */
public interface DeviceFilter {

    /** True when the device is shown. */
    boolean include(Device device);
}
