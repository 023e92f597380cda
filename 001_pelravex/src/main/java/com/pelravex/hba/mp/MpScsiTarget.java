/*
 * Models a SCSI target reached through a multi-path driver, holding the target's path set plus one
 * path set for each attached LUN. Factory.probe creates a target only when the parent's driver
 * implements MpIoctlSupport and has a provider, loads the path set for a virtual target ID, and
 * returns a known target whose identifier matches. Device events keep the state current: a
 * connected LUN is added to a replaced immutable list and gets its own path set, and a
 * disconnection undoes this and detaches system listeners. The static TARGETS set ties the probe
 * lookup to cleanup on disconnect.
 */
package com.pelravex.hba.mp;

import com.pelravex.system.OperatingSystem;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.DeviceManager;
import com.pelravex.system.device.scsi.ScsiDevice;
import com.pelravex.system.device.scsi.ScsiTarget;
import com.pelravex.system.event.DeviceAdapter;
import com.pelravex.system.event.DeviceEvent;
import com.pelravex.system.event.DeviceListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A SCSI target that has multi-path information. If multiple paths exist
 * to the same target, only one instance of an MpScsiTarget is created. The
 * first target found with a given path set identifier is the instance that
 * is kept. Each LUN attached to this target will be recognized as a
 * ScsiDevice. Each LUN device may also contain a path set if multi-path
 * information is available specific to that LUN.
 */
final class MpScsiTarget extends Device implements MultipathedTarget {
    /**
     * Path set for the whole target; probe compares its identifier when deciding whether to reuse
     * a target.
     */
    private final DataPathSetImpl pathSet;
    private final ScsiTarget.Properties properties;
    /**
     * Replaced by a new unmodifiable list on every LUN change rather than changed in place, so a
     * list already returned by getLuns stays as it was.
     */
    private List<ScsiDevice> luns = Collections.emptyList();
    /**
     * Filled and emptied from device event callbacks; getPathSet(lun) returns null for a LUN with
     * no entry, for example one whose path set could not be created.
     */
    private Map<ScsiDevice, DataPathSetImpl> lunPathSets =
        Collections.synchronizedMap(new HashMap<ScsiDevice, DataPathSetImpl>());
    private static Logger LOG = Logger.getLogger("com.pelravex.hba.mp.MpScsiTarget");

    MpScsiTarget(ScsiTarget.Properties properties, long handle,
                 String auxiliaryID, String identifier, DataPathSetImpl pathSet) {
        super(properties, handle, properties.getProductID(), auxiliaryID, identifier);
        this.properties = properties;
        this.pathSet = pathSet;
    }

    public List<ScsiDevice> getLuns() {
        return luns;
    }

    public String getLocation() {
        return "Bus: " + properties.getBusNumber() +
            " Target ID: " + properties.getTargetID();
    }

    public String getDeviceType() {
        return "SCSI Target";
    }

    public String getInterfaceType() {
        return "SCSI";
    }

    public ScsiTarget.Properties getProperties() {
        return properties;
    }

    public String getRevision() {
        return properties.getRevision();
    }

    public String getVendorName() {
        return properties.getVendorID();
    }

    public DataPathSet getPathSet() {
        return pathSet;
    }

    public DataPathSet getPathSet(ScsiDevice lun) {
        // Only LUNs whose parent is this exact target are accepted; any other LUN throws
        // IllegalArgumentException.
        if (lun.getParent() != this)
            throw new IllegalArgumentException("Invalid lun: " + lun.getName());
        return lunPathSets.get(lun);
    }

    protected static class Factory extends SystemObject.Factory implements DeviceListener {
        /**
         * Static, so every Factory instance, including the one the disconnect handler creates,
         * sees the same targets.
         */
        private static final Set<MpScsiTarget> TARGETS = new HashSet<MpScsiTarget>();

        static {
            // Registered once when the class is initialized; it forwards every disconnection whose
            // device is an MpScsiTarget to a new Factory, whose deviceDisconnected takes the
            // target out of TARGETS.
            DeviceManager.getInstance().addDeviceListener(new DeviceAdapter() {
                public void deviceDisconnected(DeviceEvent de) {
                    if (de.getDevice() instanceof MpScsiTarget)
                        new MpScsiTarget.Factory().deviceDisconnected(de);
                }
            });
        }

