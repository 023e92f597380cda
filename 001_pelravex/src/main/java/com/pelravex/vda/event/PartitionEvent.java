package com.pelravex.vda.event;

import com.pelravex.vda.Partition;
import com.pelravex.vda.RaidManager;

import java.util.EventObject;

/**
 * The PartitionEvent is the base class for all Partition related change or
 * operation events.
 */
public class PartitionEvent extends EventObject {
  private static final long serialVersionUID = -153050349161574018L;
  
  private final Partition partition;
  
  public PartitionEvent(RaidManager source, Partition partition) {
    super(source);
    this.partition = partition;
  }
  
  @Override
  public final RaidManager getSource() {
    // The cast holds because the constructor only accepts a RaidManager. Final keeps this narrowed
    // type in all subclasses.
    return (RaidManager) super.getSource();
  }
  
  public final Partition getPartition() {
    return partition;
  }
}
