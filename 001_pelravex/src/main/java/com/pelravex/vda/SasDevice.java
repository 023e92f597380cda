/*
 * Declares a SAS device whose address adds device and adapter port WWNs and a LUN.
 */
package com.pelravex.vda;

public interface SasDevice extends Device {
  public static interface Address extends Device.Address {
    public WWN getDevPort();
    public WWN getHbaPort();
    public int getLun();
  }
  
  public SasDevice.Address getAddress();
}
