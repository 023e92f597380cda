package com.pelravex.hba.vda;

import com.pelravex.vda.Device;

import java.io.IOException;

/**
 * Provides a method to encapsulate a health data block retrieval mechanism, such as SMART.
 */
public interface VdaDeviceHealthMonitor {

    /**
     * Gets health data, such as SMART, for the given {@link Device}.
     * @throws IOException if there was an issue communicating with the specified {@link Device}
     */
    public Object getHealthData(Device dev, boolean cached) throws IOException;

    /**
     * Get whether health data of any type is available through this VdaDeviceHealthMonitor.
     */
    public boolean getHealthEnabled() throws IOException;

    /**
     * Sets whether health data of any supported type is available through this VdaDeviceHealthMonitor.
     */
    public void setHealthEnabled(boolean enabled) throws IOException;
}
