package com.pelravex.system.device.storage.io;

import java.io.IOException;

/**
 * Provides common functionality for classes using to access media.
 */
abstract class MediaAccessor
{
  /** Initializes state for derivied classes */
  protected MediaAccessor(long mediaHandle, long baseOffset, long endOffset)
  {
    this.mediaHandle = mediaHandle;
    this.baseOffset = baseOffset;
    this.endOffset = endOffset;
    
    // An equal or reversed range throws, so a zero-length region is rejected.
    if (this.baseOffset >= this.endOffset)
      throw new IllegalArgumentException("The end offset must be greater than the start offset.");
  }

  /**
   * Retrieves whether or not this accessor has access to the underlying media.
   * @return <code>true</code> if this accessor has not been closed before.
   */
  public boolean isOpen()
  {
    return bIsOpen;
  }
  
  protected final int accessAt(byte[] data, long mediaPosition, int bufferOffset, int amount) throws IOException, IllegalArgumentException
  {
    if (!isOpen())
      throw new IOException("The media has been closed.");

    //Short-circuit the call to native code.
    if (mediaPosition < 0)
      throw new IOException("The requested position is negative: " + mediaPosition);
    // The start position is bounded here; the amount is limited to the remaining bytes below.
    // A position exactly equal to endOffset minus baseOffset is accepted.
    if (baseOffset+mediaPosition > endOffset)
      throw new IOException("The requested position 0x" + Long.toHexString(mediaPosition) +
                            " is out of range (0x" + Long.toHexString(endOffset) + ").");
    if (amount < 0)
      throw new IllegalArgumentException("The requested amount to access is negative: " + amount);
    // Example: a 512-byte buffer with offset 256 allows an amount up to 256.
    if (bufferOffset+amount > data.length)
      throw new IOException("The requested range of data does not fit in the buffer.  Buffer length: " +
                             data.length + ", offset: " + bufferOffset + ", amount: " + amount);
    // Native code gets an absolute position. baseOffset 1024 plus mediaPosition 10 gives 1034.
    amount = (int)Math.min(amount, endOffset - (baseOffset+mediaPosition));
    return AccessAt(mediaHandle, data, baseOffset+mediaPosition, bufferOffset, amount);
  }
  
  /**
   * Indicates that no more accesses to the media should be attempted.
   * @throws IOException if the media cannot safely be closed.
   */
  public synchronized void close() throws IOException
  {
    if (bIsOpen)
    {
      // The flag is cleared before Close, so a throwing Close still leaves the accessor closed and
      // a second close does nothing.
      bIsOpen = false;
      Close(mediaHandle);
    }
  }

  private final long mediaHandle;
  private final long baseOffset;
  private final long endOffset;
  private boolean bIsOpen = true;

  protected abstract int AccessAt(long handle, byte[] data, long position, int offset, int length) throws IOException;
  protected native void Close(long handle) throws IOException;
}
