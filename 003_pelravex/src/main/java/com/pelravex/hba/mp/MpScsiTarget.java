/*
 * Presents a multipath path set as one SCSI target device and keeps its LUNs and their per-LUN
 * path sets up to date. The nested factory's probe runs only when the parent device's driver
 * offers multipath ioctls and has a provider. It reads the path set for the computed virtual
 * target and returns an existing target when one with the same identifier bytes on the same host
 * is already registered in the static TARGETS set. Otherwise it creates, registers and starts
 * listening on a new one. ADDED and REMOVED device events go to the factory. It rebuilds the LUN
 * list copy-on-write and attaches or detaches each LUN's path set. When the last LUN leaves, the
 * target is dropped from the registry.
 */
package com.pelravex.hba.mp;

import com.pelravex.system.OperatingSystem;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.scsi.ScsiDevice;
import com.pelravex.system.device.scsi.ScsiTarget;
import com.pelravex.system.event.DeviceEvent;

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
 * Defines a SCSI target that combines the paths of a multipath set into one device.
 */
final class MpScsiTarget extends Device implements MultipathedTarget
{
    /**
     * Path set for the whole target; its identifier bytes are the key probe uses to find an
     * existing target.
     */
    private final DataPathSetImpl pathSet;
    private final ScsiTarget.Properties properties;
    /**
     * Never changed in place: each add or remove installs a new unmodifiable list, so a list
     * returned by getLuns stays a fixed snapshot.
     */
    private List<ScsiDevice> luns = Collections.emptyList();
    /**
     * Filled by deviceConnected and emptied by deviceDisconnected; a LUN whose path set could not
     * be created has no entry here.
     */
    private Map<ScsiDevice, DataPathSetImpl> lunPathSets =
        Collections.synchronizedMap(new HashMap<>());
    private static Logger LOG = Logger.getLogger("com.pelravex.hba.mp.MpScsiTarget");

    MpScsiTarget(
        Device parent,
        SystemObject.Handle handle,
        ScsiTarget.Properties properties,
        DataPathSetImpl pathSet
    )
    {
        super(parent, handle, properties.getProductID(), properties);

        this.properties = properties;
        this.pathSet = pathSet;
    }

    public List<ScsiDevice> getLuns()
    {
        return luns;
    }

    public String getName()
    {
        // The name comes from the path set's string form, not from the properties.
        return pathSet.toString();
    }

    public String getLocation()
    {
        // For bus 0 and target 5 this gives "Bus: 0 Target ID: 5".
        return "Bus: " + properties.getBusNumber() +
                " Target ID: " + properties.getTargetID();
    }

    public String getDeviceType()
    {
        return "SCSI Target";
    }

    public String getInterfaceType() { return "SCSI"; }

    public ScsiTarget.Properties getProperties()
    {
        return properties;
    }

    public String getRevision()
    {
        return properties.getRevision();
    }

    public String getVendorName()
    {
        return properties.getVendorID();
    }

    public DataPathSet getPathSet()
    {
        return pathSet;
    }

    public DataPathSet getPathSet( ScsiDevice lun )
    {
        // Only LUNs whose virtual parent is this target are accepted; a LUN of this target with no
        // entry gets null.
        if( lun.getVirtualParent() == this )
        {
            return lunPathSets.get( lun );
        }
        else
        {
            throw new IllegalArgumentException( "Invalid lun: " + lun.getName() );
        }
    }

    protected final void processDeviceEvent( DeviceEvent de )
    {
        switch( de.getType() )
        {
            case ADDED:
                Factory.deviceConnected( de );
                break;

            case REMOVED:
                Factory.deviceDisconnected( de );
                break;

            default:
                break;
        }

        // The factory bookkeeping runs first, so the LUN list and path sets are already updated
        // when the superclass handles the event.
        super.processDeviceEvent( de );
    }

    protected static class Factory extends SystemObject.Factory
    {
        /**
         * Shared by every probe. A target is added when created and removed only when its last LUN
         * disconnects.
         */
        static final Set<MpScsiTarget> TARGETS = new HashSet<MpScsiTarget>();

