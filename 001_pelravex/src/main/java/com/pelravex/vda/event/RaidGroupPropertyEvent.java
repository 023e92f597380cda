package com.pelravex.vda.event;

import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;

/**
 * The RaidGroupPropertyEvent provides information about the previous and
 * current RaidGroup property setting.  Note that although references to the
 * old and new property settings are kept, the actual RaidGroup instance is
 * only the unified current state.
 */
public class RaidGroupPropertyEvent extends RaidGroupEvent {
  private static final long serialVersionUID = 3328641789920260882L;
  
  protected final RaidGroup.Attributes previous;
  protected final RaidGroup.Attributes current;
  
  public RaidGroupPropertyEvent(RaidManager source,
                                     RaidGroup group,
                                     RaidGroup.Attributes old) {
    super(source, group);
    previous = old;
    // Only the old attributes are passed in. The new ones are read from the group here, so build
    // the event after the group is reconfigured.
    current = group.getAttributes();
  }
  
  public RaidGroup.Attributes getPreviousState() {
    return previous;
  }
  
  public RaidGroup.Attributes getNewState() {
    return current;
  }
}
