package com.pelravex.hbaconfig.ses;

/**
 * The status of one element of an enclosure, as the SES enclosure status page reports it.
 */
public interface ElementStatus
{
    /** The element status code. */
    ElementCondition getCondition();

    /** Whether the element is switched on. */
    boolean isOn();

    /** Whether the element is enabled (its DISABLED bit is clear). */
    boolean isEnabled();
}
