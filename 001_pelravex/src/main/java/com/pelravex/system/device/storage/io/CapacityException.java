package com.pelravex.system.device.storage.io;

import java.io.IOException;

/**
 * Thrown when storage runs out of room for the requested data or structure.
 */
public class CapacityException extends IOException
{
  public CapacityException()
  {
  }

  public CapacityException(String message)
  {
    super(message);
  }

  public CapacityException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public CapacityException(Throwable cause)
  {
    super(cause);
  }
}
