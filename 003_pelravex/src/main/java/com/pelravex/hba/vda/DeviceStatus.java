/*
 * Lists the states a device can be in, each carrying the display text that toString returns
 * instead of the constant name.
 */
package com.pelravex.hba.vda;

public enum DeviceStatus {
    UNKNOWN("Unknown"),
    INVALID("** Corrupted **"),
    ASSIGNED("RAID Member"),
    SPARE("Hot Spare"),
    UNAVAILABLE("Unavailable"),
    AVAILABLE("Unallocated"),
    PASSTHRU("Pass-through"),
    LOCAL_HS("Local Hot Spare")
    ;

    private final String tostring;

    DeviceStatus(String tostring) {
        this.tostring = tostring;
    }

    @Override
    public String toString() {
        return tostring;
    }
}
