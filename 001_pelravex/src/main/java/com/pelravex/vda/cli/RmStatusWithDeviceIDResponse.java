package com.pelravex.vda.cli;

/**
 * This extended interface to {@link com.pelravex.vda.cli.MemberStatusResponse}
 * provides methods for retrieving device-specific data for a member index.
 */
public interface RmStatusWithDeviceIDResponse extends MemberStatusResponse
{
    /**
     * Gets the device identifier associated with the specified member.
     * @param member Member index.
     * @return Device identifier.
     */
    public int getDeviceID(int member);
    
    /**
     * Gets the member index associated with the specified device identifier.
     * @param deviceID Device identifier.
     * @return Member index of specified device.
     */
    public int getMemberByDevID(int deviceID);
}
