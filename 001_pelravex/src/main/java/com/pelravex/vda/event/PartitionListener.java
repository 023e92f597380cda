/*
 * Creation and deletion get the base PartitionEvent. Resizing adds a size delta. Mapping and
 * unmapping share one event type.
 */
package com.pelravex.vda.event;

import java.util.EventListener;

public interface PartitionListener extends EventListener {

  void partitionCreated(PartitionEvent pe);
  void partitionDeleted(PartitionEvent pe);
  
  void partitionResized(PartitionResizeEvent pe);
  
  void partitionMapped(PartitionMapEvent pe);
  void partitionUnmapped(PartitionMapEvent pe);
  
}
