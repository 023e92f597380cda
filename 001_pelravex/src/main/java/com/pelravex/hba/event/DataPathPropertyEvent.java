package com.pelravex.hba.event;

import com.pelravex.hba.mp.ControllerInfo;
import com.pelravex.hba.mp.DataPath;
import com.pelravex.hba.mp.DataPathSet;

/**
 * A special case of an {@link DataPathEvent} featuring before/after
 * copies of the path state and its controller state.
 */
public class DataPathPropertyEvent
    extends DataPathEvent
{
    private final DataPath.Attributes lastPath;
    private final DataPath.Attributes curPath;
    private final ControllerInfo.Attributes lastCtrler;
    private final ControllerInfo.Attributes curCtrler;

    /**
     * Constructs a new instance for a property change event originating from
     * the list of data paths.
     *
     * @param source the set to which this event originated.
     * @param path the path whose attributes are changing.
     * @param lastPath the attribute set prior to the change.
     */
    public DataPathPropertyEvent(DataPathSet source, DataPath path,
                                 DataPath.Attributes lastPath)
    {
        // This form is for a path change. The controller counts as unchanged, so its previous and
        // new states are both read from the path now.
        this(source, path, lastPath, path.getControllerInfo().getAttributes());
    }

    /**
     * Constructs a new instance for a property change event originating from
     * the list of controllers.
     *
     * @param source the set to which this event originated.
     * @param path   the path whose controller's attributes are changing.
     * @param lastCtrler the controller attributes set prior to the change.
     */
    public DataPathPropertyEvent(DataPathSet source, DataPath path,
                                 ControllerInfo.Attributes lastCtrler)
    {
        // This form is for a controller change. The path counts as unchanged, so its previous and
        // new states are both read from the path now.
        this(source, path, path.getAttributes(), lastCtrler);
    }

    /**
     * Constructs a new instance with both prior path and controller states.
     *
     * @param source the set to which this event originated.
     * @param path the path whose attributes are changing.
     * @param lastPath the path attribute set prior to the change.
     * @param lastCtrler the controller attributes set prior to the change.
     */
    public DataPathPropertyEvent(DataPathSet source, DataPath path,
                                 DataPath.Attributes lastPath,
                                 ControllerInfo.Attributes lastCtrler)
    {
        super(source, path);
        this.lastPath = lastPath;
        // The new states are read from the path when the event is built, not when a listener
        // handles it. super() checks membership first, so a path from another set throws before
        // any attribute is read.
        this.curPath = path.getAttributes();
        this.lastCtrler = lastCtrler;
        this.curCtrler = path.getControllerInfo().getAttributes();
    }

    /**
     * Gets the path attributes at the time the event was created.
     *
     * @return the 'current' state of the path attributes.
     */
    public DataPath.Attributes getNewPathState()
    {
        return curPath;
    }

    /**
     * Gets the path attributes prior to the change.
     *
     * @return the 'prior' state of the path attributes.
     */
    public DataPath.Attributes getPreviousPathState()
    {
        return lastPath;
    }

    /**
     * Gets the controller attributes at the time the event was created.
     *
     * @return the 'current' state of the controller attributes.
     */
    public ControllerInfo.Attributes getNewControllerState()
    {
        return curCtrler;
    }

    /**
     * Gets the controller attributes prior to the change.
     *
     * @return the 'prior' state of the controller attributes.
     */
    public ControllerInfo.Attributes getPreviousControllerState()
    {
        return lastCtrler;
    }

}
