/*
 * Registers this controller class with the memory-controller factory for two vendor/device pairs,
 * each with its own subsystem IDs, so the factory can build it from PCI properties. On
 * construction, the subsystem ID picks the display name passed to the parent. The remaining
 * overrides fix the device type and adapter family, shift the inherited channel number down by
 * one, and create flash on channel -1.
 */
package com.pelravex.hba.NVMeController;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoMemoryController;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PcieProperties;
import com.pelravex.system.device.pci.PciePropertySupport;

import java.io.IOException;

/**
 * A {@code NVMeController} represents the NVMe specific controller device family.
 */
public class NVMeController extends AttoMemoryController implements PciePropertySupport {

    public static final int VENDOR_ID = 0x117C;
    public static final int DEVICE_ID = 0x00B5;                 // ExpressNVM SC – Chipset ID
    public static final int DEVICE_ID_SWTEC_PFX_G4 = 0x00C5;

    private static final int ENVM_2816_SUBSYSTEM_ID     = 0x00B6;
    private static final int ENVM_S48F_SUBSYSTEM_ID     = 0x00C6;
    private static final int ENVM_S468_SUBSYSTEM_ID     = 0x00C7;

    static {
        // The first device ID accepts only one subsystem ID.
        int[] ssids = new int[]{ENVM_2816_SUBSYSTEM_ID};
        AttoMemoryController.DefaultFactory.register(VENDOR_ID, DEVICE_ID, ssids, NVMeController.class);

        // The second device ID shares this class across two subsystem IDs.
        ssids = new int[]{ENVM_S48F_SUBSYSTEM_ID, ENVM_S468_SUBSYSTEM_ID};
        AttoMemoryController.DefaultFactory.register(VENDOR_ID, DEVICE_ID_SWTEC_PFX_G4, ssids, NVMeController.class);
    }

    protected NVMeController(Device parent, SystemObject.Handle handle, PciDevice.Properties properties) {
        // The name comes from a static helper because no instance code can run before the super
        // call.
        super(parent, handle, getAdapterName(properties), properties);
    }

    @Override
    public String getDeviceType() {
        return "Memory Controller";
    }

    @Override
    public PcieProperties getPcieProperties() throws IOException {
        return super.getPcieProperties();
    }

    @Override
    public AttoHBAFamily getAdapterFamily() {
        return AttoHBAFamily.NVME_SC1;
    }

    @Override
    public int getChannelNumber() {
        // A parent value of 0 becomes -1, which matches the channel passed in createFlash.
        return super.getChannelNumber() - 1;
    }

    @Override
    protected Flash createFlash(AttoHBADriver driver) throws FlashException {
        return super.createFlash(driver, -1);   // NVMe device channel is -1
    }

    private static String getAdapterName(PciDevice.Properties properties) {
        switch(properties.getSubSystemID()) {
            case ENVM_2816_SUBSYSTEM_ID:    return "ExpressNVM SC 2816";
            case ENVM_S48F_SUBSYSTEM_ID:    return "ExpressNVM SC S48F";
            case ENVM_S468_SUBSYSTEM_ID:    return "ExpressNVM SC S468";
            // Every subsystem ID registered in the static block has a name, so this is reached
            // only for other IDs.
            default:                        return null;
        }
    }
}
