package com.pelravex.service.health;

/**
 * Thrown when the health of a device cannot be read because health
 * monitoring is not supported by the device or is disabled.
 */
public class
MonitoringDisabledException
extends Exception
{
    private static final long serialVersionUID = 1L;

    public MonitoringDisabledException ()
    {
        super ();
    }

    /**
     * @param message describes why monitoring is disabled
     */
    public MonitoringDisabledException (String message)
    {
        super (message);
    }
}
