package com.pelravex.hbaconfig.scheduling.wizard;

import com.pelravex.vda.ScheduledTime;

import java.util.Calendar;

/**
 * What a scheduling wizard collects for any task: when the task first runs and how often it
 * runs again. Subclasses add what their task needs.
 */
public abstract class SchedulingContext {

    private ScheduledTime.Frequency frequency;
    private Calendar time;

    protected SchedulingContext() {
    }

    public ScheduledTime.Frequency getFrequency() {
        return frequency;
    }

    public void setFrequency(ScheduledTime.Frequency frequency) {
        this.frequency = frequency;
    }

    /** The first run time, or null before the frequency page was left forward. */
    public Calendar getTime() {
        return time;
    }

    public void setTime(Calendar time) {
        this.time = time;
    }
}
