package com.pelravex.hba.event;

/**
 * An abstract base class with empty default implementations for
 * {@link DataPathListener#pathAdded}, {@link DataPathListener#pathRemoved},
 * and {@link DataPathListener#pathChanged}.
 * Override this class if you do not need to implement all methods specified in
 * the {@link DataPathListener} interface.<p>
 *
 * @see DataPathListener
 */
public abstract class DataPathAdapter
    implements DataPathListener
{

    /**
     * Constructs a new instance.
     */
    protected DataPathAdapter()
    {
        // Default constructor.
    }

    /**
     * Every listener method is a no-op here, so a subclass overrides only the events it needs and
     * silently ignores the others.
     */
    public void pathAdded(DataPathEvent e)
    {
        // Body intentionally empty.
    }

    public void pathRemoved(DataPathEvent e)
    {
        // Body intentionally empty.
    }

    public void pathChanged(DataPathPropertyEvent e)
    {
        // Body intentionally empty.
    }

}
