package com.pelravex.hba.vbus;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.DeviceDriver;

/**
 * The virtual bus of ATTO's multipath driver: the targets that can be reached over several paths
 * are announced below it. Its driver is the {@link AttoBusDriver}.
 */
public class AttoVirtualBus extends Device {

    static {
        // The bus's driver, the Multipath Director.
        DeviceDriver.Factory.register(AttoBusDriver.Factory.getInstance(), AttoVirtualBus.class);
    }

    AttoVirtualBus(Device parent, SystemObject.Handle handle, SystemObject.Properties properties) {
        super(parent, handle, "ATTO Virtual Bus", properties);
    }

    public String getLocation() {
        return "N/A";
    }

    public String getDeviceType() {
        return "Virtual Bus";
    }

    public String getInterfaceType() {
        return "Virtual";
    }

    public String getRevision() {
        return "N/A";
    }

    public String getVendorName() {
        return "ATTO Technology, Inc.";
    }

    /**
     * Makes the virtual bus a host reports. The host looks this class up by name and makes it
     * with its no-argument constructor.
     */
    static final class Factory extends SystemObject.Factory {

        private Factory() {
        }

        @Override
        protected SystemObject probe(SystemObject parent, SystemObject.Handle handle, SystemObject.Properties properties) {
            return new AttoVirtualBus((Device) parent, handle, properties);
        }
    }
}
