package com.pelravex.system;

import com.pelravex.system.device.pci.PciDevice;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The adapter and driver configuration of an OEM build. Under an OEM configuration only the
 * adapters it names are created, with its names, and its drivers are chosen by name.
 * <p>
 * The configuration is the properties resource named by the system property
 * {@code com.pelravex.system.oem} (found on the class path). It holds numbered adapters and named
 * drivers:
 * <pre>
 * adapter.1.class=com.pelravex.hba.ExpressSAS_81348.ExpressSasR6xx
 * adapter.1.name=Example R680
 * adapter.1.vendor=0x117c
 * adapter.1.device=0x41
 * adapter.1.subsystem=0x4080      (optional)
 * driver.ESas2Raid=com.pelravex.hba.ExpressSasRaid2
 * </pre>
 * Adapters are numbered from 1 and read up to the first missing number.
 */
public final class OemConfig {
    private static final Logger LOG = Logger.getLogger("com.pelravex.system.OemConfig");

    private static final OemConfig INSTANCE = load(System.getProperty("com.pelravex.system.oem"));

    private final List<AdapterInfo> adapters;
    private final Map<String, DriverInfo> drivers;

    private OemConfig(List<AdapterInfo> adapters, Map<String, DriverInfo> drivers) {
        this.adapters = Collections.unmodifiableList(adapters);
        this.drivers = Collections.unmodifiableMap(drivers);
    }

    /**
     * Returns the OEM configuration, or null when this is not an OEM build.
     */
    public static OemConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the OEM adapter for a PCI device, or null when the configuration names none. Only
     * adapter classes of the given base class are considered.
     *
     * @param base the base class of the adapters wanted
     * @param props the properties of the PCI device
     */
    public AdapterInfo getAdapterInfo(Class<? extends PciDevice> base, PciDevice.Properties props) {
        for (AdapterInfo info : adapters) {
            if (base.isAssignableFrom(info.adapterClass) && info.vendorID == props.getVendorID()
                    && info.deviceID == props.getDeviceID()
                    && (info.subsystemID == -1 || info.subsystemID == props.getSubSystemID())) {
                return info;
            }
        }
        return null;
    }

    /**
     * Returns the OEM driver of the given name, or null when the configuration names none.
     */
    public DriverInfo getDriverInfo(String name) {
        return name != null ? drivers.get(name) : null;
    }

    /**
     * An adapter named by the configuration.
     */
    public static final class AdapterInfo {
        private final Class<? extends PciDevice> adapterClass;
        private final String name;
        private final int vendorID;
        private final int deviceID;
        private final int subsystemID;

        AdapterInfo(Class<? extends PciDevice> adapterClass, String name, int vendorID, int deviceID,
                int subsystemID) {
            this.adapterClass = adapterClass;
            this.name = name;
            this.vendorID = vendorID;
            this.deviceID = deviceID;
            this.subsystemID = subsystemID;
        }

        public Class<? extends PciDevice> getAdapterClass() {
            return adapterClass;
        }

        /** The product name the OEM gives the adapter. */
        public String getName() {
            return name;
        }
    }

    /**
     * A driver named by the configuration.
     */
    public static final class DriverInfo {
        private final Class<?> driverClass;

        DriverInfo(Class<?> driverClass) {
            this.driverClass = driverClass;
        }

        public Class<?> getDriverClass() {
            return driverClass;
        }
    }

    /**
     * Reads the configuration resource; null when none is named. An unreadable resource or a bad
     * entry is logged, and the entry is left out.
     */
    private static OemConfig load(String resource) {
        if (resource == null || resource.length() == 0) {
            return null;
        }
        Properties props = new Properties();
        ClassLoader cl = OemConfig.class.getClassLoader();
        try (InputStream in = cl.getResourceAsStream(resource.startsWith("/") ? resource.substring(1) : resource)) {
            if (in == null) {
                LOG.warning("The OEM configuration " + resource + " was not found.");
            } else {
                props.load(in);
            }
        } catch (IOException ioe) {
            LOG.log(Level.WARNING, "The OEM configuration " + resource + " cannot be read.", ioe);
        }
        List<AdapterInfo> adapters = new ArrayList<AdapterInfo>();
        for (int n = 1; props.getProperty("adapter." + n + ".class") != null; n++) {
            String prefix = "adapter." + n + ".";
            try {
                Class<? extends PciDevice> c = Class.forName(props.getProperty(prefix + "class"), false, cl)
                        .asSubclass(PciDevice.class);
                String subsystem = props.getProperty(prefix + "subsystem");
                adapters.add(new AdapterInfo(c, props.getProperty(prefix + "name"),
                        Integer.decode(props.getProperty(prefix + "vendor")),
                        Integer.decode(props.getProperty(prefix + "device")),
                        subsystem != null ? Integer.decode(subsystem) : -1));
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Bad OEM adapter " + n, e);
            }
        }
        Map<String, DriverInfo> drivers = new HashMap<String, DriverInfo>();
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith("driver.")) {
                try {
                    drivers.put(key.substring(7), new DriverInfo(Class.forName(props.getProperty(key), false, cl)));
                } catch (ClassNotFoundException cnfe) {
                    LOG.log(Level.WARNING, "Bad OEM driver " + key, cnfe);
                }
            }
        }
        return new OemConfig(adapters, drivers);
    }
}
