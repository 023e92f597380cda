package com.pelravex.hba.CelerityFC_XL2;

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

import java.util.Arrays;
import java.util.List;

/**
 * Adapter class for PCI vendor 0x103C, device 0x1029, with the FC-21PS as its only model.
 */
public class CelerityFC_XL2 extends AttoSerialBusController {
    /** The PCI vendor ID of the controller. */
    public static final int VENDOR_ID = 0x103C;

    /** The PCI device id of XL2 devices. */
    public static final int DEVICE_ID = 0x1029;

    /** Subsystem ID of the Celerity FC-21PS. */
    public static final int FC21PS_SUBSYSTEM_ID = 28;

    /** The class identifiers for this family of adapters. This will be used to create the compatible identifiers. */
    private static final List<String> CLASS_IDENTIFIERS = Arrays.asList( new String [] {"ATTO,CelerityFC_XL2", "ATTO,CelerityFC_LX2", "pci117c," + Integer.toHexString(FC21PS_SUBSYSTEM_ID)} );

    /**
     * Registers this class as the default factory for devices with the vendor and device ids as this class.
     */
    static {
        // Must match the getAdapterName case; its class identifier is "pci117c,1c", the lowercase
        // hex of 28.
        final int[] subsystem_ids = {FC21PS_SUBSYSTEM_ID};
        // Runs once when the class is initialized, so registration exists only after this class is
        // loaded.
        AttoSerialBusController.DefaultFactory.register( VENDOR_ID, DEVICE_ID, subsystem_ids, CelerityFC_XL2.class );
    }

    /**
     * Creates an adapter instance for the given PCI device.
     *
     * @param parent           The parent device, or null when the monitor links it later
     * @param handle           The handle of the object on its host
     * @param pciProperties    The PCI properties of this driver instance from the system device
     */
    protected CelerityFC_XL2(Device parent, SystemObject.Handle handle, PciDevice.Properties pciProperties) {
        // getAdapterName must be static because no instance method may be called in the arguments
        // to super().
        super(parent, handle, getAdapterName(pciProperties), pciProperties, CLASS_IDENTIFIERS);
    }

    /**
     * Reports CELERITY_FC, unlike the QE8 classes, which report CELERITY_FC8.
     */
    @Override
    public AttoHBAFamily getAdapterFamily() {
        return AttoHBAFamily.CELERITY_FC;
    }

    @Override
    protected NvRam createNvRam(NvRam.SPI spi) throws NvRamException {
        return new XL2_NvRam(spi);
    }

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
            case FC21PS_SUBSYSTEM_ID:
                return "Celerity FC-21PS";

        }

        // Any other subsystem ID yields a null name for the superclass.
        return null;
    }

}
