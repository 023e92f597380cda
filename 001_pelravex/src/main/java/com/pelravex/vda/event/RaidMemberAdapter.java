package com.pelravex.vda.event;

/**
 * A no-op wrapper around {@link RaidMemberListener}.  Provides an easier way
 * for listener sub-class implementation.  No-op.
 */
public abstract class RaidMemberAdapter implements RaidMemberListener {
  
  protected RaidMemberAdapter() {
  }
  
  /**
   * Empty defaults, so subclasses override only the member callbacks they need and the others are
   * ignored.
   */
  @Override
  public void memberAdded(RaidMemberEvent rme) {
  }
  
  @Override
  public void memberRemoved(RaidMemberEvent rme) {
  }
  
  @Override
  public void memberStatusChanged(RaidMemberStatusEvent rme) {
  }
  
  @Override
  public void memberRebuildStateChanged(RaidMemberRebuildEvent rme) {
  }
  
}
