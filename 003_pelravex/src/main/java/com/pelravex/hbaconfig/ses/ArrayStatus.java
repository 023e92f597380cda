package com.pelravex.hbaconfig.ses;

/**
 * An array device slot element (SES type 17h).
 */
public interface ArrayStatus extends ElementStatus
{
    /** The state of the array the slot's device belongs to. */
    RangeStatus getArrayStatus();

    /** The operation in progress on the slot's device, or null for none. */
    String getOperation();
}
