/*
 * Joins the two channels of one adapter into a single flash, so that firmware checks and writes
 * reach both chips. A static device listener puts each connected AttoHBA device into slot 0 or 1
 * of a shared instance. The ChannelLinker registered for the device's vendor, device and subsystem
 * IDs gives the slot and a shared token. initDelegate then sets the primary or secondary delegate
 * flash on that same instance. registerLinker must run before a device connects for it to be
 * linked, and both delegates must be set before checkExtracted or write can succeed.
 */
package com.pelravex.hba.flash;

import com.pelravex.hba.AttoHBA;
import com.pelravex.hba.ChannelLinker;
import com.pelravex.system.device.DeviceManager;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.event.DeviceEvent;
import com.pelravex.system.event.DeviceListener;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Level;

/**
 * A <code>DualFlash</code> provides a single logical interface for two such
 * instances and insures all corresponding write operations are performed
 * sequentially.
 */
public class DualFlash
    extends AbstractFlash
{

    // Linker table.  The linker class is evaluated whenever a device
    // is connected/disconnected.  If the linker class does not live in
    // this registry, it may not be given dual-flash capabilities.
    private static final ConcurrentMap<Long, ChannelLinker> LINKERS;

    /**
     * Maps a linker's shared token to the one DualFlash that both channels use; entries are added
     * by createIfAbsent and removed once both device slots are empty.
     */
    private static final ConcurrentMap<Object, DualFlash> INSTANCES;

    static {
        DeviceManager devman = DeviceManager.getInstance();
        // Only AttoHBA devices are forwarded to the static handlers; other devices never touch the
        // linker or instance tables.
        devman.addDeviceListener(new DeviceListener() {
            public void deviceConnected(DeviceEvent de) {
                if (de.getDevice() instanceof AttoHBA) {
                    DualFlash.deviceConnected(de);
                }
            }

            public void deviceDisconnected(DeviceEvent de) {
                if (de.getDevice() instanceof AttoHBA) {
                    DualFlash.deviceDisconnected(de);
                }
            }
        }, false);

        LINKERS    = new ConcurrentHashMap<>();
        INSTANCES  = new ConcurrentHashMap<>();
    }

    /**
     * The first linker registered for an ID triple is kept; a later one for the same packed token
     * is not stored and is only logged as severe, with a new FlashException supplying the stack
     * trace.
     */
    public static void registerLinker(
        int vid, int did, int ssid, ChannelLinker c)
    {
        long lid = getLinkerToken(vid, did, ssid);
        if (LINKERS.putIfAbsent(lid, c) != null) {
            LOG.log(Level.SEVERE,
                    "Linker already registered for dual flash",
                    new FlashException());
        }
    }

    /**
     * Slot 0 holds the primary channel's device and slot 1 the secondary's, indexed by the
     * linker's ordinal; compareAndSet keeps at most one device per slot.
     */
    private final AtomicReferenceArray<AttoHBA> devices;
    private volatile AbstractFlash f1;
    private volatile AbstractFlash f2;

    /**
     * Creates a new instance.
     */
    private DualFlash(AttoHBA device)
    {
        // The compatible ID comes from whichever device built this instance; if createIfAbsent
        // loses the race, the instance is dropped.
        super(device.getCompatibleID());
        devices = new AtomicReferenceArray<AttoHBA>(2);
    }

    /**
     * Returns the shared instance for both chips, with the delegate stored by ordinal; a second
     * call for the same ordinal replaces the earlier delegate. The cast below throws
     * ClassCastException for an AttoHBA that is not a PciDevice.
     */
    public static DualFlash initDelegate(AttoHBA device,
                                         AbstractFlash delegate)
        throws FlashException
    {
        PciDevice pci = (PciDevice) device;
        ChannelLinker cl = getLinker(pci);
        if (cl != null) {
            DualFlash flash = createIfAbsent(cl, pci);

            switch (cl.getDeviceOrdinal(pci)) {
            case 0:
                if (flash != null) {
                    flash.f1 = delegate;
                } else {
                    throw new FlashException(
                        "Unable to create composite flash for primary chip");
                }
                break;

            case 1:
                if (flash != null) {
                    flash.f2 = delegate;
                } else {
                    throw new FlashException(
                        "Unable to create composite flash for secondary chip");
                }
                break;

            default:
                throw new FlashException(
                    "Unexpected device structure for " + device.getName());
            }

            return flash;
        } else {
            throw new FlashException(
                device.getName() +
                " is not registered for composite " +
                "flash access");
        }
    }

    /**
     * Calling getFlash on each device may throw FlashException; that is logged and reported as
     * false rather than propagated.
     */
    public boolean isAccessible()
    {
        try {
            final AttoHBA d0 = devices.get(0);
            final AttoHBA d1 = devices.get(1);
            if (d0 == null || d1 == null) {
                return false;
            }
            d0.getFlash();
            d1.getFlash();

            final Flash f1 = this.f1;
            final Flash f2 = this.f2;
            return f1 != null && f1.isAccessible() &&
                   f2 != null && f2.isAccessible();
        } catch (FlashException fe) {
            LOG.log(Level.WARNING,
                "The flash is not accessible for one of the channels", fe);
            return false;
        }
    }

    /**
     * {@inheritDoc}
     *
     * @return
     *        The current version, or <code>null</code> if
     *        neither chip is available.
     */
    public String getVersion()
        throws IOException
    {
        // Reads only the primary's version while it is set, falling back to the secondary only
        // when the primary delegate is null; the two versions are never compared.
        Flash flash = f1;
        if (flash != null) {
            return flash.getVersion();
        } else {
            flash = f2;
            if (flash != null) {
                return flash.getVersion();
            } else {
                return null;
            }
        }
    }

    /**
     * The same extracted data is checked against both delegates, primary first, so a rejection by
     * the primary stops the secondary from being checked.
     */
    protected void checkExtracted(FlashData data)
        throws FlashException
    {
        initDevices();

        AbstractFlash flash2 = this.f1;
        if (flash2 != null) {
            flash2.checkExtracted(data);
            flash2 = this.f2;
            if (flash2 != null) {
                flash2.checkExtracted(data);
            } else {
                throw new FlashException(
                    "The secondary flash chip is inaccessible");
            }
        } else {
            throw new FlashException(
                "The primary flash chip is inaccessible");
        }
    }

    /**
     * Triggers the lazy flash init of both attached devices.
     */
    private void initDevices()
        throws FlashException
    {
        final AttoHBA d0 = devices.get(0);
        final AttoHBA d1 = devices.get(1);
        if (d0 == null || d1 == null) {
            throw new FlashException("A flash chip device is not attached");
        }
        d0.getFlash();
        d1.getFlash();
    }

    /**
     * {@inheritDoc}
     */
    protected void write(FlashData data)
        throws IOException
    {
        // Both devices must be attached, or this throws before any chip is written.
        initDevices();

        AbstractFlash primary = this.f1;
        AbstractFlash secondary = this.f2;
        if (primary == null) {
            throw new FlashException(
                "The primary flash chip is inaccessible");
        } else if (secondary == null) {
            throw new FlashException(
                "The secondary flash chip is inaccessible");
        } else {
            // The secondary gets its own FlashData, built from data before the primary write runs.
            // If the primary write throws, the secondary is not written, which can leave the chips
            // out of step.
            FlashData clone = new FlashData(data);
            primary.write(data);
            secondary.write(clone);
        }
    }

    /**
     * Returns null when there is no linker or no token. Otherwise putIfAbsent keeps the instance
     * from the first channel, and a later caller receives that one, discarding the DualFlash it
     * just built.
     */
    private static DualFlash createIfAbsent(ChannelLinker cl,
                                            PciDevice pci)
    {
        if (cl != null) {
            Object token = cl.getSharedToken(pci);
            if (token != null) {
                DualFlash flash = new DualFlash((AttoHBA) pci);
                DualFlash original;
                return (original = INSTANCES.putIfAbsent(
                    token, flash)) != null
                    ? original
                    : flash;
            }
        }

        return null;
    }

    private static void deviceConnected(DeviceEvent de)
    {
        PciDevice pci = (PciDevice) de.getDevice();
        ChannelLinker cl = getLinker(pci);
        if (cl != null) {
            DualFlash flash = createIfAbsent(cl, pci);

            // Attach this channel to its slot in the shared instance.
            final int ordinal = cl.getDeviceOrdinal(pci);
            // Attaching only succeeds into an empty slot. A duplicate connect or two devices
            // reporting the same ordinal is logged and leaves the slot unchanged; an ordinal
            // outside 0..1 makes the array throw IndexOutOfBoundsException.
            if (flash != null && !flash.devices.compareAndSet(
                ordinal, (AttoHBA) null, (AttoHBA) pci))
            {
                PciDevice.Properties p = pci.properties;
                LOG.severe(
                    String.format(
                        "Unable to attach device %d to flash at %d:%02x.%d",
                        ordinal,
                        p.getBusNumber(),
                        p.getDeviceNumber(),
                        p.getFunctionNumber()));
            }
        }
    }

    private static void deviceDisconnected(DeviceEvent de)
    {
        PciDevice pci = (PciDevice) de.getDevice();
        ChannelLinker cl = getLinker(pci);
        if (cl != null) {
            Object token = cl.getSharedToken(pci);
            if (token != null) {
                DualFlash flash = INSTANCES.get(token);
                if (flash == null) {
                    return;
                }

                // Detach this channel; the shared instance is dropped once
                // both channels are gone.
                final int ordinal = cl.getDeviceOrdinal(pci);
                // Detaching only clears the slot if it still holds this exact device, so a
                // different device in that slot stays attached.
                if (!flash.devices.compareAndSet(
                    ordinal, (AttoHBA) pci, (AttoHBA) null))
                {
                    PciDevice.Properties p = pci.properties;
                    LOG.severe(
                        String.format(
                            "Unable to detach device %d from flash at %d:%02x.%d",
                            ordinal,
                            p.getBusNumber(),
                            p.getDeviceNumber(),
                            p.getFunctionNumber()));
                }


                // Once both slots are empty, the instance and its delegates are dropped, so the
                // next connect creates a fresh DualFlash and initDelegate must set its delegates
                // again.
                if (flash.devices.get(0) == null &&
                    flash.devices.get(1) == null)
                {
                    INSTANCES.remove(token);
                }
            }
        }
    }

    private static ChannelLinker getLinker(PciDevice device)
    {
        final PciDevice.Properties pci = device.properties;

        int vid = pci.getVendorID();
        int did = pci.getDeviceID();
        int ssid = pci.getSubSystemID();
        return LINKERS.get(getLinkerToken(vid, did, ssid));
    }

    /**
     * Each ID is masked to 16 bits and packed vendor, device, subsystem from high to low. For
     * example, 0x117C, 0x0042 and 0x0001 give 0x117C00420001. Bits above 16 are discarded, so
     * 0x1117C and 0x117C give the same token.
     */
    private static Long getLinkerToken(int vid, int did, int ssid)
    {
        long val  = (0xFFFFL & vid);
        val <<= 16;
        val |= 0xFFFFL & did;
        val <<= 16;
        val |= 0xFFFFL & ssid;
        return val;
    }

    /**
     * Java serialization of a DualFlash is refused by throwing from this hook.
     */
    private void writeObject(ObjectOutputStream oos)
        throws IOException
    {
        throw new NotSerializableException();
    }

}
