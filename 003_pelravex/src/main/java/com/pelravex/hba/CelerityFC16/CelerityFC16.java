/*
 * Describes one PCI adapter family. Loading the class registers it with DefaultFactory under its
 * vendor, device and three subsystem IDs, and registers a ChannelLinker with DualFlash for
 * FC164E_SUBSYSTEM_ID, the only model hasDualChips accepts. On that model the two chips are told
 * apart by the parent bridge. The bridge's device number gives the chip ordinal, which offsets the
 * channel number, and the bridge's bus number gives the token that isSibling compares. The same
 * model wraps its flash in a DualFlash delegate and resets that delegate when the flash becomes
 * inaccessible. The NVRAM is a CommonNvRam variant that rejects 16Gb rate with arbitrated loop.
 */
package com.pelravex.hba.CelerityFC16;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoSerialBusController;
import com.pelravex.hba.CelerityFC;
import com.pelravex.hba.ChannelLinker;
import com.pelravex.hba.flash.DefaultFlash;
import com.pelravex.hba.flash.DualFlash;
import com.pelravex.hba.nvram.FibreNvRam;
import com.pelravex.hba.nvram.InvalidDataException;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PcieProperties;
import com.pelravex.system.device.pci.PciePropertySupport;
import com.pelravex.system.event.FlashEvent;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

