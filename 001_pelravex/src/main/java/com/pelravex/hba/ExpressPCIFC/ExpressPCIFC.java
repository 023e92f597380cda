/*
 * Represents an ExpressPCI FC adapter and hooks it into the mass storage controller factory chain.
 * A nested factory, registered when its class initializes, probes each PCI device. It requires the
 * mass storage class, this vendor ID and this device ID, and then either subsystem vendor 0x117C
 * or a raw "name" property equal to "ATTO,ExpressPCIFC". Closer matches earn a higher score, and
 * the constructor takes its display name from the subsystem ID.
 */
package com.pelravex.hba.ExpressPCIFC;

import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoMassStorageController;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.pci.PciDevice;

import java.util.Collections;

public class ExpressPCIFC extends AttoMassStorageController {

    /** The PCI vendor ID of the controller. */
    public static final int VENDOR_ID = 0x1077;
    public static final int DEVICE_ID = 0x2100;

    /** The subsystem ID that identifies the ExpressPCI FC64. */
    public static final int FC64_SUBSYSTEM_ID = 0x0005;

    /** The subsystem ID that identifies the ExpressPCI FC66. */
    public static final int FC66_SUBSYSTEM_ID = 0x0008;

    protected ExpressPCIFC(Device parent, SystemObject.Handle handle, PciDevice.Properties pciProperties) {
        // An empty list is passed, so no class identifiers reach the base controller.
        super(parent, handle, getAdapterName( pciProperties ), pciProperties, Collections.<String>emptyList());
    }

    @Override
    public AttoHBAFamily getAdapterFamily() {
        return AttoHBAFamily.EXPRESS_FC;
    }

    /**
     * Gets the name of this adapter family.
     *
     * @param pciProps The PCI properties used for lookup
     * @return The name of the adapter
     */
    private static final String getAdapterName( final PciDevice.Properties pciProps ) {
        switch(pciProps.getSubSystemID()) {
            case FC64_SUBSYSTEM_ID:
                return "ExpressPCI FC64";

            case FC66_SUBSYSTEM_ID:
                return "ExpressPCI FC66";
        }
        // Other subsystem IDs give a null name; the probe still builds an adapter for them when
        // the vendor or name check passes.
        return null;
    }

    private static final class Factory extends AttoMassStorageController.Factory {
        /**
         * Registers this factory.
         */
        static {
            Factory factory = new Factory();
                AttoMassStorageController.Factory.register(factory, 1);
        }

        @Override
        protected final AttoMassStorageController.Factory.Probe probe(Device parent, SystemObject.Handle handle, PciDevice.Properties pciProperties) {
            // Shifting the 24-bit class code right by 16 leaves the PCI base class, where 1 means
            // mass storage.
            if ((pciProperties.getClassCode() >> 16 == 1) && (pciProperties.getVendorID() == VENDOR_ID)) {
                    // Worked scores: an FC66 under subsystem vendor 0x117C gets
                    // 700+10000+5000+2000 = 17700; a non-0x117C board with the matching name gets
                    // 10700.
                    int score = 700;

                if (pciProperties.getDeviceID() == DEVICE_ID ) {
                    score += 10000;
                } else {
                    return null;
                }

                // 0x117C is ATTO's PCI vendor ID
                if( pciProperties.getSubSystemVendorID() == 0x117C ) {
                    score += 5000;
                    switch( pciProperties.getSubSystemID()) {
                        case FC64_SUBSYSTEM_ID:
                        case FC66_SUBSYSTEM_ID:
                            score += 2000;
                            break;
                    }
                } else {

                    // The empty default makes a missing or oddly typed property fail the name
                    // check.
                    String of_name = "";

                    final Object oo = pciProperties.getRawProperties().get("name");

                    if( oo instanceof byte[]) {
                        // trim() strips trailing NULs and whitespace that a byte-encoded property
                        // may carry.
                        of_name = (new String((byte[]) oo)).trim();
                    } else if( oo instanceof String) {
                        of_name = (String) oo;
                    }

                    if( !of_name.equals("ATTO,ExpressPCIFC")) {
                        return null;
                    }
                }

                PciDevice p = new ExpressPCIFC(parent, handle, pciProperties);
                return new AttoMassStorageController.Factory.Probe( p, score );
            }
            return null;
        }
    }
}
