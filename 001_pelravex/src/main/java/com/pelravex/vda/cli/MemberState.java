package com.pelravex.vda.cli;

/**
 * Specifies the current state of a BlockID within a RAID array.
 */
public enum MemberState implements CLIEnum {

  /**
   * The current state cannot be determined. This state has no command line
   * value and is used for any value that is not recognized.
   */
  UNKNOWN() {
    // Throws because UNKNOWN has no command line spelling. fromCliValue skips UNKNOWN before
    // calling this, and callers must not send it.
    @Override
    public String toCliValue() {
      throw new UnsupportedOperationException();
    }
  },

  /**
   * The BlockID is online.
   */
  ONLINE() {
    @Override
    public String toCliValue() {
      return "ONLINE";
    }
  },

  /**
   * The BlockID is degraded.
   */
  DEGRADED() {
    @Override
    public String toCliValue() {
      return "DEGRADED";
    }
  },

  /**
   * The BlockID is unavailable.
   */
  UNAVAILABLE() {
    @Override
    public String toCliValue() {
      return "UNAVAILABLE";
    }
  },

  /**
   * The BlockID is faulted.
   */
  FAULTED() {
    @Override
    public String toCliValue() {
      return "FAULTED";
    }
  },

  /**
   * The BlockID cannot be read.
   */
  CANT_READ() {
    // The command line spelling differs from the constant name, so parse and format through these
    // methods, not name() or valueOf().
    @Override
    public String toCliValue() {
      return "MISREAD";
    }
  },

  /**
   * The BlockID is incompatible.
   */
  INCOMPATIBLE() {
    @Override
    public String toCliValue() {
      return "INCOMPAT";
    }
  },

  ;

  /**
   * Translates an enum value into a value that can be used on the
   * command line.
   */
  public abstract String toCliValue();

  /**
   * Matches ignoring case. A null or unmatched value returns UNKNOWN, since equalsIgnoreCase(null)
   * is false.
   */
  static MemberState fromCliValue(String value) {
    // The s != UNKNOWN test must stay ahead of toCliValue(), which throws for UNKNOWN.
    for (MemberState s : values()) {
      // UNKNOWN has no command line value and is only the fallback
      if (s != UNKNOWN && s.toCliValue().equalsIgnoreCase(value)) {
        return s;
      }
    }
    return UNKNOWN;
  }
}
