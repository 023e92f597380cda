package com.pelravex.hba.npiv;

import com.pelravex.hba.event.NpivListener;

import java.io.IOException;
import java.util.List;

/**
 * Manages the virtual ports of an NPIV adapter.
 */
public abstract class NpivManager
{
    /**
     * Proposes the names of a new virtual port.
     *
     * @throws IOException if the adapter's names cannot be read
     */
    public abstract NpivNamePair generatePortNames() throws IOException;

    /**
     * Creates a virtual port with the given names.
     *
     * @throws IOException if the port cannot be created
     */
    public abstract void createVirtualPort(NpivNamePair names) throws IOException;

    /**
     * Reads the adapter's virtual ports, in the driver's order.
     *
     * @throws IOException if the driver cannot be asked
     */
    public abstract List<NpivNamePair> getVirtualPorts() throws IOException;

    /** Tells the listener of the virtual ports created and removed through this manager. */
    public abstract void addNpivListener(NpivListener listener);

    public abstract void removeNpivListener(NpivListener listener);
}
