package com.pelravex.system.device.storage;

/**
 * An interface for any object representing storage space on the physical storage media.
 */
public interface StorageEntity
{
  /**
   * Retrieves the size of this object.
   * @return the size of this object, in bytes.
   */
  public long getLength();
}
