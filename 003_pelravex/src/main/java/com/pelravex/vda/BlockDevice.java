package com.pelravex.vda;

/**
 * A BlockDevice represents a physical storage device that can be a member of a
 * RAID group.
 */
public interface BlockDevice extends Device {

  /**
   * A BlockDevice's usage describes how the device is used by a RAID group.
   */
  public interface Usage {

    /**
     * The device this usage belongs to; a usage always names exactly one device.
     */
    public BlockDevice getDevice();

  }

  public interface Attributes extends Device.Attributes {

    public Number getCapacity();

    public int getBlockSize();

    public SectorScanData getSectorScanData();

  }

  public int getBlockDevID();

  public Usage getUsage();

  /**
   * Capacity is a Number; callers in this package read it with longValue().
   */
  public Number getCapacity();

  /**
   * Must divide the group's sector size for a device to join that group.
   */
  public int getBlockSize();

  @Override
  public Attributes getAttributes();

  /**
   * Returns <code>true</code> if this device is an SSD.
   */
  public boolean isSsd();

}
