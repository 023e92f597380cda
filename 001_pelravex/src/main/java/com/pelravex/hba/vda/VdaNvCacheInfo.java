/*
 * Decodes a 112-byte non-volatile cache status record into CacheAssure enums: byte 0 gives the
 * supercapacitor state and byte 1 the cache module presence, and any unlisted byte value is
 * reported as UNKNOWN.
 */
package com.pelravex.hba.vda;

import com.pelravex.vda.sensor.CacheAssure;

import java.nio.ByteBuffer;

final
class VdaNvCacheInfo
extends VdaStruct
{
  static final int SIZE = 112;

  private static final byte SUPERCAP_NOT_PRESENT = 0x00;
  private static final byte SUPERCAP_FULLY_CHARGED = 0x01;
  private static final byte SUPERCAP_NOT_CHARGED = 0x02;

  private static final byte NVCACHEMODULE_NOT_PRESENT = 0x00;
  private static final byte NVCACHEMODULE_PRESENT = 0x01;

  VdaNvCacheInfo(ByteBuffer buffer)
  {
    super(buffer, 0);
  }

  @Override public
  int getSize()
  {
    return(SIZE);
  }

  public
  CacheAssure.SuperCap getSuperCapStatus()
  {
    // Reads absolute index 0 rather than this.offset; the constructor always sets the offset to 0,
    // so the two agree.
    switch (this.buffer.get(0))
    {
      case SUPERCAP_NOT_PRESENT:
        return(CacheAssure.SuperCap.NOT_PRESENT);

      case SUPERCAP_FULLY_CHARGED:
        return(CacheAssure.SuperCap.FULLY_CHARGED);

      case SUPERCAP_NOT_CHARGED:
        return(CacheAssure.SuperCap.NOT_CHARGED);

      default:
        return(CacheAssure.SuperCap.UNKNOWN);
    }
  }

  public
  CacheAssure.NvCache getNvCacheStatus()
  {
    switch (this.buffer.get(1))
    {
      case NVCACHEMODULE_NOT_PRESENT:
        return(CacheAssure.NvCache.NOT_PRESENT);

      case NVCACHEMODULE_PRESENT:
        return(CacheAssure.NvCache.PRESENT);

      default:
        return(CacheAssure.NvCache.UNKNOWN);
    }
  }
}
