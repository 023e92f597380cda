package com.pelravex.hba.vda;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * The common root class for VDA structures.
 */
abstract
class VdaStruct
{
  /** The fields encoding */
  static final String ENCODING = "US-ASCII";

  /** The assigned buffer */
  final ByteBuffer buffer;

  /** The associated data offset */
  final int offset;


  /**
   * Fields are read and written by absolute index, so the buffer's position and limit never
   * change. Multi-byte fields follow the buffer's own byte order.
   */
  protected
  VdaStruct(ByteBuffer buffer, int offset)
  {
    this.buffer = buffer;
    this.offset = offset;
  }

  /**
   * Gets the representation size for this class.
   *
   * @return The request buffer size to represent this class
   */
  public abstract
  int getSize();

  protected
  String getString(int start, int length)
  {
    try
    {
      byte[] content = this.getData(start, length);
      // trim removes the zero padding written by setString, along with any spaces.
      return(new String(content, ENCODING).trim());
    }
    catch(UnsupportedEncodingException uee)
    {
      // US-ASCII is a charset every Java platform must support.
      throw new Error(uee);
    }
  }

  protected
  void setString(String value, int start, int length)
  {
    try
    {
      // A null value throws NullPointerException. Characters outside ASCII are replaced by the
      // charset's replacement byte.
      byte[] data = value.getBytes(ENCODING);
      int strlen = Math.min(data.length, length);

      this.setData(data, start, strlen);

      // The rest of the field is zeroed so a longer previous value leaves no trailing bytes. For
      // example, "ab" in a 15-byte field writes 2 bytes followed by 13 zeros.
      if ((length - strlen) > 0)
        this.fillData(start + strlen, length - strlen, (byte)0x00);
    }
    catch(UnsupportedEncodingException uee)
    {
      throw new Error(uee);
    }
  }

  /**
   * Retrieves the specified byte data from the associated buffer.
   *
   * @param start the starting offset
   * @param length the number of bytes to retrieve
   *
   * @return The specified data
   */
  protected
  byte[] getData(int start, int length)
  {
    byte[] data = new byte[length];

    // Copies from the last byte backwards, but the result keeps the buffer's order.
    for (int i = start + length - 1; i >= start; i--)
      data[--length] = this.buffer.get(i);

    return data;
  }

  /**
   * Writes the specified byte data to the associated buffer.
   *
   * @param data the bytes to write
   * @param start the starting offset
   * @param length the number of bytes to write
   */
  protected
  void setData(byte[] data, int start, int length)
  {
    for(int i = 0; i < length; i++)
      this.buffer.put(start++, data[i]);
  }

  /**
   * Writes the specified byte to the associated buffer.
   *
   * @param start the starting offset
   * @param length the number of bytes to write
   * @param filler the repeated byte that will be filled
   */
  protected
  void fillData(int start, int length, byte filler)
  {
    for (int i = 0; i < length; i++)
      this.buffer.put(start++, filler);
  }
}
