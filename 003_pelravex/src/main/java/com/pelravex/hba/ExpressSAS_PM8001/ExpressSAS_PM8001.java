/*
 * Represents one PCIe controller chip of a family of SAS host adapters, matched by vendor, device
 * and subsystem IDs. The static initializer registers the class with the controller factory for
 * those IDs. It also registers a channel linker with DualFlash for the subsystems that carry two
 * chips on one card. Most behaviour branches on the subsystem ID: the adapter name, the NvRam
 * variant, the channel numbering and whether flash access goes through a DualFlash delegate. On
 * dual-chip cards the two chips are paired by the bus number of their parent PCI bridge and
 * ordered by that bridge's device number.
 */
package com.pelravex.hba.ExpressSAS_PM8001;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoMassStorageController;
import com.pelravex.hba.ChannelLinker;
import com.pelravex.hba.flash.DefaultFlash;
import com.pelravex.hba.flash.DualFlash;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.SasNvRam;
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

public class ExpressSAS_PM8001 extends AttoMassStorageController implements PciePropertySupport
{    
    public static final int     VENDOR_ID   = 0x117c;
    public static final int     DEVICE_ID   = 0x42;
    /**
     * A second device ID under the same vendor ID; getAdapterFamily and getDeviceOrdinal both
     * branch on it, and only H6F0GT is registered under it.
     */
    public static final int     DEVICE_ID_VANIR = 0x56;


    private static final int    H680_SUBSYSTEM_ID = 0x42;
    private static final int    H608_SUBSYSTEM_ID = 0x43;
    private static final int    H60F_SUBSYSTEM_ID = 0x44;
    private static final int    H6F0_SUBSYSTEM_ID = 0x45;
    private static final int    H644_SUBSYSTEM_ID = 0x46;
    private static final int    M608_SUBSYSTEM_ID = 0x4f;
    private static final int    M680_SUBSYSTEM_ID = 0x57;
    private static final int    M644_SUBSYSTEM_ID = 0x58;
    private static final int    W608_SUBSYSTEM_ID = 0x59;
    private static final int    W680_SUBSYSTEM_ID = 0x5a;
    private static final int    W644_SUBSYSTEM_ID = 0x5b;
    
    /**
     * Same numeric value as DEVICE_ID_VANIR, but it is compared against the subsystem ID, not the
     * device ID.
     */
    private static final int    H6F0GT_SUBSYSTEM_ID = 0x56;
    
    static {
        {   // Register default factory creation functions
            // Every single-device-ID subsystem goes to the factory under DEVICE_ID, so any of
            // these IDs builds this class.
            final int[] ssids = { H680_SUBSYSTEM_ID,
                                  H608_SUBSYSTEM_ID,
                                  H60F_SUBSYSTEM_ID,
                                  H6F0_SUBSYSTEM_ID,
                                  H644_SUBSYSTEM_ID,
                                  M608_SUBSYSTEM_ID,
                                  M680_SUBSYSTEM_ID,
                                  M644_SUBSYSTEM_ID,
                                  W608_SUBSYSTEM_ID,
                                  W680_SUBSYSTEM_ID,
                                  W644_SUBSYSTEM_ID, };
            AttoMassStorageController.DefaultFactory.register(VENDOR_ID, DEVICE_ID, ssids, ExpressSAS_PM8001.class);
        }

        // Hands DualFlash the ordinal and token logic so it can tell which chip of a dual card it
        // holds and which chips share a card.
        ChannelLinker linker = new ChannelLinker() {

            public int getDeviceOrdinal(PciDevice dev) {
                return ExpressSAS_PM8001.getDeviceOrdinal(dev);
            }

            public Object getSharedToken(PciDevice dev) {
                return ExpressSAS_PM8001.getSharedToken(dev);
            }
        };
        // Only the dual-chip subsystems get a linker, the same set that hasDualChips accepts.
        DualFlash.registerLinker(VENDOR_ID, DEVICE_ID, H60F_SUBSYSTEM_ID, linker);
        DualFlash.registerLinker(VENDOR_ID, DEVICE_ID, H6F0_SUBSYSTEM_ID, linker);

        {
            final int[] ssids = { H6F0GT_SUBSYSTEM_ID };
            // H6F0GT is registered apart from the rest because it is listed under DEVICE_ID_VANIR
            // rather than DEVICE_ID.
            AttoMassStorageController.DefaultFactory.register(VENDOR_ID, DEVICE_ID_VANIR, ssids, ExpressSAS_PM8001.class);
        }
        DualFlash.registerLinker(VENDOR_ID, DEVICE_ID_VANIR, H6F0GT_SUBSYSTEM_ID, linker);
        
    }

