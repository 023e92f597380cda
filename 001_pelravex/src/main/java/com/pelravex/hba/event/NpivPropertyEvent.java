package com.pelravex.hba.event;

import com.pelravex.hba.npiv.NpivManager;
import com.pelravex.hba.npiv.NpivNamePair;

/**
 * The path of a virtual port of an NPIV adapter changed.
 */
public class NpivPropertyEvent
    extends NpivEvent
{
    public NpivPropertyEvent(NpivManager source, NpivNamePair port)
    {
        super(source, port);
    }
}