        protected final SystemObject probe(SystemObject parent, SystemObject.Properties props,
                                           long handle, String auxiliaryID, String identifier) {
            ScsiTarget.Properties properties = (ScsiTarget.Properties)props;
            MpScsiTarget dev = null;
            if (parent instanceof Device) {
                DeviceDriver dd = ((Device)parent).getDriver();
                if (dd instanceof MpIoctlSupport) {
                    MpIoctlSupport mpio = (MpIoctlSupport)dd;
                        // we need the driver to perform a path set lookup
                        if (mpio.getMpProvider() == null) return null;
                        try {
                            int vTarget = getVirtualTargetID(properties);
                            DataPathSetImpl paths = new DataPathSetImpl(mpio, vTarget);

                            // Reuse an existing target whose path set identifier
                            // matches byte for byte
                            byte[] id = paths.set.getIdentifier();
                            // Searches every live target; on a match the new handle and properties
                            // are dropped and the first instance is returned.
                            for (MpScsiTarget t : TARGETS) {
                                if (Arrays.equals(id, t.pathSet.set.getIdentifier()))
                                    return t;
                            }

                            dev = new MpScsiTarget(properties, handle, auxiliaryID, identifier, paths);
                            // Recorded before listeners are attached; deviceDisconnected removes
                            // it again.
                            TARGETS.add(dev);
                            paths.attachSystemListener();
                            // Registers this factory for events from the new target, which is how
                            // deviceConnected and the LUN branch of deviceDisconnected learn about
                            // its LUNs.
                            DeviceManager.getInstance().addDeviceListener(dev, this);
                        } catch (IOException ioe) {
                            // dev stays null here, so probe returns null.
                            LOG.log(Level.WARNING, "Unable to create target pathset for " + identifier, ioe);
                        }
                    }
                }
            // Also null when the parent is not a Device or its driver lacks MpIoctlSupport.
            return dev;
        }

        private static int getVirtualTargetID(ScsiTarget.Properties properties) {
            int vTarget = properties.getTargetID();
            if (OperatingSystem.getInstance().isWindows()) {
                // On Windows the target ID is shifted up 8 bits and the low 4 bits of the bus
                // number fill the bottom: target 3 on bus 1 gives (3 << 8) | 1 = 769, and bus 17
                // also gives 769 because 17 & 0x0F = 1. On other systems the target ID is used as
                // is.
                vTarget = (vTarget << 8) |
                          (properties.getBusNumber() & 0x0F);
            }

            return vTarget;
        }

        private static int getVirtualTargetID(ScsiDevice.Properties properties) {
            // Same rule for a LUN's properties, with the target ID cast to int first.
            int vTarget = (int)properties.getTargetID();
            if (OperatingSystem.getInstance().isWindows()) {
                vTarget = (vTarget << 8) |
                          (properties.getBusNumber() & 0x0F);
            }

            return vTarget;
        }

        public void deviceConnected(DeviceEvent de) {
            Object source = de.getSource();
            Device device = de.getDevice();
            // Only events whose source is an MpScsiTarget and whose device is a ScsiDevice are
            // handled; all others are ignored.
            if (source instanceof MpScsiTarget && device instanceof ScsiDevice) {
                MpScsiTarget target = (MpScsiTarget)source;
                ScsiDevice sd = (ScsiDevice)device;
                // Copy, add and swap in a new unmodifiable list, so earlier readers keep their
                // snapshot.
                List<ScsiDevice> luns = new ArrayList<ScsiDevice>(target.luns);
                luns.add(sd);
                target.luns = Collections.unmodifiableList(luns);

                try {
                    int targetID = getVirtualTargetID(sd.properties);
                    int lun = (int)sd.properties.getLun();
                    // Built from the target's path set using the LUN's own virtual target ID and
                    // LUN number; if this fails, the LUN stays in luns but has no map entry.
                    DataPathSetImpl paths = new DataPathSetImpl(target.pathSet, targetID, lun);
                    target.lunPathSets.put(sd, paths);
                    paths.attachSystemListener();
                } catch (IOException ioe) {
                    LOG.log(Level.WARNING, "Unable to create pathset for LUN at " +
                            device.getLocation(), ioe);
                }
            }
        }

        public void deviceDisconnected(DeviceEvent de) {
            Device dev = de.getDevice();
            Object src = de.getSource();
            // Two cases: the target itself removed, with a Device as source, or one of its LUNs
            // removed, with the target as source.
            if (dev instanceof MpScsiTarget && src instanceof Device) {
                // The MpScsiTarget managed by the driver was disconnected
                MpScsiTarget mpt = (MpScsiTarget)dev;
                // Once removed, a later probe with the same identifier builds a new target instead
                // of returning this one.
                TARGETS.remove(mpt);
                mpt.pathSet.detachSystemListener();
            } else if (src instanceof MpScsiTarget) {
                // An underlying LUN has been disconnected
                MpScsiTarget mpt = (MpScsiTarget)src;
                List<ScsiDevice> luns = new ArrayList<ScsiDevice>(mpt.luns);
                // remove(Object) drops the first equal element; if dev was never listed, nothing
                // changes.
                luns.remove(dev);
                mpt.luns = Collections.unmodifiableList(luns);

                DataPathSetImpl set = mpt.lunPathSets.remove(dev);
                // null when this LUN's path set was never created.
                if (set != null) set.detachSystemListener();
            }
        }
    }
}
