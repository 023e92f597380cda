package com.pelravex.vda.cli;

/**
 * Entries are read by index, and getDeviceCount says how many there are.
 */
public interface HsDisplayWithDeviceIDResponse extends Response {

    int getDeviceCount();

    /*
     * May return 0 if the device id as reported is not a number.
     */
    int getDeviceID(int index);

    /*
     * May return null.
     */
    String getGroupName(int index);
}
