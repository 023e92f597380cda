package com.pelravex.vda;

public interface ScsiDevice extends Device {
  /**
   * Bus, target and LUN locate the device on its SCSI path.
   */
  public interface ScsiAddress extends Device.Address {
    public int getBus();
    public int getTarget();
    public int getLun();
  }
  
  public ScsiAddress getAddress();
}
