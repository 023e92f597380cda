package com.pelravex.system.device;

import com.pelravex.system.SystemObject;
import com.pelravex.system.event.DeviceDriverEvent;
import com.pelravex.system.event.DeviceDriverListener;
import com.pelravex.system.event.DeviceEvent;
import com.pelravex.system.event.SystemEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A piece of hardware reported by the operating system. Devices are tracked by the
 * {@link DeviceManager}; the driver bound to a device is tracked by the
 * {@link DeviceDriverManager}. The devices of a host are kept in its device tree instead.
 */
public abstract class Device extends SystemObject {
    /**
     * The driver bound to this device, kept by the DeviceDriverManager or by the driver events of
     * the host's device tree.
     */
    transient volatile DeviceDriver driver;
    /**
     * The device this one was announced under, which may differ from its physical parent (a SCSI
     * target for its LUNs).
     */
    private transient volatile Device virtualParent;
    /**
     * The listeners of this device's drivers; created with the first one.
     */
    private transient volatile List<DeviceDriverListener> driverListeners;

    protected Device(SystemObject.Properties properties, long handle, String name, String auxiliaryID,
            String identifier) {
        super(properties, handle, name, auxiliaryID, identifier);
    }

    protected Device(Device parent, SystemObject.Handle handle, String name, SystemObject.Properties properties) {
        super(parent, handle, name, properties);
    }

    /**
     * Returns the driver loaded for this device, or null when none is loaded.
     */
    public DeviceDriver getDriver() {
        return driver;
    }

    /**
     * Returns the device this one was last announced under, or else its physical parent device.
     */
    public Device getVirtualParent() {
        Device v = virtualParent;
        if (v != null) {
            return v;
        }
        SystemObject p = getPhysicalParent();
        return p instanceof Device ? (Device) p : null;
    }

    /**
     * Adds a listener for the drivers loaded and unloaded on this device.
     */
    /**
     * Adds a listener for this device's driver; a driver that is already loaded is reported to it
     * at once.
     */
    public void addDriverListener(DeviceDriverListener l) {
        if (l != null) {
            synchronized (this) {
                if (driverListeners == null) {
                    driverListeners = new CopyOnWriteArrayList<DeviceDriverListener>();
                }
                driverListeners.add(l);
            }
            DeviceDriver loaded = getDriver();
            if (loaded != null) {
                l.driverLoaded(new DeviceDriverEvent(loaded));
            }
        }
    }

    public synchronized void removeDriverListener(DeviceDriverListener l) {
        if (l != null && driverListeners != null) {
            driverListeners.remove(l);
        }
    }

    @Override
    protected void processEvent(SystemEvent e) {
        if (e instanceof DeviceEvent) {
            processDeviceEvent((DeviceEvent) e);
        } else if (e instanceof DeviceDriverEvent) {
            processDriverEvent((DeviceDriverEvent) e);
        }
    }

    /**
     * Processes a device added below or removed from this device: an added device is announced
     * under this one.
     */
    protected void processDeviceEvent(DeviceEvent de) {
        Device device = de.getDevice();
        if (device != null && device != this && de.getType() == DeviceEvent.Type.ADDED) {
            device.virtualParent = this;
        }
    }

    /**
     * Processes a driver loaded or unloaded on this device: it binds or unbinds the driver, then
     * tells this device's driver listeners.
     */
    protected void processDriverEvent(DeviceDriverEvent dde) {
        DeviceDriver d = dde.getDriver();
        List<DeviceDriverListener> listeners = driverListeners;
        if (dde.getType() == DeviceDriverEvent.Type.LOADED) {
            driver = d;
            if (listeners != null) {
                for (DeviceDriverListener l : listeners) {
                    l.driverLoaded(dde);
                }
            }
        } else {
            if (driver == d) {
                driver = null;
            }
            if (listeners != null) {
                for (DeviceDriverListener l : listeners) {
                    l.driverUnloaded(dde);
                }
            }
        }
    }

    public abstract String getLocation();

    public abstract String getDeviceType();

    public abstract String getInterfaceType();

    public abstract String getRevision();

    public abstract String getVendorName();
}
