/*
 * Records a RAID group's status change issued by a RaidManager. Both statuses come from the
 * caller, not from the group.
 */
package com.pelravex.vda.event;

import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;

/**
 * The RaidGroupStatusEvent provides information about the changing state
 * of a RAID group.
 */
public final class RaidGroupStatusEvent extends RaidGroupEvent {
  private static final long serialVersionUID = 7438309693877979632L;
  
  /**
   * The old status is stored as given, and may be null if the caller passes null.
   */
  private final RaidGroup.Status oldStatus;
  private final RaidGroup.Status newStatus;
  
  public RaidGroupStatusEvent(RaidManager source,
                          RaidGroup group,
                          RaidGroup.Status oldStatus,
                          RaidGroup.Status newStatus) {
    super(source, group);
    
    this.oldStatus = oldStatus;
    // The group's own status is not consulted, so this value can differ from what the group later
    // reports.
    this.newStatus = newStatus;
  }
  
  public RaidGroup.Status getOldStatus() {
    return oldStatus;
  }
  
  public RaidGroup.Status getNewStatus() {
    return newStatus;
  }
  
}
