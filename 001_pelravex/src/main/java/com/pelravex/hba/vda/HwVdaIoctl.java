package com.pelravex.hba.vda;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * VDA ioctl buffer, sent whole to the driver and answered in place. It is a fixed 272-byte block
 * followed by an optional data area, so its length is always 272 plus the data length. Fields are
 * in native byte order. The header:
 * <pre>
 *   byte 0      version (0)
 *   byte 1      function: 0 MGT, 1 CFG, 2 CLI, 3 FLASH
 *   byte 2      hw status, set by the driver: 0 OK, 1-8 driver errors (see VdaProvider)
 *   byte 3      vda status, set by the firmware, signed: 0 OK, 2 busy, negative codes are errors
 *   bytes 4-7   int, parameter length: bytes of the parameter area the command uses
 *   bytes 8-11  int, data length: bytes of the data area
 *   bytes 12-15 reserved, 0
 *   16-271      parameter area (256 bytes), laid out by the function
 *   272-        data area (data length bytes), laid out by the function
 * </pre>
 */
public abstract class HwVdaIoctl
{
    /** The VDA ioctl functions and their codes in byte 1. */
    public static enum HwVdaFunc
    {
        MGT((byte)0),
        CFG((byte)1),
        CLI((byte)2),
        FLASH((byte)3);

        private final byte code;

        HwVdaFunc(byte code)
        {
            this.code = code;
        }

        public byte getCode()
        {
            return code;
        }
    }

    /** The parameter area follows the 16-byte header. */
    static final int PARAM_OFFSET = 16;

    /** The data area follows the 256-byte parameter area. */
    static final int DATA_OFFSET = 272;

    private final HwVdaFunc function;

    /** The whole ioctl, from offset 0; array-backed with an array offset of 0. */
    protected final ByteBuffer data;

    /**
     * @param version the ioctl version, written to byte 0
     * @param function the function, written to byte 1
     * @param paramLength the number of parameter bytes the command uses, at most 256
     * @param dataLength the length of the data area
     */
    protected HwVdaIoctl(int version, HwVdaFunc function, int paramLength, int dataLength)
    {
        this.function = function;
        data = ByteBuffer.allocate(DATA_OFFSET + dataLength).order(ByteOrder.nativeOrder());
        data.put(0, (byte)version);
        data.put(1, function.getCode());
        data.putInt(4, paramLength);
        data.putInt(8, dataLength);
    }

    /**
     * @return the number of bytes sent to the driver, here the whole buffer
     */
    public int getLength()
    {
        return data.capacity();
    }

    public int getCapacity()
    {
        return data.capacity();
    }

    /**
     * @return the backing array of the whole ioctl; the driver's answer is written into it
     */
    public byte[] array()
    {
        return data.array();
    }

    public HwVdaFunc getFunction()
    {
        return function;
    }

    public byte getHwStatus()
    {
        return data.get(2);
    }

    public byte getVdaStatus()
    {
        return data.get(3);
    }

    /**
     * The statuses are checked by VdaProvider, so there is nothing further to check here.
     */
    public void verify() throws IOException
    {
    }

    /**
     * Header values followed by a hex dump of the header and the parameter bytes in use.
     */
    @Override
    public String toString()
    {
        int length = PARAM_OFFSET + Math.min(data.getInt(4), DATA_OFFSET - PARAM_OFFSET);
        StringBuilder sb = new StringBuilder(100 + length * 3);
        sb.append(getClass().getSimpleName()).append(' ').append(function)
          .append(": version ").append(data.get(0))
          .append(", hw status ").append(getHwStatus())
          .append(", vda status ").append(getVdaStatus())
          .append(", parameters ").append(data.getInt(4))
          .append(", data ").append(data.getInt(8));
        for (int i = 0; i < length; i++)
        {
            if (i % 16 == 0)
            {
                sb.append(String.format("%n%04x:", i));
            }
            sb.append(String.format(" %02x", data.get(i) & 0xFF));
        }
        return sb.toString();
    }
}
