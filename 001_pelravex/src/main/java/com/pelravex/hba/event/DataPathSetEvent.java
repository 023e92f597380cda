package com.pelravex.hba.event;

import com.pelravex.hba.mp.DataPathSet;

import java.util.EventObject;

/**
 * A <code>DataPathSetEvent</code> is fired when a {@link DataPathSet} is
 * modified.
 * The event instance is identified by the before/after state of the entire
 * path list.
 */
public class DataPathSetEvent
    extends EventObject
{
    private final DataPathSet.Attributes previous;
    private final DataPathSet.Attributes current;

    /**
     * Constructs a new instance with the given arguments.
     *
     * @param source the associated list.
     * @param previous the set's state prior to the change.
     */
    public DataPathSetEvent(DataPathSet source,
                            DataPathSet.Attributes previous)
    {
        super(source);
        this.previous = previous;
        // The current state is read from source once, at construction, and later calls return that
        // same reference. The source must be non-null here.
        this.current = source.getAttributes();
    }

    /**
     * Gets the list's contents at the time prior to the event.
     *
     * @return the set's previous state.
     */
    public DataPathSet.Attributes getPreviousState()
    {
        return previous;
    }

    /**
     * Gets the list's contents at the time following the event.
     *
     * @return the set's current state.
     */
    public DataPathSet.Attributes getCurrentState()
    {
        return current;
    }

}
