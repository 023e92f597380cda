package com.pelravex.system.device.scsi;

import java.nio.ByteBuffer;

/**
 * Wraps a ByteBuffer that should contain SCSI sense data.
 */
public class SenseData
{
  public static final int KEY_RECOVERED_ERROR    = 0x01;
  public static final int KEY_NOT_READY          = 0x02;
  public static final int KEY_MEDIUM_ERROR       = 0x03;
  public static final int KEY_HARDWARE_ERROR     = 0x04;
  public static final int KEY_ILLEGAL_REQUEST    = 0x05;
  public static final int KEY_UNIT_ATTENTION     = 0x06;
  public static final int KEY_DATA_PROTECT       = 0x07;
  public static final int KEY_FIRMWARE_ERROR     = 0x09;
  public static final int KEY_ABORTED_COMMAND    = 0x0B;
  public static final int KEY_EQUAL              = 0x0C;
  public static final int KEY_VOLUME_OVERFLOW    = 0x0D;
  public static final int KEY_MISCOMPARE         = 0x0E;

  /** Illegal Request: Invalid command error. */
  public static final int ASC_IR_INV_CMD         = 0x20;
  /** Illegal Request: Invalid command field in CDB. */
  public static final int ASC_IR_INV_CDB         = 0x24;
  /** Illegal Request: Invalid Logical Unit Number (LUN). */
  public static final int ASC_IR_INV_LUN         = 0x25;
  /** Illegal Request: Invalid field in parameter list. */
  public static final int ASC_IR_INV_PLIST       = 0x26;
  /** Aborted Command: Internal Target Failure (!!!). */
  public static final int ASC_AC_INTERNAL        = 0x44;
  /** Unit Attention: Reset occured. */
  public static final int ASC_UA_RESET           = 0x29;

  private final ByteBuffer sense;

  /**
   * The buffer is kept as given. Reads below use absolute indexes up to 13, so a buffer limit
   * under 14 makes getASC and getASCQ throw IndexOutOfBoundsException.
   */
  SenseData(ByteBuffer sense)
  {
    this.sense = sense;
  }

  /**
   * Retrieves a read-only buffer of the sense data.
   * @return a read-only buffer.
   */
  public ByteBuffer getData()
  {
    // The view shares content with the stored buffer but keeps its own position and limit, and it
    // rejects writes.
    return sense.asReadOnlyBuffer();
  }

  /**
   * Gets whether or not this sense data is valid as specified by the sense data
   * itself (the first byte).
   * @return false if the response code bits (0x70) of the first byte are not all set.
   */
  public boolean isValid()
  {
    // Only bits 4 to 6 are tested. First bytes 0x70, 0x71 and 0x7F all count as valid.
    return (sense.get(0) & 0x70) == 0x70;
  }

  /**
   * Retrieves the sense key stored in the data.
   * @return a value corresponding to one of the sense key constants defined in this class.
   */
  public int getSenseKey()
  {
    // Only the low four bits of byte 2 form the key. The upper bits are dropped.
    return sense.get(2) & 0x0F;
  }

  /**
   * Retrieves the Additional Sense Code (ASC) stored in the data.
   * @return a value corresponding to one of the ASC constants defined in this class.
   */
  public int getASC()
  {
    // The 0xFF mask turns the signed byte into 0 to 255, so 0x80 reads as 128, not -128.
    return sense.get(12) & 0xFF;
  }

  /**
   * Retrieves the Additional Sense Code Qualifier (ASCQ) stored in the data.
   * @return the ASCQ value.
   */
  public int getASCQ()
  {
    return sense.get(13) & 0xFF;
  }

  /**
   * Retrieves the sense key card (KQC), which includes the sense key (KEY), the additional sense code (ASC),
   * and the additional sense code qualifier (ASCQ).
   * @return a three-byte key card, arranged such that the Sense Key is the most significant byte, followed by the ASC,
   * with the ASCQ as the least signifcant byte.
   */
  public int getKQC()
  {
    // Example: key 0x05, ASC 0x24 and ASCQ 0x00 give 0x052400.
    return (getSenseKey() << 16) | (getASC() << 8) | getASCQ();
  }

  public String toString()
  {
    return "SENSE KEY: 0x" + Integer.toHexString(getSenseKey()) +
           ", ASC: 0x" + Integer.toHexString(getASC()) +
           ", ASCQ: 0x" + Integer.toHexString(getASCQ());
  }
}
