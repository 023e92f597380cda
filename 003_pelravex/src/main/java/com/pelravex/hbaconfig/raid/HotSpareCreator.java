/*
 * Lets unallocated drives be dragged onto a table to become hot spares. dragEnter accepts a copy
 * only when one of the offered flavors carries an Unallocated[]. drop reads that flavor's data,
 * gathers each drive's device and passes the set to the manager in one call. Every outcome is
 * reported through the status logger. dropComplete gets true only when the manager call returns
 * without an IOException. createHotSpares is public, so it can also be called without a drag.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.Unallocated;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Drop target of the hot spare table: unallocated drives dropped on it become global hot spares.
 */
public class HotSpareCreator extends DropTarget {
    private static final long serialVersionUID = 1L;
    /**
     * This is the same logger name that InfoPanelFactory uses, so both write to one status
     * channel.
     */
    private static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");

    private final RaidManager manager;

    public HotSpareCreator(RaidManager manager) {
        this.manager = manager;
    }

    @Override
    public synchronized void dragEnter(DropTargetDragEvent dtde) {
        // Drags without an Unallocated[] flavor are rejected here, so drop should only see them
        // when the drag was never entered.
        if (getFlavor(dtde.getCurrentDataFlavors()) != null)
            dtde.acceptDrag(DnDConstants.ACTION_COPY);
        else
            dtde.rejectDrag();
    }

    @Override
    public synchronized void drop(DropTargetDropEvent dtde) {
        DataFlavor flavor = getFlavor(dtde.getCurrentDataFlavors());
        if (flavor == null) {
            STATUS.severe("Only unallocated drives can be made hot spares.");
            dtde.rejectDrop();
            return;
        }
        // The drop must be accepted before getTransferable is read, or reading the transfer data
        // can fail.
        dtde.acceptDrop(DnDConstants.ACTION_COPY);
        // done stays false when reading or casting the data fails, so dropComplete then reports
        // failure.
        boolean done = false;
        try {
            Unallocated[] drives = (Unallocated[])dtde.getTransferable().getTransferData(flavor);
            done = createHotSpares(drives);
        }
        catch (Exception e) {
            STATUS.log(Level.SEVERE, "Unable to read the dropped drives", e);
        }
        dtde.dropComplete(done);
    }

    /**
     * Makes the drives global hot spares; false (and a status message) when that fails.
     */
    public boolean createHotSpares(Unallocated[] drives) {
        // LinkedHashSet drops duplicate devices but keeps the drop order. For example, three
        // dropped entries that share one device give a set of size 1 and the singular message.
        Set<BlockDevice> devices = new LinkedHashSet<BlockDevice>();
        for (Unallocated u : drives)
            devices.add(u.getDevice());
        try {
            manager.addHotSpares(null, devices);
            // The plural message is chosen only for more than one device; a set of one or zero
            // devices gets the singular text.
            STATUS.info(devices.size() > 1 ? "The selected drives are now hot spares." :
                        "The selected drive is now a hot spare.");
            return true;
        }
        catch (IOException ioe) {
            STATUS.log(Level.SEVERE, "Unable to create hot spares: " + ioe.getMessage(), ioe);
            return false;
        }
    }

    /**
     * Returns the first matching flavor in the order the event offers them, or null when none
     * carries Unallocated[].
     */
    private static DataFlavor getFlavor(DataFlavor[] flavors) {
        for (DataFlavor flavor : flavors) {
            if (Unallocated[].class.equals(flavor.getRepresentationClass()))
                return flavor;
        }
        return null;
    }
}
