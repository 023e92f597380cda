package com.pelravex.vda.event;

import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;

import java.util.EventObject;

/**
 * An event that has occurred that relates to a Raid group within the system.
 */
public class RaidGroupEvent extends EventObject {
  private static final long serialVersionUID = 3327330408500645907L;
  
  /**
   * Protected so subclasses can read it. It is set once and is not checked for null.
   */
  protected final RaidGroup group;
  
  public RaidGroupEvent(RaidManager source, RaidGroup group) {
    super(source);
    this.group = group;
  }
  
  /**
   * Returns the RAID group manager that issued this event.
   * Overridden just to avoid having to cast the result before using it.
   * @return the RAID group manager that issued this event.
   */
  @Override
  public final RaidManager getSource() {
    // The cast holds because the constructor only accepts a RaidManager.
    return (RaidManager) super.getSource();
  }
  
  /**
   * Returns the RAID group affected by this event.
   * @return the RAID group affected by this event.
   */
  public final RaidGroup getGroup() {
    return group;
  }

}
