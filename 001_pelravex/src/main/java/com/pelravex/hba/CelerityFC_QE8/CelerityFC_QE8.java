package com.pelravex.hba.CelerityFC_QE8;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoSerialBusController;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PcieProperties;
import com.pelravex.system.device.pci.PciePropertySupport;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Adapter class for PCI vendor 0x11F8, device 0x8032; the subsystem ID picks the model name.
 */
public class CelerityFC_QE8 extends AttoSerialBusController implements PciePropertySupport {
    /** The PCI vendor ID of the controller. */
    public static final int VENDOR_ID = 0x11F8;
    public static final int DEVICE_ID = 0x8032;
    /** Subsystem ID of the Celerity FC-81EN. */
    public static final int FC81EN_SUBSYSTEM_ID = 58;

    /** Subsystem ID of the Celerity FC-82EN. */
    public static final int FC82EN_SUBSYSTEM_ID = 59;

    /** Subsystem ID of the Celerity FC-84EN. */
    public static final int FC84EN_SUBSYSTEM_ID = 60;

    /** Subsystem ID of the Celerity FC-82ENM. */
    public static final int FC82ENM_SUBSYSTEM_ID = 71;

    /** Subsystem ID of the Celerity FC-84ENM. */
    public static final int FC84ENM_SUBSYSTEM_ID = 72;

    /** The class identifiers for this family of adapters. This will be used to create the
     * compatible identifiers. */
    private static final List<String> CLASS_IDENTIFIERS = Arrays.asList(
        new String [] {
            "ATTO,CelerityFC_QE8",
                "pci117c," + Integer.toHexString(FC81EN_SUBSYSTEM_ID),
                "pci117c," + Integer.toHexString(FC82EN_SUBSYSTEM_ID),
                "pci117c," + Integer.toHexString(FC84EN_SUBSYSTEM_ID),
                "pci117c," + Integer.toHexString(FC82ENM_SUBSYSTEM_ID),
                "pci117c," + Integer.toHexString(FC84ENM_SUBSYSTEM_ID) } );

    /**
     * Registers this class as the default factory for devices with the vendor and device ids
     * as this class.
     */
    static {
        // Keep these IDs in step with the getAdapterName cases and CLASS_IDENTIFIERS. Each
        // identifier is the lowercase hex of the ID, e.g. 58 gives "pci117c,3a" and 71 gives
        // "pci117c,47".
        final int[] subsystem_ids = {FC81EN_SUBSYSTEM_ID, FC82EN_SUBSYSTEM_ID, FC84EN_SUBSYSTEM_ID, FC82ENM_SUBSYSTEM_ID, FC84ENM_SUBSYSTEM_ID};
        // Runs once when the class is initialized, so this registration exists only after
        // something loads this class.
        AttoSerialBusController.DefaultFactory.register( VENDOR_ID,
                DEVICE_ID,
                subsystem_ids,
                CelerityFC_QE8.class );
    }

    /**
     * Creates an adapter instance for the given PCI device.
     *
     * @param parent           The parent device, or null when the monitor links it later
     * @param handle           The handle of the object on its host
     * @param pciProperties    The PCI properties of this driver instance from the system device
     */
    protected CelerityFC_QE8(Device parent, SystemObject.Handle handle, PciDevice.Properties pciProperties) {
        // getAdapterName must be static because no instance method may be called in the arguments
        // to super().
        super(parent, handle, getAdapterName(pciProperties), pciProperties, CLASS_IDENTIFIERS);
    }

    /**
     * Returns the superclass result unchanged, serving as the PciePropertySupport implementation.
     */
    @Override
    public PcieProperties getPcieProperties() throws IOException {
        return super.getPcieProperties();
    }

    @Override
    public AttoHBAFamily getAdapterFamily() {
        return AttoHBAFamily.CELERITY_FC8;
    }

    @Override
    protected NvRam createNvRam(NvRam.SPI spi) throws NvRamException {
        return new QE8_NvRam(spi);
    }

    /**
     * Builds the flash from the compatible IDs derived from CLASS_IDENTIFIERS.
     */
    @Override
    protected Flash createFlash(AttoHBADriver driver) throws FlashException {
        return super.createFlash(driver, createCompatibleIDs(), -1);
    }

    /**
     * Gets the name of this adapter family.
     *
     * @param pciProps The PCI properties used for lookup
     * @return The name of the adapter
     */
    private static final String getAdapterName(final PciDevice.Properties pciProps) {
        //---- please help keep these in a nice order
        switch (pciProps.getSubSystemID()) {
            case FC81EN_SUBSYSTEM_ID:
                return "Celerity FC-81EN";

            case FC82EN_SUBSYSTEM_ID:
                return "Celerity FC-82EN";

            case FC84EN_SUBSYSTEM_ID:
                return "Celerity FC-84EN";

            case FC82ENM_SUBSYSTEM_ID:
                return "Celerity FC-82ENM";

            case FC84ENM_SUBSYSTEM_ID:
                return "Celerity FC-84ENM";
        }

        // Reached for any subsystem ID not listed above; the constructor then hands a null name to
        // the superclass.
        return null;
    }

}
