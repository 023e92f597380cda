package com.pelravex.hba.event;

import com.pelravex.hba.mp.DataPath;
import com.pelravex.hba.mp.DataPathSet;

import java.util.EventObject;

/**
 * <code>DataPathEvent</code> identifies a data path that is a member of the
 * {@link DataPathSet} from which the event originated.
 */
public class DataPathEvent
    extends EventObject
{
    private final DataPath path;

    /**
     * Constructs a new instance for the given path.
     *
     * @param source the owning (i.e. original) set reference.
     * @param path the path being changed.
     * @throws IllegalArgumentException if the path is not a member of
     *         <code>source</code>.
     */
    public DataPathEvent(DataPathSet source, DataPath path)
    {
        super(source);
        this.path = path;
        // This is an identity comparison: the path must belong to this exact set instance, not an
        // equal one. The path must be non-null, because its member set is read here.
        if (source != path.getMemberSet()) {
            throw new IllegalArgumentException(
                "path is not a member of source set");
        }
    }

    /**
     * Gets the path referenced by this event.
     *
     * @return a data path reference; will never be <code>null</code>.
     */
    public DataPath getPath()
    {
        return path;
    }

    /**
     * Same as {@link EventObject#toString} with the path appended.
     *
     * @return a string represented this.
     */
    @Override
    public String toString()
    {
        return super.toString() + ", path=" + path;
    }
}
