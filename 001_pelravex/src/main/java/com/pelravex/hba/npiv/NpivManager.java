package com.pelravex.hba.npiv;

import java.io.IOException;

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
}
