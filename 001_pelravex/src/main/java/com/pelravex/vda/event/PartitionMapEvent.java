/*
 * Adds the LUN involved to a partition event. The same type serves both mapping and unmapping, so
 * the callback that receives it tells which happened.
 */
package com.pelravex.vda.event;

import com.pelravex.vda.Lun;
import com.pelravex.vda.Partition;
import com.pelravex.vda.RaidManager;

public final class PartitionMapEvent extends PartitionEvent {
  private static final long serialVersionUID = -1187695703943633905L;
  
  private final Lun lun;
  
  public PartitionMapEvent(RaidManager source, Partition partition, Lun lun) {
    super(source, partition);
    this.lun = lun;
  }
  
  public Lun getLun() {
    return lun;
  }

}
