package com.pelravex.system.device;

/**
 * WWN is an interface for World Wide Number/Name objects that uniquely identify SystemDevices.
 * 
 */
public interface WWN {

    /** Return this WWN as a byte array. */
    public byte[] toBytes();

}
