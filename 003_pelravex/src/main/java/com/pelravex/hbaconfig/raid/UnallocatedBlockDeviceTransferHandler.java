/*
 * Accepts Swing drops whose data offers a flavor represented as an Unallocated array, and hands
 * that array to a subclass. canImport and importData both pick the flavor through getFlavor.
 * importData then reads the data in that flavor and passes it on, logging and returning false on
 * any failure.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.Unallocated;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Accepts drops of unallocated drives (the drive table offers them as an Unallocated array) and
 * hands them to importData(JComponent, Unallocated[]).
 */
public abstract class UnallocatedBlockDeviceTransferHandler extends TransferHandler {
    private static final long serialVersionUID = 1L;
    private static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");

    @Override
    public boolean canImport(JComponent c, DataFlavor[] flavors) {
        // Only the offered flavor list is checked here; the data itself is read on import.
        return getFlavor(flavors) != null;
    }

    @Override
    public boolean importData(JComponent c, Transferable t) {
        DataFlavor flavor = getFlavor(t.getTransferDataFlavors());
        if (flavor == null)
            return false;
        try {
            // The cast is checked at runtime; a ClassCastException is caught below like any read
            // failure.
            return importData(c, (Unallocated[])t.getTransferData(flavor));
        }
        catch (Exception e) {
            STATUS.log(Level.SEVERE, "Unable to read the dropped drives", e);
            return false;
        }
    }

    /**
     * Takes the dropped unallocated drives; true when they were used.
     */
    protected abstract boolean importData(JComponent c, Unallocated[] unallocated);

    /**
     * Returns the first flavor whose representation class is exactly Unallocated[]; an empty list,
     * or arrays of a subclass, give null.
     */
    private static DataFlavor getFlavor(DataFlavor[] flavors) {
        for (DataFlavor flavor : flavors) {
            if (Unallocated[].class.equals(flavor.getRepresentationClass()))
                return flavor;
        }
        return null;
    }
}
