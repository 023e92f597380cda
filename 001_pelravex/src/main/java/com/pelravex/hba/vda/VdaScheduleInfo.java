/*
 * Maps a 112-byte schedule record used to create, cancel or read scheduled operations on a group.
 * Bytes 0 through 7 hold the schedule type, operation, hour, minute, day, progress, event type and
 * recurrence count, followed by a 4-byte ID at 8 and a 14-byte group name at 12. Setters return
 * this for chaining, and the schedule type is translated to and from ScheduledTime.Frequency.
 */
package com.pelravex.hba.vda;

import com.pelravex.vda.ScheduledTime;

import java.nio.ByteBuffer;

class VdaScheduleInfo extends VdaStruct
{
  public static final int SIZE = 112;

  private static final byte VDASI_SCHTYPE_ONETIME = 0x01;
  private static final byte VDASI_SCHTYPE_DAILY   = 0x02;
  private static final byte VDASI_SCHTYPE_WEEKLY  = 0x03;

  public static final byte VDASI_OP_NONE  = 0x00;
  public static final byte VDASI_OP_CREATE= 0x01;
  public static final byte VDASI_OP_CANCEL= 0x02;

  public static final byte VDASI_EVTTYPE_SECT_SCAN = 0x01;
  public static final byte VDASI_EVTTYPE_SECT_SCAN_PARITY = 0x02;
  public static final byte VDASI_EVTTYPE_SECT_SCAN_PARITY_FIX = 0x03;

  public static final byte VDASI_DAY_NONE = 0x00;
  /**
   * 0xFF cast to byte, so it compares equal to the value -1 that getProgress returns for that
   * byte.
   */
  public static final byte VDASI_PROG_NONE = (byte)0xFF;
  public static final byte VDASI_RECUR_FOREVER = 0x00;

  public static final byte VDASI_ID_NONE  = 0x00;


  public
  VdaScheduleInfo(ByteBuffer buffer)
  {
    super(buffer, 0);
  }

  public
  int getSize()
  {
    return(SIZE);
  }

  //===== Data Accessors =====//

  public ScheduledTime.Frequency getScheduleType()
  {
    return(toFrequency(this.buffer.get(this.offset + 0)));
  }

  public VdaScheduleInfo setScheduleType(ScheduledTime.Frequency type)
  {
    this.buffer.put(this.offset + 0, fromFrequency(type));
    return(this);
  }


  public byte getOperation()
  {
    return(this.buffer.get(this.offset + 1));
  }

  public VdaScheduleInfo setOperation(byte op)
  {
    this.buffer.put(this.offset + 1, op);
    return(this);
  }

  public byte getHour()
  {
    return(this.buffer.get(this.offset + 2));
  }

  public VdaScheduleInfo setHour(byte hour)
  {
    this.buffer.put(this.offset + 2, hour);
    return(this);
  }

  public byte getMinute()
  {
    return(this.buffer.get(this.offset + 3));
  }

  public VdaScheduleInfo setMinute(byte min)
  {
    this.buffer.put(this.offset + 3, min);
    return(this);
  }

  public byte getDay()
  {
    return(this.buffer.get(this.offset + 4));
  }

  public VdaScheduleInfo setDay(byte day)
  {
    this.buffer.put(this.offset + 4, day);
    return(this);
  }

  /**
   * Progress has no setter; it is only read back from a returned record.
   */
  public byte getProgress()
  {
    return(this.buffer.get(this.offset + 5));
  }

  public byte getEventType()
  {
    return(this.buffer.get(this.offset + 6));
  }

  public VdaScheduleInfo setEventType(byte type)
  {
    this.buffer.put(this.offset + 6, type);
    return(this);
  }

  public byte getRecurrences()
  {
    return(this.buffer.get(this.offset + 7));
  }

  public VdaScheduleInfo setRecurrences(byte recurrences)
  {
    this.buffer.put(this.offset + 7, recurrences);
    return(this);
  }

  public int getID()
  {
    return(this.buffer.getInt(this.offset + 8));
  }

  public VdaScheduleInfo setID(int id)
  {
    this.buffer.putInt(this.offset + 8, id);
    return(this);
  }

  public String getGroupName()
  {
    // On write, names longer than 14 ASCII bytes are cut to 14 and shorter ones are padded with
    // zero bytes; trim on read strips that padding.
    return super.getString(this.offset + 12, 14);
  }

  public VdaScheduleInfo setGroupName(String name)
  {
    super.setString(name, this.offset + 12, 14);
    return(this);
  }

  /**
   * Record bytes 1, 2 and 3 map to ONCE, DAILY and WEEKLY; any other byte, such as 0, reads as
   * UNKNOWN.
   */
  private static ScheduledTime.Frequency toFrequency(byte type)
  {
    switch(type)
    {
      case VDASI_SCHTYPE_ONETIME:
        return ScheduledTime.Frequency.ONCE;

      case VDASI_SCHTYPE_DAILY:
        return ScheduledTime.Frequency.DAILY;

      case VDASI_SCHTYPE_WEEKLY:
        return ScheduledTime.Frequency.WEEKLY;

      default:
        return ScheduledTime.Frequency.UNKNOWN;
    }
  }

  private static byte fromFrequency(ScheduledTime.Frequency type)
  {
    // Null, and any frequency without a record code such as UNKNOWN, is written as 0, which
    // toFrequency reads back as UNKNOWN.
    if(type == null)
    {
      return(0);
    }

    switch(type)
    {
      case ONCE:
        return VDASI_SCHTYPE_ONETIME;

      case DAILY:
        return VDASI_SCHTYPE_DAILY;

      case WEEKLY:
        return VDASI_SCHTYPE_WEEKLY;

      default:
        return(0);
    }
  }
}
