package com.pelravex.hba.event;

import java.util.EventListener;

/**
 * A <code>DataPathSetListener</code> binds to an {@link DataPathSet},
 * such that method is specific to the set whose constituents have changed.<p>
 *
 * @see DataPathSetEvent
 */
public interface DataPathSetListener
    extends EventListener
{
    /**
     * Invoked when set state has been modified.
     *
     * @param e the source event.
     */
    public void pathSetChanged(DataPathSetEvent e);

}
