/*
 * Exception type derived from CapacityException that adds no state; each constructor passes its
 * message and cause straight to the superclass.
 */
package com.pelravex.system.device.storage.io;

public class MediaFullException extends CapacityException
{
  public MediaFullException()
  {
  }

  public MediaFullException(String message)
  {
    super(message);
  }

  public MediaFullException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public MediaFullException(Throwable cause)
  {
    super(cause);
  }
}
