package com.pelravex.vda.cli;

/**
 * Specifies the type of a RAID group.
 */
public enum RaidType implements CLIEnum {

  UNKNOWN,
  /**
   * This is not a RAID at all.
   */
  JBOD,
  RAID0,
  RAID1,
  RAID4,
  DVRAID,
  DVRAID_HS,
  RAID5,
  RAID5R,
  RAID10,
  RAID6,
  RAID40,
  RAID50,
  RAID60;

  /**
   * Renaming a constant changes the command line text.
   */
  public String toCliValue() {
    return name();
  }

  /**
   * Null or unmatched input yields UNKNOWN.
   */
  static RaidType fromCliValue(String value) {
    for (RaidType t : values()) {
      if (t.toCliValue().equalsIgnoreCase(value)) {
        return t;
      }
    }
    return UNKNOWN;
  }
}
