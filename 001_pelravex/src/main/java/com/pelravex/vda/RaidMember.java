/*
 * Declares a device's use as one indexed member of a RAID group, with a status and a
 * RaidOperation; Status.toString gives display labels, such as "Read error" for CANT_READ.
 */
package com.pelravex.vda;

public interface RaidMember extends BlockDevice.Usage {
  public enum Status {
    UNKNOWN("Unknown"),
    ONLINE("Online"),
    DEGRADED("Degraded"),
    UNAVAILABLE("Unavailable"),
    FAULTED("Faulted"),
    CANT_READ("Read error"),
    INCOMPATIBLE("Incompatible");
    
    private final String tostring;
    
    private Status(String s) { tostring = s; }
    public String toString() { return tostring; }
  }
  
  public BlockDevice getDevice();
  
  public RaidGroup getGroup();
  
  public int getIndex();
  
  public boolean isValid();
  
  public Status getStatus();
  
  public RaidOperation getOperation();
}
