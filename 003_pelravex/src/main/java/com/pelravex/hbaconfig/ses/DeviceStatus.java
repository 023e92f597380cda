package com.pelravex.hbaconfig.ses;

/**
 * A device slot element (SES type 01h).
 */
public interface DeviceStatus extends ElementStatus
{
    /** The slot address. */
    Number getSlot();
}
