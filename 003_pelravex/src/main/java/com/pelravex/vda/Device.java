package com.pelravex.vda;

import java.util.List;
import java.util.Set;

public interface Device {

  public interface Attributes {

    /**
     * The first of the device's addresses.
     */
    public Address getAddress();

    public List<Address> getAddresses();

    public Status getStatus();

    public Speed getLinkSpeed();

    public boolean isIdentifying();

    public Set<Feature> getEnabledFeatures();

  }

  public static interface Address {

    /**
     * Redeclared so each address type supplies its own text form for display.
     */
    public String toString();

  }

  public enum Status {

    OK("OK"),

    FAULTED("Faulted"),

    ERROR("Error");

    private final String tostring;

    private Status(String tostring) {
      this.tostring = tostring;
    }

    /**
     * Returns the display label ("Faulted"), not the constant name; use name() where the
     * identifier is needed.
     */
    public String toString() {
      return tostring;
    }

  }

  public enum Speed {

    /**
     * Reported when the link speed cannot be determined.
     */
    UNKNOWN("Unknown"),

    _1GB("1 Gb/s"),

    _1_5GB("1.5 Gb/s"),

    _2GB("2 Gb/s"),

    _3GB("3 Gb/s"),

    _4GB("4 Gb/s"),

    _6GB("6 Gb/s"),

    _8GB("8 Gb/s");

    private final String tostring;

    private Speed(String tostring) {
      this.tostring = tostring;
    }

    /**
     * Returns the human-readable rate such as "1.5 Gb/s", not the constant name; use name() for
     * the identifier.
     */
    public String toString() {
      return tostring;
    }
  }

  public enum Feature {

    HEALTH

  }

  /**
   * Returns the DeviceManager that manages this device.
   * 
   * @return the DeviceManager that manages this device.
   * @see com.pelravex.vda.DeviceManager
   */
  public DeviceManager getManager();

  /**
   * Returns the product identification of this device.
   * 
   * @return the product identification of this device.
   */
  public String getName();

  /**
   * Returns the vendor identification of this device.
   * 
   * @return the vendor identification of this device.
   */
  public String getVendor();

  /**
   * The product revision of this device.
   * 
   * @return the product revision of this device.
   */
  public String getRevision();

  /**
   * The serial number of this device.
   * 
   * @return the serial number of this device.
   */
  public String getSerialNumber();

  /**
   * A constant describing the type of the device.
   * 
   * @return the type of the device.
   */
  public int getType();

  /**
   * Returns the address of this device.
   */
  public Address getAddress();

  /**
   * Return a List of Address objects that identify this device in its Domain.
   * 
   * @return a List of Address objects that identify this device in its Domain.
   */
  public List<Address> getAddresses();

  /**
   * Return the status of this device.
   * 
   * @see Status
   */
  public Status getStatus();

  public Attributes getAttributes();

  /**
   * Return the id for this device.
   */
  public int getDeviceID();

  /**
   * Redeclared so implementations define device identity themselves instead of relying on object
   * identity.
   */
  public boolean equals(Object obj);

  public String toString();

}
