package com.pelravex.hbaconfig.ses;

/**
 * Where a measured quantity of an element stands against its limits.
 */
public enum RangeStatus
{
    NORMAL("Normal"),
    LOW_WARNING("Low"),
    HIGH_WARNING("High"),
    LOW_FAILURE("Too Low"),
    HIGH_FAILURE("Too High"),
    CRITICAL("Critical"),
    FAILED("Failed");

    private final String text;

    private RangeStatus(String text)
    {
        this.text = text;
    }

    @Override
    public String toString()
    {
        return text;
    }
}
