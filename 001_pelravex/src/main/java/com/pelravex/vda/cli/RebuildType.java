/*
 * Fixed set of rebuild type constants, each holding a command line token and a display text. The
 * private constructor means only the six shown instances exist. valueOf looks a token up among the
 * five constants returned by values(), and toString returns the display text, so REBUILD prints as
 * "Rebuilding".
 */
package com.pelravex.vda.cli;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;

public class RebuildType {

  public static final RebuildType NONE
      = new RebuildType("OK", "None");

  public static final RebuildType REBUILD
      = new RebuildType("REBLD", "Rebuilding");

  public static final RebuildType ERASE
      = new RebuildType("ERASE", "Erasing");

  public static final RebuildType WPATTERN
      = new RebuildType("PATTRN", "Writing pattern");

  public static final RebuildType CONVERSION
      = new RebuildType("CONVRT", "Converting");

  public static final RebuildType UNKNOWN
      = new RebuildType("<UNKNOWN>", "Unknown");

  /**
   * Builds a new array on each call, so callers may change it freely; UNKNOWN is not in it.
   */
  public static RebuildType[] values() {
    return new RebuildType[]{NONE, REBUILD,
        ERASE, WPATTERN, CONVERSION};
  }

  /**
   * Compares against the token, not the display text: "rebld" returns REBUILD, while "Rebuilding"
   * throws IllegalArgumentException.
   */
  public static RebuildType valueOf(String name) {
    for (RebuildType s : values()) {
      if (s.value.equalsIgnoreCase(name)) {
        return s;
      }
    }
    throw new IllegalArgumentException("No such constant: " + name);
  }

  private final String display;
  private final String value;

  private RebuildType(String value, String display) {
    this.value = value;
    this.display = display;
  }

  @Override
  public String toString() {
    return display;
  }

  private Object readResolve() throws ObjectStreamException {
    try {
      return valueOf(value);
    } catch (IllegalArgumentException iae) {
      throw new InvalidObjectException("No constant for " + value);
    }
  }
}
