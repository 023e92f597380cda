package com.pelravex.vda.cli;

/**
 * Per-device data is read by index, and getBlockDevCount gives how many devices the scan reported.
 */
public interface BlockDevScanResponse extends Response {

    int getBlockDevCount();

    /*
     * May return 0 if the device id as reported is not a number.
     */
    int getBlockDevID(int idx);

    String getVendor(int idx);

    String getProduct(int idx);

    String getSerialNumber(int idx);

    Number getCapacity(int idx);

    /**
     * {@code null} if no status could be determined for the device.
     */
    DeviceStatus getStatus(int idx);

    /**
     * {@code -1} if the port number cannot be found.
     */
    int getPort(int idx);

    /**
     * {@code null} if no revision provided for the device.
     */
    String getRevision(int idx);

    int getBlockSize(int idx);

    int getDeviceType(int idx);

    DevAddress getAddress(int idx);
    
    /**
     * {@code null} if the device member state cannot be determined from the status.
     */
    MemberState getDeviceMemberState(int idx);
}
