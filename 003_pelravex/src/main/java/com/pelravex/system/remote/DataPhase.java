package com.pelravex.system.remote;

/**
 * The direction of the data of a SCSI pass-through command: none, from the device to the host
 * (IN) or from the host to the device (OUT). The ordinal is the wire code.
 */
public enum DataPhase {
    NONE,
    IN,
    OUT
}
