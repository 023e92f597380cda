/*
 * Supplies empty bodies for all five PartitionListener callbacks. Subclasses override only the
 * events they need. The class is abstract, so it serves only as a base.
 */
package com.pelravex.vda.event;

/**
 * No-op assist implementation of {@link PartitionListener}.
 */
public abstract class PartitionAdapter implements PartitionListener {
  
  @Override
  public void partitionCreated(PartitionEvent pe) {
  }
  
  @Override
  public void partitionDeleted(PartitionEvent pe) {
  }
  
  @Override
  public void partitionResized(PartitionResizeEvent pe) {
  }
  
  @Override
  public void partitionMapped(PartitionMapEvent pe) {
  }
  
  @Override
  public void partitionUnmapped(PartitionMapEvent pe) {
  }
  
}
