package com.pelravex.hbaconfig.ses;

/**
 * A power supply element (SES type 02h).
 */
public interface PowerSupplyStatus extends ElementStatus
{
    /** The DC output: over-voltage, under-voltage, over-current or failed. */
    RangeStatus getOutput();

    /** The over-temperature warning or failure. */
    RangeStatus getThermalStatus();
}
