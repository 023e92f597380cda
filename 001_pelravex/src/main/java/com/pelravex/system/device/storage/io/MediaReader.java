/*
 * Reads bytes from a media handle within a window of offsets; readAt hands each request to the
 * inherited accessAt, which checks it and clips it to the window before the native AccessAt does
 * the transfer.
 */
package com.pelravex.system.device.storage.io;

import java.io.IOException;

public class MediaReader extends MediaAccessor
{
  /** Initializes state for derivied classes */
  protected MediaReader(long deviceHandle, long endOffset)
  {
    this(deviceHandle, 0, endOffset);
  }

  /** Initializes state for derived classes */
  protected MediaReader(long deviceHandle, long baseOffset, long endOffset)
  {
    super(deviceHandle, baseOffset, endOffset);
  }

  /**
   * Synchronized on the reader, so reads never overlap each other or close. Example: with base 0
   * and end 1024, position 1000 and amount 100 ask for only 24 bytes.
   */
  public synchronized int readAt(byte[] buffer, long address, int offset, int amount) throws IOException, IndexOutOfBoundsException
  {
    return accessAt(buffer, address, offset, amount);
  }
  
  protected native int AccessAt(long handle, byte[] data, long position, int offset, int length) throws IOException;
}