        protected final SystemObject probe(
            SystemObject parent,
            SystemObject.Handle handle,
            SystemObject.Properties props
        )
        {
            // Throws ClassCastException if props is not a ScsiTarget.Properties.
            ScsiTarget.Properties properties = (ScsiTarget.Properties)props;
            MpScsiTarget dev = null;

            if( parent instanceof Device )
            {
                DeviceDriver driver = ((Device)parent).getDriver();

                if( driver instanceof MpIoctlSupport )
                {
                    MpIoctlSupport mpio = (MpIoctlSupport)driver;

                    // A driver with multipath support but no provider yields no target.
                    if( mpio.getMpProvider() == null ) return null;

                    try
                    {
                        int vTarget =
                            getVirtualTargetID( parent.getOperatingSystem(), properties );
                        MultipathIoctl pathSetIoctl =
                            DataPathSetImpl.getPathSet( mpio, vTarget );
                        byte[] id = pathSetIoctl.asPathSet().getIdentifier();

                        // Several physical paths to one path set on the same host resolve to the
                        // same target, and no second path set is built.
                        for( MpScsiTarget t : TARGETS )
                        {
                            if( Arrays.equals( id, t.pathSet.getIdentifier() ) &&
                                parent.getHost().equals( t.getHost() ) )
                            {
                                return t;
                            }
                        }

                        DataPathSetImpl paths = new DataPathSetImpl( mpio, pathSetIoctl );

                        dev = new MpScsiTarget( (Device)parent, handle, properties, paths );
                        TARGETS.add( dev );
                        // The listener is attached only after the target is registered.
                        paths.attachSystemListener();
                    }
                    catch( IOException ioe )
                    {
                        // On IOException dev stays null, so probe returns null and nothing is
                        // registered.
                        LOG.log(
                            Level.WARNING,
                            "Unable to create target pathset for " + handle,
                            ioe
                        );
                    }
                }
            }

            return dev;
        }

        private static int getVirtualTargetID
        (
            OperatingSystem os,
            ScsiTarget.Properties properties
        )
        {
            int vTarget = properties.getTargetID();

            // Example: target 3 on bus 2 gives (3<<8)|2 = 770; only the low 4 bits of the bus are
            // kept, so bus 18 also gives 770.
            if( os.isWindows() )
            {
                // On Windows, for scsi devices, the virtual target is (target<<8)|bus.
                vTarget = (vTarget << 8) | (properties.getBusNumber() & 0x0F);
            }

            return vTarget;
        }

        private static int getVirtualTargetID
        (
            OperatingSystem os,
            ScsiDevice.Properties properties
        )
        {
            // Same computation as for a target, applied to a LUN's own properties after narrowing
            // the target ID to int.
            int vTarget = (int)properties.getTargetID();

            if( os.isWindows() )
            {
                vTarget = (vTarget << 8) | (properties.getBusNumber() & 0x0F);
            }

            return vTarget;
        }

        static void deviceConnected( DeviceEvent de )
        {
            Object source = de.getSource();
            Device device = de.getDevice();

            if( source instanceof MpScsiTarget && device instanceof ScsiDevice )
            {
                MpScsiTarget target = (MpScsiTarget)source;
                ScsiDevice sd = (ScsiDevice)device;
                // Copy, append, then publish as a new unmodifiable list.
                List<ScsiDevice> luns = new ArrayList<ScsiDevice>( target.luns );

                luns.add( sd );
                target.luns = Collections.unmodifiableList( luns );

                try
                {
                    int targetID = getVirtualTargetID(
                        sd.getOperatingSystem(),
                        sd.properties
                    );
                    int lun = (int)sd.properties.getLun();
                    // The LUN's path set is derived from the target's path set plus this LUN's
                    // virtual target and LUN number.
                    DataPathSetImpl paths =
                        new DataPathSetImpl( target.pathSet, targetID, lun );

                    target.lunPathSets.put( sd, paths );
                    paths.attachSystemListener();
                }
                catch( IOException ioe )
                {
                    // The LUN has already been added to luns, so it stays listed but getPathSet
                    // returns null for it.
                    LOG.log(
                        Level.WARNING,
                        "Unable to create pathset for LUN at " + device.getLocation(),
                        ioe
                    );
                }
            }
        }

        static void deviceDisconnected( DeviceEvent de )
        {
            Device dev = de.getDevice();
            Object src = de.getSource();

            if( src instanceof MpScsiTarget )
            {
                MpScsiTarget mpt = (MpScsiTarget)src;
                List<ScsiDevice> luns = new ArrayList<ScsiDevice>( mpt.luns );

                // Removal is by equality; an unknown device leaves the list as it was.
                luns.remove( dev );
                mpt.luns = Collections.unmodifiableList( luns );

                DataPathSetImpl set = (DataPathSetImpl)mpt.lunPathSets.remove( dev );

                // Null when no path set was recorded for this LUN, e.g. when its creation failed.
                if( set != null ) set.detachSystemListener();

                // Once the last LUN is gone, the target leaves the registry, so a later probe
                // builds a fresh target and path set.
                if( luns.isEmpty() )
                {
                    TARGETS.remove( mpt );
                    mpt.pathSet.detachSystemListener();
                }
            }
        }
    }
}
