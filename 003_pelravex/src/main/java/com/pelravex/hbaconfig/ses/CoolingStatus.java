package com.pelravex.hbaconfig.ses;

/**
 * A cooling (fan) element (SES type 03h).
 */
public interface CoolingStatus extends ElementStatus
{
    /** The actual fan speed in revolutions per minute. */
    Number getSpeed();

    /** The actual speed code, from "Stopped" to "Highest". */
    Object getRate();
}
