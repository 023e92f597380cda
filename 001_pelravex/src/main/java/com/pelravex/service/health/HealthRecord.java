package com.pelravex.service.health;

import java.io.Serializable;
import java.util.Date;

/**
 * One sample of the health history of a device: when it was taken, its
 * sequence number in the history, the health data, and the changes from the
 * sample before it.
 */
public class
HealthRecord
implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final Date time;
    private final int sequenceNumber;
    private final Object data;
    private final Object changes;

    /**
     * @param time when the sample was taken
     * @param sequenceNumber the number of the sample in the history, starting
     * at 1
     * @param data the health data of the sample, e.g. a SmartData
     * @param changes the changes from the previous sample, e.g. a
     * SmartChanges, or null if there is no previous sample or no change
     */
    public HealthRecord (Date time, int sequenceNumber, Object data, Object changes)
    {
        this.time = time;
        this.sequenceNumber = sequenceNumber;
        this.data = data;
        this.changes = changes;
    }

    /**
     * @return when the sample was taken
     */
    public Date
    getTime ()
    {
        return this.time;
    }

    /**
     * @return the number of the sample in the history
     */
    public int
    getSequenceNumber ()
    {
        return this.sequenceNumber;
    }

    /**
     * @return the health data of the sample
     */
    public Object
    getData ()
    {
        return this.data;
    }

    /**
     * @return the changes from the previous sample, or null
     */
    public Object
    getChanges ()
    {
        return this.changes;
    }
}