 // Sub system Ids                         Product
 // (H680)                                 ExpressSAS H680
 // (H608)                                 ExpressSAS H608
 // (H60F)                                 ExpressSAS H60F
 // (H6F0)                                 ExpressSAS H6F0
 // (H644)                                 ExpressSAS H644
 // (M608)                                 ExpressSAS M608
 // (M680)                                 ExpressSAS M680
 // (M644)                                 ExpressSAS M644
 // (W608)                                 ExpressSAS W608
 // (W680)                                 ExpressSAS W680
 // (W644)                                 ExpressSAS W644

    private static final List<String> CLASS_IDENTIFIERS = Arrays.asList(new String[] {
        "ATTO,ExpressSAS_PM8001"
        ,"pci"+Integer.toHexString(VENDOR_ID)+","+Integer.toHexString(H680_SUBSYSTEM_ID)
        ,"pci"+Integer.toHexString(VENDOR_ID)+","+Integer.toHexString(H608_SUBSYSTEM_ID)
        ,"pci"+Integer.toHexString(VENDOR_ID)+","+Integer.toHexString(H60F_SUBSYSTEM_ID)
        ,"pci"+Integer.toHexString(VENDOR_ID)+","+Integer.toHexString(H6F0_SUBSYSTEM_ID)
        ,"pci"+Integer.toHexString(VENDOR_ID)+","+Integer.toHexString(H644_SUBSYSTEM_ID)
        ,"pci"+Integer.toHexString(VENDOR_ID)+","+Integer.toHexString(M608_SUBSYSTEM_ID)
    });

    /**
     * Constructs device
     *
     * @param parent system object that is parent to this system object
     * @param handle handle used for identifying this system object
     * @param properties device properties
     */
    protected ExpressSAS_PM8001(Device parent, SystemObject.Handle handle, Properties properties) {
        // getAdapterName runs before super is called because the name is a constructor argument;
        // an unknown subsystem passes null.
        super(parent, handle, getAdapterName(properties), properties, CLASS_IDENTIFIERS);
    }

    @Override
    public PcieProperties getPcieProperties() throws IOException
    {
        
        return( super.getPcieProperties() );
    }

    /**
     * Override method from AttoHBA that returns the AttoHBAFamily handled
     * by this device.
     *
     * @return AttoHBAFamily that this device is part of
     */
    @Override
    public AttoHBAFamily getAdapterFamily() 
    {
        // The family is chosen by device ID alone, so every subsystem under DEVICE_ID maps to
        // ESASHBA2.
        int did = properties.getDeviceID();
        if (did == DEVICE_ID_VANIR) {
            return AttoHBAFamily.ESASHBA3;
        }
        return AttoHBAFamily.ESASHBA2;
    }

    /**
     * Override method from AttoHBA to return the channel number.
     * 
     * @returns the channel number.
     */
    @Override
    public int getChannelNumber() 
    {
        switch (properties.getSubSystemID()) {
            case H60F_SUBSYSTEM_ID:
            case H6F0_SUBSYSTEM_ID:
            case H6F0GT_SUBSYSTEM_ID:
                // On dual-chip cards the second chip's channel follows the first chip's. For
                // example, a DEVICE_ID chip behind bridge device number 4 has ordinal 1 and
                // returns base + 1. A chip whose ordinal cannot be found returns -1.
                switch (getDeviceOrdinal(this)) {
                    case 0:
                        return super.getChannelNumber();
                    case 1:
                        return super.getChannelNumber() + 1;
                    default:
                        return -1;
                }
            default:
                break;
        }

        return super.getChannelNumber();
    }

    /**
     * Determines if the device is sibling to this device.
     * 
     * NOTE: Relies on the physical parent to determine the uniqunessof the sibling relationship.
     * 
     * @param device
     * @return true if it's a sibling, false otherwise
     */
    @Override
    public boolean isSibling(PciDevice device) 
    {
        // For dual-chip cards the parent's default sibling test is replaced by a test for the same
        // subsystem, the same class and the same parent-bridge bus.
        if (hasDualChips()) {
            if (   device.properties.getSubSystemID() == properties.getSubSystemID()
                && device.getClass().equals(getClass()))
            {

                Object t1 = getSharedToken(this);
                Object t2 = getSharedToken(device);
                
                // A null token means the parent is not a PCI device, and then no device counts as
                // a sibling. Both tokens are Long, so equals compares the bus numbers by value.
                return (t1 != null && t1.equals(t2));
            }
            else {
                return false;
                
            }
        }
        else {
            return super.isSibling(device);
        }
    }

