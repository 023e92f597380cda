package com.pelravex.hba.CelerityFC_DX2;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoSerialBusController;
import com.pelravex.hba.ChannelLinker;
import com.pelravex.hba.flash.DefaultFlash;
import com.pelravex.hba.flash.DualFlash;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.event.FlashEvent;

import java.util.Arrays;
import java.util.List;

public class CelerityFC_DX2
    extends AttoSerialBusController
{
    /**
     * This is the <tt>VendorID</tt> of this product family.
     */
    public static final int VENDOR_ID
        = 0x15BC;

    /**
     * This is the <tt>DeviceID</tt> of this product family.
     */
    public static final int DEVICE_ID
        = 0x0101;

    /**
     * This is the second <tt>DeviceID</tt> of this product family.
     */
    public static final int DEVICE_ID2 = 0x100;

    /**
     * This is the <tt>SubsystemID</tt> used by the Celerity FC-22XH model
     * HBA.
     */
    public static final int FC22XH_SUBSYSTEM_ID
        = 0x001D;

    /**
     * This is the <tt>SubsystemID</tt> used by the Celerity FC-22XS model
     * HBA.
     */
    public static final int FC22XS_SUBSYSTEM_ID
        = 0x0020;

    /**
     * This is the <tt>SubsystemID</tt> used by the Celerity FC-24XS model
     * HBA.
     */
    public static final int FC24XS_SUBSYSTEM_ID
        = 0x001E;

    /**
     * This is the <tt>SubsystemID</tt> used by the Celerity FC-24XL model
     * HBA.
     */
    public static final int FC24XL_SUBSYSTEM_ID
        = 0x0021;

    /**
     * Identifiers use "pci117c" and unpadded lower-case hex, e.g. "pci117c,1d" for the FC-22XH.
     */
    private final static List<String> CLASS_IDENTIFIERS =
        Arrays.asList("ATTO,CelerityFC_DX2",
		      "pci117c," +
		      Integer.toHexString(FC22XH_SUBSYSTEM_ID),
		      "pci117c," +
		      Integer.toHexString(FC22XS_SUBSYSTEM_ID),
		      "pci117c," +
		      Integer.toHexString(FC24XS_SUBSYSTEM_ID),
		      "pci117c," +
		      Integer.toHexString(FC24XL_SUBSYSTEM_ID));

    static
    {
        // All four subsystem IDs are registered under DEVICE_ID only; just the two dual-chip
        // models get the ChannelLinker.
        int[] ssids = new int[] { FC22XH_SUBSYSTEM_ID,
                                  FC22XS_SUBSYSTEM_ID,
                                  FC24XS_SUBSYSTEM_ID,
                                  FC24XL_SUBSYSTEM_ID };
        DefaultFactory.register(VENDOR_ID, DEVICE_ID, ssids, CelerityFC_DX2.class);
        ChannelLinker linker = new ChannelLinker() {
            public int getDeviceOrdinal(PciDevice dev) {
                return CelerityFC_DX2.getDeviceOrdinal(dev);
            }
            public Object getSharedToken(PciDevice dev) {
                return CelerityFC_DX2.getSharedToken(dev);
            }
        };
        DualFlash.registerLinker(VENDOR_ID, DEVICE_ID,
                                 FC24XS_SUBSYSTEM_ID, linker);
        DualFlash.registerLinker(VENDOR_ID, DEVICE_ID,
                                 FC24XL_SUBSYSTEM_ID, linker);
    }

    /**
     * Fixed at construction from the subsystem ID and the PCI device number.
     */
    private final int channel;

    protected CelerityFC_DX2(Device parent,
                             SystemObject.Handle handle,
                             PciDevice.Properties properties)
    {
        super(parent,
              handle,
              getAdapterName(properties),
              properties,
              CLASS_IDENTIFIERS);

        // Only an FC-24XS or FC-24XL at PCI device 6 takes the else branch, e.g. base channel 0
        // becomes 2.
        int ssid = properties.getSubSystemID();
        if ((ssid != FC24XS_SUBSYSTEM_ID) &&
            (ssid != FC24XL_SUBSYSTEM_ID) ||
            (properties.getDeviceNumber() != 6)) {
            channel = super.getChannelNumber();
        } else {
            channel = super.getChannelNumber() + 2;
        }
    }

    /**
     * Returns the channel number associated with this
     * <tt>CelerityFC_DX2</tt>. On dual-chip models the channels of the
     * second chip (PCI device 6) are offset by 2.
     *
     * @return the <tt>CelerityFC_DX2</tt>'s Channel number.
     */
    @Override
    public int getChannelNumber() {
        return (this.channel);
    }

    /**
     * Returns the <tt>AttoHBAFamily</tt> to which this
     * <tt>CelerityFC_DX2</tt> belongs, which is
     * {@link AttoHBAFamily#CELERITY_FC}.
     *
     * @return the <tt>HBA</tt>'s {@link AttoHBAFamily}.
     */
    @Override
    public AttoHBAFamily getAdapterFamily()
    {
        return (AttoHBAFamily.CELERITY_FC);
    }

    /**
     * A method for comparing two <tt>PciDevice</tt>s. On dual-chip models
     * two <tt>PciDevice</tt>s are considered "siblings" if they are on the
     * same PCI bus; otherwise the default comparison is used.
     *
     * @param device the <tt>PciDevice</tt> to compare with
     * <code>this</code> <tt>PciDevice</tt>.
     *
     * @return <code>true</code> if <code>this</code> <tt>PciDevice</tt> and
     * <i>device</i> are siblings, and <code>false</code> otherwise.
     */
    @Override
    public boolean isSibling(PciDevice device) {

        // If we're an FC-24XX then siblings share the same bus
        int ssid = this.properties.getSubSystemID();
        // Only the bus number is compared here; the other device's class and subsystem ID are not
        // checked.
        if ((ssid == FC24XS_SUBSYSTEM_ID) || (ssid == FC24XL_SUBSYSTEM_ID)) {
            return (this.properties.getBusNumber() ==
                    device.properties.getBusNumber());
        }
        // Otherwise, default to standard way
        return (super.isSibling(device));
    }


    @Override
    protected NvRam createNvRam(AttoHBADriver driver)
        throws NvRamException
    {
        return (new DX2_NvRam(driver));
    }

    protected Flash createFlash(AttoHBADriver driver)
        throws FlashException
    {
        Flash flash = (super.createFlash(driver, createCompatibleIDs(), -1));

        // For HBAs with two chips, the flash is wrapped in a
        // shared DualFlash delegate

        if (hasDualChips()) {
            // The cast assumes the base call returned a DefaultFlash.
            return (DualFlash.initDelegate(this,
                                           (DefaultFlash)flash));
        }
        // Otherwise, the regular flash
        return (flash);
    }

    @Override
    protected void fireFlashInaccessible(FlashEvent fe)
    {
        // Resets the shared delegate before listeners are told. A failed reset is only printed,
        // and the event is still fired.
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
        return (ssid == FC24XS_SUBSYSTEM_ID ||
                ssid == FC24XL_SUBSYSTEM_ID);
    }

    /**
     * PCI device 4 is the first chip and device 6 the second; any other device number gives -1.
     */
    private static int getDeviceOrdinal(PciDevice dev) {
        switch (dev.properties.getDeviceNumber()) {
        case (4): return (0);
        case (6): return (1);
        default:  return (-1);
        }
    }

    /**
     * The token packs bus and function, e.g. bus 3, function 1 gives 0x30001. Both chips on one
     * bus with the same function share it.
     */
    private static Long getSharedToken(PciDevice channel) {
        int bus = channel.properties.getBusNumber();
        int fnc = channel.properties.getFunctionNumber();
        return ((long)((bus << 16) | fnc));
    }

    /**
     * Returns null for any other subsystem ID; the factory registers only these four.
     */
    private static final String getAdapterName(PciDevice.Properties properties)
    {
        switch (properties.getSubSystemID()) {
        case (CelerityFC_DX2.FC22XH_SUBSYSTEM_ID): {
            return ("Celerity FC-22XH");
        }
        case (CelerityFC_DX2.FC22XS_SUBSYSTEM_ID): {
            return ("Celerity FC-22XS");
        }
        case (CelerityFC_DX2.FC24XS_SUBSYSTEM_ID): {
            return ("Celerity FC-24XS");
        }
        case (CelerityFC_DX2.FC24XL_SUBSYSTEM_ID): {
            return ("Celerity FC-24XL");
        }
        }
        return (null);
    }

}
