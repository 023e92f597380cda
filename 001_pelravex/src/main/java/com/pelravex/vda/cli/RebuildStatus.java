/*
 * Fixed set of rebuild status constants, each pairing a command line token with a display text.
 * valueOf maps a token back to its constant, and toString gives the display text, so INTERRUPTED
 * is looked up by "INTRUPTD" but prints as "Interrupted".
 */
package com.pelravex.vda.cli;

/**
 * The rebuild status of a BlockID.
 */
public class RebuildStatus {

  public static final RebuildStatus OK
      = new RebuildStatus("<OK>", "OK");

  public static final RebuildStatus FAULTED
      = new RebuildStatus("FAULTED", "Faulted");

  public static final RebuildStatus HALTED
      = new RebuildStatus("HALTED", "Halted");

  public static final RebuildStatus HALT_PENDING
      = new RebuildStatus("HALT", "Halting");

  public static final RebuildStatus INTERRUPTED
      = new RebuildStatus("INTRUPTD", "Interrupted");

  public static final RebuildStatus UNKNOWN
      = new RebuildStatus("<UNKNOWN>", "Unknown");

  /**
   * Only these four constants are searched by valueOf, so the tokens of OK and UNKNOWN are not
   * matched.
   */
  private static RebuildStatus[] values() {
    return new RebuildStatus[]{FAULTED, HALTED,
        HALT_PENDING, INTERRUPTED};
  }

  /**
   * The match ignores case, so "halted" returns HALTED; an unmatched token, including null, throws
   * IllegalArgumentException.
   */
  public static RebuildStatus valueOf(String name) {
    for (RebuildStatus status : values()) {
      if (status.name.equalsIgnoreCase(name)) {
        return status;
      }
    }
    throw new IllegalArgumentException("No such constant: " + name);
  }

  private final String name;
  private final String display;

  private RebuildStatus(String name, String display) {
    this.name = name;
    this.display = display;
  }

  @Override
  public String toString() {
    return display;
  }
}