    /**
     * Overriding method from AttoMassStorageController to return SashaNvRam.
     * 
     * @param driver the driver to use for command exchange session
     * @return the type specific NvRam subclass
     * @throws NvRamException
     */
    @Override
    protected NvRam createNvRam(AttoHBADriver driver) throws NvRamException {
        switch (properties.getSubSystemID()) {
            case H608_SUBSYSTEM_ID:
            case H60F_SUBSYSTEM_ID: {
                // The true argument turns on the LED controller flag, which makes SashaNvRam
                // report virtual SES mode as supported.
                return new SashaNvRam(driver, true);
            }
            case H6F0GT_SUBSYSTEM_ID: {
                NvRamBuilder b = new NvRamBuilder(driver);
                // H6F0GT gets per-phy muxing options (disabled or 3.0 Gb) with the LED controller
                // left off. Every other subsystem falls to the plain constructor, which has
                // neither.
                b.enableMuxing(SasNvRam.PhyMuxing.DISABLED, SasNvRam.PhyMuxing._3_0GB);
                return b.create();
            }
            default: {
                return new SashaNvRam(driver);
            }
        }
    }

    @Override
    protected Flash createFlash(AttoHBADriver driver) throws FlashException {
        // Builds the flash with this device's compatible IDs. On dual-chip cards the result is
        // then wrapped, and the cast there needs super to return a DefaultFlash or it throws
        // ClassCastException.
        Flash flash = super.createFlash(driver, createCompatibleIDs(), -1);
        if (hasDualChips()) {
            return DualFlash.initDelegate(this, (DefaultFlash) flash);
        }
        return flash;
    }

    @Override
    protected void fireFlashInaccessible(FlashEvent fe) {
        if (hasDualChips()) {
            try {
                // Passing null to DualFlash clears this chip's delegate before listeners hear that
                // flash is gone. A failure is only printed, so the event still fires.
                DualFlash.initDelegate(this, null);
            }
            catch (FlashException ex) {
                ex.printStackTrace();
            }
        }
        super.fireFlashInaccessible(fe);
    }

    /**
     * True for H60F, H6F0 and H6F0GT, the subsystems for which a DualFlash linker is registered.
     */
    private boolean hasDualChips() {
        int ssid = properties.getSubSystemID();
        return (ssid == H60F_SUBSYSTEM_ID
                || ssid == H6F0_SUBSYSTEM_ID
                || ssid == H6F0GT_SUBSYSTEM_ID);
    }

    /**
     * Maps the slot of the parent bridge to 0 or 1 for each chip ID. DEVICE_ID_VANIR expects
     * bridge device 0 or 1, and DEVICE_ID expects bridge device 2 or 4. Any other pairing, or a
     * parent that is not a PCI device, gives -1.
     */
    private static int getDeviceOrdinal(PciDevice dev) {
        PciDevice bridge = getParentBridge(dev);
        if (bridge == null) return -1;

        int did = dev.properties.getDeviceID();
        switch (bridge.properties.getDeviceNumber()) {
            case 0: return (did == DEVICE_ID_VANIR) ? 0 : -1;
            case 1: return (did == DEVICE_ID_VANIR) ? 1 : -1;
            case 2: return (did == DEVICE_ID) ? 0 : -1;
            case 4: return (did == DEVICE_ID) ? 1 : -1;
            default: return -1;
        }
    }

    /**
     * Both chips on one card sit below bridges on the same bus, so the bus number serves as the
     * card's shared identity. For example, two chips whose bridges are on bus 5 both return 5L.
     */
    private static Long getSharedToken(PciDevice channel) {
        PciDevice bridge = getParentBridge(channel);
        if (bridge == null) {
            System.err.printf("WARNING: %s parent is NOT a PCI device!", channel.getClass().getSimpleName());
            return null;
        }

        int bus = bridge.properties.getBusNumber();
        return (long) bus;
    }

    /**
     * Both getDeviceOrdinal and getSharedToken rely on this and treat a null result as the chip
     * having no PCI bridge.
     */
    private static PciDevice getParentBridge(PciDevice channel) {
        Object parent = channel.getPhysicalParent();
        if (!(parent instanceof PciDevice))
            return null;

        return (PciDevice) parent;
    }

    private static String getAdapterName(Properties properties) {
        switch (properties.getSubSystemID()) {
            case H680_SUBSYSTEM_ID:
                return "ExpressSAS H680";
            case H608_SUBSYSTEM_ID:
                return "ExpressSAS H608";
            case H60F_SUBSYSTEM_ID:
                return "ExpressSAS H60F";
            case H6F0_SUBSYSTEM_ID:
                return "ExpressSAS H6F0";
            case H644_SUBSYSTEM_ID:
                return "ExpressSAS H644";
            case M608_SUBSYSTEM_ID:
                return "ExpressSAS M608";
            case M680_SUBSYSTEM_ID:
                return "ExpressSAS M680";
            case M644_SUBSYSTEM_ID:
                return "ExpressSAS M644";
            case W608_SUBSYSTEM_ID:
                return "ExpressSAS W608";
            case W680_SUBSYSTEM_ID:
                return "ExpressSAS W680";
            case W644_SUBSYSTEM_ID:
                return "ExpressSAS W644";
            case H6F0GT_SUBSYSTEM_ID:
                return "ExpressSAS H6F0GT";
        }
        // An unlisted subsystem gives null, which the constructor passes on as the adapter name.
        return null;
    }
    
}
