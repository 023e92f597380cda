/*
 * Records a RAID member's rebuild operation before and after a change. Both operations are stored
 * exactly as the caller passes them. Nothing is read from the member itself.
 */
package com.pelravex.vda.event;

import com.pelravex.vda.RaidManager;
import com.pelravex.vda.RaidMember;
import com.pelravex.vda.RaidOperation;

/**
 * The RaidMemberRebuildEvent occurs when a RAID group member's rebuild state
 * changes.
 */
public class RaidMemberRebuildEvent extends RaidMemberEvent {
  private static final long serialVersionUID = -7325597661679018883L;

  private final RaidOperation old;
  private final RaidOperation current;
  
  public RaidMemberRebuildEvent(RaidManager source, RaidMember member,
                                RaidOperation oldOp, RaidOperation newOp) {
    super(source, member);
    old = oldOp;
    // No null check is made on either operation.
    current = newOp;
  }
  
  public RaidOperation getOldState() {
    return old;
  }
  
  public RaidOperation getNewState() {
    return current;
  }
  
}
