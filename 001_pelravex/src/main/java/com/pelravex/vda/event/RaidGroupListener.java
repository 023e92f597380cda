package com.pelravex.vda.event;

import java.util.EventListener;

/**
 * Allows a listener to track events that may occur within a RAID group
 * manager.
 */
public interface RaidGroupListener extends EventListener {
  
  void groupCreated(RaidGroupEvent rge);
  void groupDeleted(RaidGroupEvent rge);
  
  /**
   * The status and reconfiguration callbacks carry both the before and after values.
   */
  void groupStatusChanged(RaidGroupStatusEvent rgse);
  void groupReconfigured(RaidGroupPropertyEvent rgpe);
  
}
