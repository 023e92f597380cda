package com.pelravex.vda.event;

/**
 * A no-op wrapper around {@link RaidGroupListener}.  Often listeners are only
 * interested in 1 type of event, so its easier to extend that wrapper.
 */
public class RaidGroupAdapter implements RaidGroupListener {
  
  /**
   * No-op.
   */
  protected RaidGroupAdapter() {
  }
  
  /**
   * Every callback is empty, so subclasses override only the group events they care about.
   */
  @Override
  public void groupCreated(RaidGroupEvent rge) {
  }

  @Override
  public void groupDeleted(RaidGroupEvent rge) {
  }

  @Override
  public void groupStatusChanged(RaidGroupStatusEvent rgse) {
  }

  @Override
  public void groupReconfigured(RaidGroupPropertyEvent rgpe) {
  }
    
}