class CelerityFC16
    extends AttoSerialBusController
    implements PciePropertySupport
{
    /**
     * This is the <tt>VendorID</tt> of the Celerity FC-16 product family.
     */
    public static final int VENDOR_ID
        = 0x117C;

    /**
     * This is the <tt>DeviceID</tt> used by the Celerity FC-16 product family.
     */
    public static final int DEVICE_ID
        = 0x0064;

    /**
     * This is the <tt>SubsystemID</tt> used by the Celerity FC-161E
     * model HBA.
     */
    public static final int FC161E_SUBSYSTEM_ID
        = 0x0063;

    /**
     * This is the <tt>SubsystemID</tt> used by the Celerity FC-162E
     * model HBA.
     */
    public static final int FC162E_SUBSYSTEM_ID
        = 0x0064;

    /**
     * This is the <tt>SubsystemID</tt> used by the Celerity FC-164E
     * model HBA.
     */
    public static final int FC164E_SUBSYSTEM_ID
        = 0x0065;

    /**
     * Holds one fixed tag plus one "pci<vendor>,<subsystem>" entry per model. Integer.toHexString
     * gives lowercase hex with no zero padding, so 0x0063 becomes "63".
     */
    private static final List<String> CLASS_IDENTIFIERS =
        Arrays.asList("ATTO,CelerityFC16",
		      "pci" + Integer.toHexString(VENDOR_ID) + "," +
		      Integer.toHexString(FC161E_SUBSYSTEM_ID),
		      "pci" + Integer.toHexString(VENDOR_ID) + "," +
		      Integer.toHexString(FC162E_SUBSYSTEM_ID),
		      "pci" + Integer.toHexString(VENDOR_ID) + "," +
		      Integer.toHexString(FC164E_SUBSYSTEM_ID));

    static
    {
        int[] ssids = new int[] { FC161E_SUBSYSTEM_ID, FC162E_SUBSYSTEM_ID,
                                  FC164E_SUBSYSTEM_ID };
        DefaultFactory.register(VENDOR_ID, DEVICE_ID, ssids, CelerityFC16.class);
        // Forwards to the private static helpers, so DualFlash can pair chips from a bare
        // PciDevice without needing an instance of this class.
        ChannelLinker linker = new ChannelLinker() {
            public int getDeviceOrdinal(PciDevice dev) {
                return CelerityFC16.getDeviceOrdinal(dev);
            }
            public Object getSharedToken(PciDevice dev) {
                return CelerityFC16.getSharedToken(dev);
            }
        };
        // Only the dual-chip subsystem ID gets a linker, which matches hasDualChips.
        DualFlash.registerLinker(VENDOR_ID, DEVICE_ID, FC164E_SUBSYSTEM_ID,
                                 linker);
    }

    /**
     * The adapter name comes from getAdapterName, which yields null for a subsystem ID outside the
     * three known ones.
     */
    protected CelerityFC16(Device parent,
                           SystemObject.Handle handle,
                           PciDevice.Properties properties)
    {
        super(parent,
              handle,
              getAdapterName(properties),
              properties,
              CLASS_IDENTIFIERS);
    }

    /**
     * For the dual-chip model, the value is recomputed on each call from the parent bridge.
     * Ordinal 0 keeps the base number and ordinal 1 adds 2, so base 1 on the second chip gives 3.
     * An unknown ordinal gives -1. Every other model uses the base number.
     */
    @Override
    public int getChannelNumber()
    {
        switch (properties.getSubSystemID()) {
        case FC164E_SUBSYSTEM_ID: {
            switch (getDeviceOrdinal(this)) {
            case 0: return (super.getChannelNumber());
            case 1: return (super.getChannelNumber() + 2);
            default:return (-1);
            }
        }
        default: {
            return (super.getChannelNumber());
        }
        }
    }

    /**
     * On the dual-chip model, two devices are siblings only if they have the same subsystem ID and
     * the same runtime class, and their parent-bridge bus tokens are non-null and equal. A device
     * without a PCI parent is never a sibling here.
     */
    @Override
    public boolean isSibling(PciDevice device)
    {
        if (hasDualChips()) {
            if ((device.properties.getSubSystemID() ==
                 properties.getSubSystemID()) &&
                (device.getClass().equals(getClass()))) {
                Object t1 = getSharedToken(this);
                Object t2 = getSharedToken(device);
                return (t1 != null && t1.equals(t2));
            }
            return (false);
        }
        return (super.isSibling(device));
    }

    /**
     * An <tt>Interface</tt> containing additional information relevant to all
     * <tt>PCI Express Devices</tt>.
     *
     * @throws IOException if an <tt>I/O</tt> <tt>Exception</tt> occurs during
     * operation.
     */
    @Override
    public PcieProperties getPcieProperties()
        throws IOException
    {
        return (super.getPcieProperties());
    }

    /**
     * Returns the <tt>AttoHBAFamily</tt> to which this <tt>HBA</tt>
     * belongs, which is {@link AttoHBAFamily#CELERITY_FC16}.
     *
     * @return the <tt>HBA</tt>'s {@link AttoHBAFamily}.
     */
    @Override
    public AttoHBAFamily getAdapterFamily()
    {
        return (AttoHBAFamily.CELERITY_FC16);
    }

    /**
     * Overrides the base NVRAM so that device discovery, PCI memory write and latency timer report
     * unsupported, and it offers 2/4/8/16Gb plus AUTO.
     */
    @Override
    protected NvRam createNvRam(AttoHBADriver driver)
        throws NvRamException
    {
        return (new CelerityFC.CommonNvRam(driver) {
                private final FibreNvRam.DataRate[] DATA_RATE_SUPPORT = new FibreNvRam.DataRate[]
                  {
                    FibreNvRam.DataRate.TWO_GIG,
                    FibreNvRam.DataRate.FOUR_GIG,
                    FibreNvRam.DataRate.EIGHT_GIG,
                    FibreNvRam.DataRate.SIXTEEN_GIG,
                    FibreNvRam.DataRate.AUTO,
                  };

                @Override
                public boolean supportsDeviceDiscovery() {
                    return false;
                }
                @Override
                public FibreNvRam.DataRate[] getDataRateOptions() {
                    return DATA_RATE_SUPPORT;
                }
                @Override
                public boolean supportsPciMemoryWrite() {
                    return (false);
                }
                @Override
                public boolean supportsPciLatencyTimer() {
                    return (false);
                }
                @Override
                protected void validate()
                    throws InvalidDataException
                {
                    // The check runs only when both settings are supported. The 16Gb and
                    // ARBITRATED_LOOP pair throws before super.validate, so the base checks are
                    // not reached for it.
                    if (supportsDataRate() && supportsConnectionMode()) {
                        if ((getDataRate() == FibreNvRam.DataRate.SIXTEEN_GIG) &&
                            (getConnectionMode() ==
                             FibreNvRam.ConnectionMode.ARBITRATED_LOOP)) {
                            throw new InvalidDataException
                              ("Arbitrated Loop cannot be used in 16Gb mode");
                        }
                    }
                    super.validate();
                }
            });
    }

    /**
     * Creates and returns a <tt>Flash</tt> for this <tt>HBA</tt>.
     *
     * @param driver the <tt>AttoHBADriver</tt> associated with the
     * <tt>HBA</tt>.
     *
     * @return a <tt>Flash</tt>.
     *
     * @throws FlashException if a <tt>Flash</tt> cannot be created.
     */
    @Override
    protected Flash createFlash(AttoHBADriver driver)
        throws FlashException
    {
        int index = -1;
        Flash flash = (super.createFlash(driver, createCompatibleIDs(), index));

        // The cast requires super.createFlash to have returned a DefaultFlash. The Flash used is
        // whatever DualFlash.initDelegate returns.
        if (hasDualChips()) {
            return (DualFlash.initDelegate(this, (DefaultFlash)flash));
        }
        return (flash);
    }

    @Override
    protected void fireFlashInaccessible(FlashEvent fe)
    {
        // The delegate is reset with null before listeners are told. A FlashException is only
        // printed and does not stop the notification.
        if (hasDualChips()) {
            try {
                DualFlash.initDelegate(this, null);
            } catch (FlashException e) {
                e.printStackTrace();
            }
        }
        super.fireFlashInaccessible(fe);
    }

    private boolean hasDualChips() {
        int ssid = properties.getSubSystemID();
        return (ssid == FC164E_SUBSYSTEM_ID);
    }

    /**
     * Bridge device number 0 maps to 0 and 1 maps to 1. Any other number, or a non-PCI parent,
     * gives -1.
     */
    private static int getDeviceOrdinal(PciDevice dev) {
        PciDevice bridge = getParentBridge(dev);
        if (bridge == null) {
            return (-1);
        }

        switch (bridge.properties.getDeviceNumber()) {
        case (0): return (0);
        case (1): return (1);
        default:  return (-1);
        }
    }

    /**
     * The token is the bridge's bus number as a Long, so bus 5 gives 5L. Two channels whose
     * bridges sit on the same bus get equal tokens. The method returns null after the warning.
     */
    private static Long getSharedToken(PciDevice channel) {
        PciDevice bridge = getParentBridge(channel);
        if (bridge == null) {
            System.err.printf("WARNING: %s parent is NOT a PCI device!",
                              channel.getClass().getSimpleName());
            return (null);
        }
        int bus = bridge.properties.getBusNumber();
        return ((long) bus);
    }

    /**
     * An absent parent also yields null, because instanceof is false for null.
     */
    private static PciDevice getParentBridge(PciDevice channel) {
        Object parent = channel.getPhysicalParent();
        if (parent instanceof PciDevice) {
            return ((PciDevice)parent);
        }
        return (null);
    }

    /**
     * Returns null for any subsystem ID other than the three listed.
     */
    private static final String getAdapterName(PciDevice.Properties properties)
    {
        switch (properties.getSubSystemID()) {
        case (CelerityFC16.FC161E_SUBSYSTEM_ID): {
            return ("Celerity FC-161E");
        }
        case (CelerityFC16.FC162E_SUBSYSTEM_ID): {
            return ("Celerity FC-162E");
        }
        case (CelerityFC16.FC164E_SUBSYSTEM_ID): {
            return ("Celerity FC-164E");
        }
        }
        return (null);
    }

}
