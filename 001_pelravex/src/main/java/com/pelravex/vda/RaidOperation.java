/*
 * Holds one snapshot of a RAID operation: its type, state, percent progress and the actions
 * allowed on it, with display strings built lazily and cached. Type carries a full label and a
 * short label, so the two init types share the short "Initializing" and differ only in full text.
 * equals compares all four fields, while equalsIgnoreActions shows whether only the allowed
 * actions differ.
 */
package com.pelravex.vda;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public final class RaidOperation {
  public static enum Type {
    UNKNOWN("Unknown"),
    REBUILD("Rebuilding"),
    ERASE("Erasing"),
    WRITE_PATTERN("Writing"),
    CONVERT("Converting"),
    INIT_ADVANCED("Initializing", "(Advanced) Initializing"),
    INIT_EXPRESS("Initializing", "(Express) Initializing"),
    SECTOR_SCAN("Media Scanning"),
    PARITY_SCAN("Parity Verifying"),
    PARITY_FIX("Parity Repairing"),
    RECOVERY_REBUILD("Recovery Rebuilding"),
    RECOVERY_BASIC("Basic Recovery"),
    RECOVERY_EXTREME("Extreme Recovery"),
    ;
    
    private final String tostring;
    private final String shortStr;
    
    private Type(String str) {
      this(str, str); 
    }
    
    private Type(String str, String tostr) {
      shortStr = str;
      tostring = tostr; 
    }
    
    public String toShortString() { return shortStr; }
    public String toString() { return tostring; }
  }
  
  public static enum State {
    UNKNOWN("Unknown"),
    OK("OK"),
    FAULTED("Faulted"),
    HALTED("Halted"),
    INTERRUPTED("Interrupted");
    
    private final String tostring;
    
    private State(String str) {
      tostring = str;  
    }
    
    public String toString() { return tostring; }
  }
  
  public enum Action {
    RESTART,
    HALT,
    RESUME,
    CANCEL
  }
  
  private final Type type;
  private final State state;
  private final int progress;
  private final Set<Action> actions;
  
  /**
   * Caches are filled on first use and marked transient, so they are not serialized. Two threads
   * may both build the same text, which is harmless.
   */
  private transient String string = null;
  private transient String shortStr = null;
  
  public RaidOperation(Type type, State state, int progress, EnumSet<Action> actions) {
    if (type == null) throw new IllegalArgumentException("type required");
    if (state == null) throw new IllegalArgumentException("state required");
    if (actions == null) throw new IllegalArgumentException("actions required");
    
    this.type = type;
    this.state = state;
    this.progress = progress;
    // The set is copied and wrapped, so later changes to the caller's EnumSet do not show here,
    // and the set from getActions cannot be modified.
    this.actions = Collections.unmodifiableSet(EnumSet.copyOf(actions));
  }
  
  /**
   * Copies type, state and progress from op and takes a new action set; op and actions must not be
   * null.
   */
  public RaidOperation(RaidOperation op, EnumSet<Action> actions) {
    type = op.type;
    state = op.state;
    progress = op.progress;
    this.actions = Collections.unmodifiableSet(EnumSet.copyOf(actions));
  }
  
  public RaidOperation.Type getType() { return type; }
  
  public RaidOperation.State getState() { return state; }
  
  public int getProgress() { return progress; }
  
  public Set<Action> getActions() { return actions; }
  
  @Override
  public int hashCode() {
    // Uses only type and progress, which equal objects always share, so it stays consistent with
    // equals.
    return type.hashCode() ^ progress;
  }
  
  public boolean equals(Object o) {
    if (o instanceof RaidOperation) {
      RaidOperation ro = (RaidOperation)o;
      
      return equalsIgnoreActions(ro) && actions.equals(ro.actions);
    }
    
    return false;
  }

  public boolean equalsIgnoreActions(RaidOperation op) {
    return op != null && op.type == type && op.state == state && op.progress == progress;
  }
  
  public String toShortString() {
    String str = shortStr; 
    
    if (str == null) {
      str = toString(false);
      shortStr = str;
    }
    
    return str;
  }
  
  public String toString() {
    String str = string; 
    
    if (str == null) {
      str = toString(true);
      string = str;
    }
    
    return str;
  }
  
  private String toString(boolean verbose) {
    StringBuilder str = new StringBuilder(50);
    
    // INIT_ADVANCED, OK, 42 gives "(Advanced) Initializing (42%)" in the verbose form and
    // "Initializing (42%)" in the short form. REBUILD, HALTED gives "Rebuilding (Halted)" with no
    // progress shown.
    str.append(verbose ? type : type.toShortString()).append(" (");
    if (state == State.OK) {
      str.append(progress).append('%');
    } else {
      str.append(state);
    }
    str.append(')');
    
    return str.toString();
  }
}
