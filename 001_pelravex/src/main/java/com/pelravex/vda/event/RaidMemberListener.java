package com.pelravex.vda.event;

import java.util.EventListener;

/**
 * Describes a listener that might be notified when a RAID group member is
 * added to or removed from a RAID group, or when its status or rebuild state
 * changes.
 */
public interface RaidMemberListener extends EventListener {
  
  void memberAdded(RaidMemberEvent rme);
  void memberRemoved(RaidMemberEvent rme);
  
  /**
   * The status and rebuild callbacks receive both the old and the new value supplied by the
   * sender.
   */
  void memberStatusChanged(RaidMemberStatusEvent rme);
  void memberRebuildStateChanged(RaidMemberRebuildEvent rme);
  
}
