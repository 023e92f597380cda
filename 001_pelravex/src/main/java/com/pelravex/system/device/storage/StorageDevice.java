package com.pelravex.system.device.storage;

/**
 * An interface for any device that contains one or more StorageMedia.
 */
public interface StorageDevice
{
  /** Retrieves the StorageMedia obtained from this device. */
  public StorageMedia getStorageMedia();

  /** Convenience method to retrieve the type of media obtained from this device. */
  public Class getStorageMediaClass();
}
