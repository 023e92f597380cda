package com.pelravex.hba.vda;

/**
 * Thrown when the firmware reports that the device scan generation changed or a device was lost
 * (VDA status -123 or -124), or that new disks belong to a group. The caller rereads the device
 * inventory and tries again.
 */
public class ExternalModificationException
    extends
        Exception
{
    private static final long serialVersionUID = 6513940874212290425L;

    public ExternalModificationException(String message)
    {
        super(message);
    }
}
