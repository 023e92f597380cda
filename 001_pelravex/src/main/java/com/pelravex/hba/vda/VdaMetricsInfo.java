/*
 * Overlays an 80-byte metrics request header at offset 0 of a shared buffer, followed by
 * variable-size metric entries starting at dataOffset. The header holds a version, a metrics
 * action, a drive-test action, a device count and up to 32 two-byte device indexes, and its
 * setters return this for chaining. Once the buffer has been filled in, getMetricsData walks the
 * entries that follow the header.
 */
package com.pelravex.hba.vda;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

class VdaMetricsInfo extends VdaStruct
{
  public static final byte VDAMET_METACT_NONE       = 0;
  public static final byte VDAMET_METACT_START      = 1;
  public static final byte VDAMET_METACT_STOP       = 2;
  public static final byte VDAMET_METACT_RETRIEVE   = 3;
  public static final byte VDAMET_METACT_CLEAR      = 4;

  public static final byte VDAMET_TSTACT_NONE             = 0;
  public static final byte VDAMET_TSTACT_STRT_INIT        = 1;
  public static final byte VDAMET_TSTACT_STRT_READ        = 2;
  public static final byte VDAMET_TSTACT_STRT_VERIFY      = 3;
  public static final byte VDAMET_TSTACT_STRT_INIT_VERIFY = 4;
  public static final byte VDAMET_TSTACT_STOP             = 5;

  public static final int SIZE = 80;
  private static final int DEVICE_INDEX_LIMIT = 32;

  public static final byte VDAMET_VERSION_0    = 0;
  public static final byte VDAMET_ALL_DEVICES  = -1;

  /**
   * Absolute buffer position of the first metric entry, kept apart from the header offset, which
   * the constructor always sets to 0.
   */
  final int dataOffset;


  public VdaMetricsInfo(ByteBuffer buffer, int dataOffset)
  {
    super(buffer, 0);
    this.dataOffset = dataOffset;
  }

  public byte getMetricsDataVersion()
  {
    return this.buffer.get(this.offset + 0);
  }

  public VdaMetricsInfo setMetricsDataVersion(byte version)
  {
    this.buffer.put(this.offset + 0, version);
    return this;
  }

  public byte getMetricsAction()
  {
    return this.buffer.get(this.offset + 1);
  }

  public VdaMetricsInfo setMetricsAction(byte action)
  {
    this.buffer.put(this.offset + 1, action);
    return this;
  }

  public byte getDriveTestAction()
  {
    return this.buffer.get(this.offset + 2);
  }

  public VdaMetricsInfo setDriveTestAction(byte testAction)
  {
    this.buffer.put(this.offset + 2, testAction);
    return this;
  }

  private byte getNumberOfIndexes()
  {
    return this.buffer.get(this.offset + 3);
  }

  private VdaMetricsInfo setNumberOfIndexes(byte indices)
  {
    this.buffer.put(this.offset + 3, indices);
    return this;
  }

  /**
   * A count of -1 (VDAMET_ALL_DEVICES) yields null and a count of 0 an empty array; otherwise that
   * many shorts are read from offset 4, two bytes apart.
   */
  public short[] getDeviceIndexes()
  {
    int numIndexes = this.getNumberOfIndexes();

    if (numIndexes == VDAMET_ALL_DEVICES)
      return null;

    short retVal[] = new short[numIndexes];

    for (int i = 0, j = 0; i < numIndexes; i++, j += Short.SIZE/Byte.SIZE)
      retVal[i] = this.buffer.getShort(this.offset + 4 + j);

    return retVal;
  }

  public VdaMetricsInfo setDeviceIndexes(short[] indices) throws IllegalArgumentException
  {
    if (null == indices)
    {
      this.setNumberOfIndexes (VDAMET_ALL_DEVICES);
    }
    else
    {
      int length = indices.length;

      // The cap keeps the index slots inside the header: 32 indexes occupy bytes 4 through 67 of
      // the 80-byte record.
      if (length > DEVICE_INDEX_LIMIT)
      {
        throw new IllegalArgumentException(
          "The number of input devices exceeds the maximum " +
          "number of devices that are supported (32).");
      }

      this.setNumberOfIndexes ((byte)(length));

      for (int i = 0, j = 0; i < length; i++, j += Short.SIZE/Byte.SIZE)
        this.buffer.putShort(this.offset + 4 + j, indices[i]);
    }

    return this;
  }

  public VdaMetricsData[] getMetricsData()
  {
    if (this.getMetricsDataVersion() == VDAMET_VERSION_0)
    {
      int numDevices = this.getNumberOfIndexes ();

      if (numDevices != 0)
      {
        // Each element within the returned array is of variable size.
        int offset = 0;
        // Repositioning a duplicate leaves the shared buffer's position untouched; the slice makes
        // entry offsets relative to dataOffset and reads them little-endian.
        ByteBuffer buffer = this.buffer.duplicate();
        buffer = (ByteBuffer) buffer.position(this.dataOffset);
        buffer = buffer.slice().order(ByteOrder.LITTLE_ENDIAN);

        ArrayList <VdaMetricsData> data = new ArrayList <VdaMetricsData> ();

        VdaMetricsData dataObject = new VdaMetricsData (buffer, offset);

        // Entries lie end to end: if the first reports size 24, the second is read at offset 24.
        // The entry flagged as last is added after the loop ends.
        while (! dataObject.isLastMetric())
        {
          data.add (dataObject);
          offset += dataObject.getSize();
          dataObject = new VdaMetricsData (buffer, offset);
        }

        data.add (dataObject);

        return data.toArray (new VdaMetricsData [data.size ()]);
      }
    }

    // Reached when the version is not 0 or the device count is 0; otherwise the count only gates
    // parsing, since the last-metric flag decides how many entries are returned.
    return null;
  }

  public int getSize()
  {
    return SIZE;
  }
}
