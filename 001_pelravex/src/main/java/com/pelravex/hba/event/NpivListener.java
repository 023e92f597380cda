package com.pelravex.hba.event;

import java.util.EventListener;

/**
 * Receives the creation and removal of the virtual ports of an NPIV adapter, and changes of their
 * paths.
 */
public interface NpivListener
    extends EventListener
{
    public void portCreated(NpivEvent e);

    public void portDestroyed(NpivEvent e);

    public void pathChanged(NpivPropertyEvent e);
}
