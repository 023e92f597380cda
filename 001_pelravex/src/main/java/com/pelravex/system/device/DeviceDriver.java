package com.pelravex.system.device;

import com.pelravex.system.Driver;
import com.pelravex.system.SystemObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * A driver that controls a {@link Device}. Drivers are created by the factories registered with
 * {@link Factory#register(Factory, Class)} for the class of the controlled device or one of its
 * superclasses; the highest scoring probe wins.
 */
public abstract class DeviceDriver extends Driver {
    static {
        // The monitors look the driver factory up by this class.
        SystemObject.registerBaseClassFactory(DeviceDriver.class, new ClassFactory());
    }

    /**
     * The device controlled by this driver, taken from the properties.
     */
    protected final Device controlledDevice;

    protected DeviceDriver(Properties properties, long handle, String auxiliaryID, String identifier) {
        this(properties.getControlledDevice(), new Handle(handle, auxiliaryID, identifier), properties);
    }

    /**
     * Creates a driver under its parent, the device it controls.
     */
    protected DeviceDriver(Device parent, Handle handle, Properties properties) {
        super(parent, handle, properties.getName(), properties);
        this.controlledDevice = properties.getControlledDevice();
    }

    /**
     * Returns the device controlled by this driver.
     */
    public Device getControlledDevice() {
        return controlledDevice;
    }

    /**
     * The properties of a driver and the device it controls.
     */
    public interface Properties extends Driver.Properties {
        Device getControlledDevice();
    }

    /**
     * Defines a device driver type
     */
    public static class Type extends Driver.Type {
        /** The main (function) driver of a device. */
        public static final Type MAIN = new Type("Main");
        /** A driver of unknown role. */
        public static final Type UNKNOWN = new Type("Unknown");

        protected Type(String type) {
            super(type);
        }
    }

    /**
     * Creates drivers for the devices of the classes it is registered for.
     */
    public abstract static class Factory extends Driver.Factory {
        /**
         * Factories keyed by the device class they were registered for.
         */
        private static final Map<Class<? extends Device>, Collection<Factory>> FACTORIES =
                new HashMap<Class<? extends Device>, Collection<Factory>>();

        /**
         * Registers a factory for the devices of the given class and its subclasses. Factories of
         * one class keep their registration order.
         */
        public static final void register(Factory factory, Class<? extends Device> deviceClass) {
            if (factory == null || deviceClass == null) {
                throw new NullPointerException();
            }
            synchronized (FACTORIES) {
                Collection<Factory> c = FACTORIES.get(deviceClass);
                if (c == null) {
                    c = new ArrayList<Factory>();
                    FACTORIES.put(deviceClass, c);
                }
                if (!c.contains(factory)) {
                    c.add(factory);
                }
            }
        }

        /**
         * Returns the factories registered for the given class and its superclasses, the most
         * specific class first.
         */
        static Collection<Factory> getFactories(Class<?> deviceClass) {
            Collection<Factory> result = new LinkedHashSet<Factory>();
            synchronized (FACTORIES) {
                for (Class<?> c = deviceClass; c != null; c = c.getSuperclass()) {
                    Collection<Factory> f = FACTORIES.get(c);
                    if (f != null) {
                        result.addAll(f);
                    }
                }
            }
            return result;
        }

        /**
         * Creates the driver for the given properties under its parent, the controlled device. By
         * default the handle is unpacked for the older probe method.
         *
         * @return the driver with its score, or null when this factory does not apply
         */
        protected Probe probe(Device parent, Handle handle, DeviceDriver.Properties driverProps) {
            return probe(driverProps, handle.getHandle(), handle.getAuxiliaryID(), handle.getIdentifier());
        }

        /**
         * Creates the driver for the given properties.
         *
         * @return the driver with its score, or null when this factory does not apply
         */
        protected Probe probe(DeviceDriver.Properties driverProps, long handle, String auxiliaryID,
                String identifier) {
            return null;
        }

        /**
         * A candidate driver with its score.
         */
        public static class Probe extends Driver.Factory.Probe {
            public Probe(DeviceDriver driver, int score) {
                super(driver, score);
            }
        }
    }

    /**
     * The base class factory of all device drivers. It lets the factories registered for the
     * controlled device compete and starts the highest scoring probe.
     */
    private static final class ClassFactory extends SystemObject.Factory {
        private static final boolean DEBUG = Boolean.getBoolean("com.pelravex.system.device.verbose");

        @Override
        protected SystemObject probe(SystemObject parent, SystemObject.Handle handle, SystemObject.Properties props) {
            final DeviceDriver.Properties driverProps = (DeviceDriver.Properties) props;
            final Device device = driverProps.getControlledDevice();
            if (device == null) {
                return null;
            }
            Factory.Probe highest = null;
            for (Factory f : Factory.getFactories(device.getClass())) {
                try {
                    Factory.Probe p = f.probe(device, handle, driverProps);
                    // Only a strictly higher score replaces the best, so on a tie the earlier
                    // factory keeps it.
                    if (p != null && p.getSystemObject() != null && (highest == null || p.compareTo(highest) > 0)) {
                        if (DEBUG) {
                            probeMessage(p, highest, true);
                        }
                        highest = p;
                    } else if (DEBUG && p != null) {
                        probeMessage(highest, p, false);
                    }
                } catch (Throwable th) {
                    // A failing factory is reported and skipped; the rest are still asked.
                    th.printStackTrace();
                }
            }
            if (highest == null) {
                return null;
            }
            highest.start();
            return highest.getSystemObject();
        }
    }
}
