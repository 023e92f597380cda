/*
 * Records a RAID member's status change issued by a RaidManager. Both statuses come from the
 * caller.
 */
package com.pelravex.vda.event;

import com.pelravex.vda.RaidManager;
import com.pelravex.vda.RaidMember;

/**
 * The RaidMemberStatusEvent describes a change in the status of a RAID
 * member.
 */
public final class RaidMemberStatusEvent extends RaidMemberEvent {
  private static final long serialVersionUID = -2146079172391300343L;

  /**
   * Stored as given, so a listener can compare old and new without querying the member.
   */
  protected final RaidMember.Status oldStatus;
  protected final RaidMember.Status newStatus;
  
  public RaidMemberStatusEvent(RaidManager source, RaidMember member,
                                RaidMember.Status oldStatus,
                                RaidMember.Status newStatus) {
    super(source, member);
    
    this.oldStatus = oldStatus;
    this.newStatus = newStatus;
  }
  
  public RaidMember.Status getOldStatus() {
    return oldStatus;
  }
  
  public RaidMember.Status getNewStatus() {
    return newStatus;
  }
  
}
