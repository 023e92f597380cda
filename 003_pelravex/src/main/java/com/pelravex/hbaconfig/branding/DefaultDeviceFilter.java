package com.pelravex.hbaconfig.branding;

import com.pelravex.system.device.Device;

/**
 * The filter of the vendor's own build: every device the host reports is shown, adapters of
 * other makers included.
 */
public class DefaultDeviceFilter implements DeviceFilter {

    public boolean include(Device device) {
        return true;
    }
}
