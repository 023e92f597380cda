package com.pelravex.hba.vda;

import com.pelravex.vda.ScheduledTime;
import com.pelravex.vda.Task;

import java.io.IOException;
import java.io.Serializable;

/**
 * Base of the tasks VdaTaskScheduler can place on the adapter's schedule.
 */
abstract class AbstractTask
    implements
        Task,
        Serializable
{
    private static final long serialVersionUID = 2236025712349946571L;

    /**
     * Adds this task to the firmware schedule at the given time.
     *
     * @return the schedule record the firmware created, holding the task ID
     */
    protected abstract
    VdaScheduleInfo schedule(BinaryCLIImpl cli, ScheduledTime time)
        throws IOException, ExternalModificationException;
}
