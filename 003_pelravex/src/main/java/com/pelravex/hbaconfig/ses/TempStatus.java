package com.pelravex.hbaconfig.ses;

/**
 * A temperature sensor element (SES type 04h).
 */
public interface TempStatus extends ElementStatus
{
    /** The temperature in degrees Celsius, or null when the sensor reports none. */
    Number getValue();

    /** The over- and under-temperature warnings and failures. */
    RangeStatus getHealth();
}
