package com.pelravex.hba.event;

import com.pelravex.hba.npiv.NpivManager;
import com.pelravex.hba.npiv.NpivNamePair;

import java.util.EventObject;

/**
 * A virtual port of an NPIV adapter was created or removed.
 */
public class NpivEvent
    extends EventObject
{
    private final NpivNamePair port;

    public NpivEvent(NpivManager source, NpivNamePair port)
    {
        super(source);
        this.port = port;
    }

    /**
     * Returns the names of the virtual port.
     */
    public NpivNamePair getPort()
    {
        return port;
    }

    @Override
    public String toString()
    {
        return super.toString() + ", port=" + port;
    }
}
