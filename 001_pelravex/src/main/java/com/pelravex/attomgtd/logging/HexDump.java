/*
 * Formats byte arrays as hex dumps of sixteen bytes per line: a 16-digit hex address, the bytes in
 * hex in two groups of eight, then their printable characters. Every printHexDump and
 * toHexDumpString overload fills in defaults and calls the five-argument PrintWriter version,
 * which checks the arguments and writes all output, building each zero-padded hex field with
 * toHexString and pad.
 */
package com.pelravex.attomgtd.logging;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class HexDump
{
  public static void printHexDump(final PrintStream out, final byte[] data)
  {
    // Autoflush is on so that each println pushes its line to the stream; the wrapper is not kept,
    // so text left in its buffer would otherwise never be written.
    HexDump.printHexDump(new PrintWriter(out, true), data, 0, data.length, 0);
  }

  public static void printHexDump(final PrintStream out, final byte[] data, final int offset)
  {
    HexDump.printHexDump(new PrintWriter(out, true), data, offset, data.length - offset, 0);
  }

  public static void printHexDump(final PrintStream out, final byte[] data, final int offset, final int length)
  {
    HexDump.printHexDump(new PrintWriter(out, true), data, offset, length, 0);
  }

  public static void printHexDump(final PrintStream out, final byte[] data, final int offset, final int length, final long dataAddress)
  {
    HexDump.printHexDump(new PrintWriter(out, true), data, offset, length, dataAddress);
  }

  public static void printHexDump(final PrintWriter out, final byte[] data)
  {
    HexDump.printHexDump(out, data, 0, data.length, 0);
  }

  public static void printHexDump(final PrintWriter out, final byte[] data, final int offset)
  {
    // Dumps from offset to the end of the array; an offset past the end gives a negative length,
    // which is rejected with an IllegalArgumentException.
    HexDump.printHexDump(out, data, offset, data.length - offset, 0);
  }

  public static void printHexDump(final PrintWriter out, final byte[] data, final int offset, final int length)
  {
    HexDump.printHexDump(out, data, offset, length, 0);
  }

  public static void printHexDump(final PrintWriter out, final byte[] data, final int offset, final int length, final long dataAddress)
  {
    if (offset < 0)
    {
      throw new IllegalArgumentException("Illegal offset of " + offset + ", this argument must be greater than or equal to zero.");
    }
    if (length < 0)
    {
      throw new IllegalArgumentException("Illegal length of " + length + ", this argument must be greater than or equal to zero.");
    }
    if (dataAddress < 0)
    {
      throw new IllegalArgumentException("Illegal dataAddress of " + dataAddress + ", this argument must be greater than or equal to zero.");
    }

    final char GAP = ' ';
    final String DOUBLE_GAP = "  ";
    final int lineLengthLimit = 16;
    final int halfLineLength = lineLengthLimit / 2;

    // The printed address starts at dataAddress and rises by the bytes shown, so it labels lines
    // without ever indexing data.
    long address = dataAddress;
    int lineLength = 16;
    // Clamps the end to the array, so a length running past it is cut short instead of failing,
    // and an offset at or beyond the end prints nothing.
    final int dataOffsetLimit = Math.min(offset + length, data.length);
    int dataOffset = offset;

    while (dataOffset < dataOffsetLimit)
    {
      // Only the last line can be shorter than 16; for example, 21 bytes give one full line and
      // then a line with lineLength 5.
      lineLength = Math.min(dataOffsetLimit - dataOffset, lineLength);

      out.print(HexDump.toHexString(address));
      out.print(DOUBLE_GAP);

      if (lineLength == lineLengthLimit)
      {
        for (int index = dataOffset, limit = dataOffset + halfLineLength; index < limit; ++index)
        {
          out.print(HexDump.toHexString(data[index]));
          out.print(GAP);
        }

        out.print(GAP);

        for (int index = dataOffset + halfLineLength, limit = dataOffset + 16; index < limit; ++index)
        {
          out.print(HexDump.toHexString(data[index]));
          out.print(GAP);
        }
      }
      else
      {
        // half is the index of the eighth column, after which an extra gap is printed, and
        // positions past the data print two spaces so the character column lines up with full
        // lines; with 5 bytes left, columns 6 to 16 are blank.
        final int half = dataOffset + halfLineLength - 1;
        for (int index = dataOffset, limit = dataOffset + 16; index < limit; ++index)
        {
          out.print(index < dataOffsetLimit ? HexDump.toHexString(data[index]) : DOUBLE_GAP);
          out.print(GAP);
          if (half == index)
            out.print(GAP);
        }
      }

      out.print(GAP);
      for (int index = dataOffset, limit = dataOffset + lineLength; index < limit; ++index)
      {
        final byte dataByte = data[index];
        // Only bytes from 32 through 126 are shown as characters. Every other byte, including
        // negative ones, is shown as '.'.
        out.print(dataByte > 31 && dataByte < 127 ? (char)dataByte : '.');
      }
      out.println();

      dataOffset += lineLength;
      address += lineLength;
    }
  }


  public static String toHexDumpString(final byte[] data)
  {
    return HexDump.toHexDumpString(data, 0, data.length, 0);
  }

  public static String toHexDumpString(final byte[] data, final int offset)
  {
    return HexDump.toHexDumpString(data, offset, data.length - offset, 0);
  }

  public static String toHexDumpString(final byte[] data, final int offset, final int length)
  {
    return HexDump.toHexDumpString(data, offset, length, 0);
  }

  public static String toHexDumpString(final byte[] data, final int offset, final int length, final long dataAddress)
  {
    // The initial size is only a hint and the writer grows as needed; the PrintWriter writes
    // straight into it, so toString sees everything without a flush.
    final StringWriter writer = new StringWriter(length);
    HexDump.printHexDump(new PrintWriter(writer), data, offset, length, dataAddress);
    return writer.toString();
  }

  public static String toHexString(final byte value)
  {
    // Masking with 0xFF stops negative bytes from sign-extending, so (byte) -1 gives "ff" rather
    // than "ffffffff".
    return HexDump.pad(Integer.toHexString(value & 0xFF), 2);
  }

  public static String toHexString(final char value)
  {
    return HexDump.pad(Integer.toHexString(value & 0xFFFF), 4);
  }

  public static String toHexString(final int value)
  {
    return HexDump.pad(Integer.toHexString(value), 8);

  }

  public static String toHexString(final long value)
  {
    return HexDump.pad(Long.toHexString(value), 16);
  }

  public static String toHexString(final short value)
  {
    return HexDump.pad(Integer.toHexString(value & 0xFFFF), 4);
  }

  private static String pad(final String value, final int length)
  {
    final StringBuffer buffer = new StringBuffer(length);
    // Adds zeros up to length; a longer value makes limit negative and is returned unchanged.
    for (int limit = length - value.length(), i = 0; i < limit; i++)
    {
      buffer.append('0');
    }
    buffer.append(value);
    return buffer.toString();
  }
}
