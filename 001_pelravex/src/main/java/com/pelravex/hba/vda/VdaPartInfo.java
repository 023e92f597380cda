/*
 * Views one 88-byte partition record, either inside a larger buffer at a given offset or in a
 * fresh zeroed array, exposing its number, group name, size, start LBA, block size, target ID,
 * LUN, serial number and write-caching flag.
 */
package com.pelravex.hba.vda;

import java.nio.ByteBuffer;

class VdaPartInfo
extends VdaStruct
{
  protected static final int SIZE = 88;

  private static final short TARGET_ID_NOT_MAPPED = -1;


  VdaPartInfo(ByteBuffer buffer, int offset)
  {
    super(buffer, offset);
  }

  VdaPartInfo(String group)
  {
    // The array starts zero-filled, so a new record has target ID 0 and counts as mapped unless a
    // target ID is set.
    super(ByteBuffer.wrap(new byte[SIZE]), 0);

    if (group != null)
      this.setGroupName(group);
  }

  public int getPartNo()
  {
    // Masked so a stored byte 0xFF reads as 255 rather than -1.
    return(this.buffer.get(this.offset + 0) & 0xFF);
  }

  public void setPartNo(int no)
  {
    this.buffer.put(this.offset + 0, (byte)no);
  }

  public String getGroupName()
  {
    return(this.getString(this.offset + 1, 15));
  }

  public void setGroupName(String name)
  {
    setString(name, this.offset + 1, 15);
  }

  public long getPartSize()
  {
    return(this.buffer.getLong(this.offset + 16));
  }

  public void setPartSize(long size)
  {
    this.buffer.putLong(this.offset + 16, size);
  }

  public long getStartLBA()
  {
    return(this.buffer.getLong(this.offset + 24));
  }

  public int getBlockSize()
  {
    return(this.buffer.getInt(this.offset + 32));
  }

  public short getTargetId()
  {
    return(this.buffer.getShort(this.offset + 36));
  }

  public void setTargetId(int tid)
  {
    this.buffer.putShort(this.offset + 36, (short)tid);
  }

  public int getLun()
  {
    return(this.buffer.get(this.offset + 38) & 0xFF);
  }

  public void setLun(int lun)
  {
    this.buffer.put(this.offset + 38, (byte)lun);
  }

  public String getSerialNumber ()
  {
    // The 41-byte serial field spans bytes 39 to 79, ending just before the write-caching byte at
    // 80.
    return (super.getString (this.offset + 39, 41));
  }

  public boolean getWriteCaching ()
  {
    return ((this.buffer.get (this.offset + 80) & 0x01 ) != 0);
  }

  public int getSize()
  {
    return SIZE;
  }

  public boolean isMapped()
  {
    // Only a target ID of -1 marks the partition as unmapped; any other value, including 0, counts
    // as mapped.
    return(this.getTargetId() != TARGET_ID_NOT_MAPPED);
  }
}
