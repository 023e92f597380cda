package com.pelravex.system.device.storage;

/**
 * <p><b>StorageEntityException</b> is thrown when an operation is not successfully applied to a
 * {@link StorageEntity}. This can be a result of media write-protection, invalid operation requested,
 * inappropriate file system structure, etc.
 */
public class StorageEntityException extends Exception
{
  /**
   * These constructors mirror those of Exception, so a lower-level cause can be kept with or
   * without a message.
   */
  public StorageEntityException()
  {
  }

  public StorageEntityException(String message)
  {
    super(message);
  }

  public StorageEntityException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public StorageEntityException(Throwable cause)
  {
    super(cause);
  }
}
