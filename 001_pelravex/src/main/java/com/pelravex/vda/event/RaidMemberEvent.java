package com.pelravex.vda.event;

import com.pelravex.vda.RaidManager;
import com.pelravex.vda.RaidMember;

import java.util.EventObject;

/**
 * The RaidMemberEvent describes a RAID member being added or removed from a
 * RAID group.
 */
public class RaidMemberEvent extends EventObject {
  private static final long serialVersionUID = -2558900847132630816L;
  
  /**
   * Protected so subclasses can read it. It is set once and is not checked for null.
   */
  protected final RaidMember member;
  
  public RaidMemberEvent(RaidManager source, RaidMember member) {
    super(source);
    this.member = member;
  }
  
  /**
   * Return the RAID manager associated with this event.
   * Overridden just to save the result from having to be cast after the call.
   * @return the RAID manager associated with this event.
   */
  @Override
  public final RaidManager getSource() {
    // The cast holds because the constructor only accepts a RaidManager. Final keeps this narrowed
    // type in all subclasses.
    return (RaidManager) super.getSource();
  }
  
  /**
   * Return the RAID member associated with this event.
   * @return the RAID member associated with this event.
   */
  public final RaidMember getMember() {
    return member;
  }
  
}
