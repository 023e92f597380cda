package com.pelravex.vda.event;

import com.pelravex.vda.Partition;
import com.pelravex.vda.RaidManager;

/**
 * The PartitionResizeEvent provides information about changes in Partition
 * size.
 * <p>
 * If the delta of the event is positive, the Partition grew.  If the delta is
 * negative, it shrank.
 */
public final class PartitionResizeEvent extends PartitionEvent {
  private static final long serialVersionUID = -6698818874071418776L;

  private final long delta;
  
  public PartitionResizeEvent(RaidManager source, Partition partition, long delta) {
    super(source, partition);
    // The sign is stored as given and zero is not rejected. For example, a partition going from
    // 100 to 60 units gives a delta of -40.
    this.delta = delta;
  }
  
  /**
   * Returns the change in partition size.
   * <p>
   * If the value is positive, space was added to the Partition.  If negative,
   * the Partition was shrunk.
   * @return the change in partition size.
   */
  public long getDelta() {
    return delta;
  }
}
