package com.pelravex.hba.vda;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Configuration ioctl, with no data area. In the parameter area (offsets from the start of the
 * ioctl):
 * <pre>
 *   byte 16     configuration function; 1 (init) reports the release and the firmware clock
 *   bytes 17-19 reserved
 *   bytes 20-23 release as 4 ASCII characters, e.g. "3.20", read as a big-endian int (0x332E3230)
 *   bytes 24-25 short, clock year, e.g. 2024
 *   byte 26     clock month, 1-12
 *   byte 27     clock day of month, 1-31
 *   byte 28     clock hour, 0-23
 *   byte 29     clock minute
 *   byte 30     clock second
 *   byte 31     reserved
 * </pre>
 * The clock is the firmware's local time.
 */
class IoctlCfgCmd
    extends HwVdaIoctl
{
    private static final int PARAM_LENGTH = 16;

    IoctlCfgCmd(byte func)
    {
        super(0, HwVdaFunc.CFG, PARAM_LENGTH, 0);
        data.put(PARAM_OFFSET, func);
    }

    VdaCfgInit asVdaCfgInit()
    {
        return new VdaCfgInit(data, PARAM_OFFSET);
    }

    /**
     * The answer to the init function.
     */
    static final class VdaCfgInit
        extends VdaStruct
    {
        VdaCfgInit(ByteBuffer buffer, int offset)
        {
            super(buffer, offset);
        }

        @Override
        public int getSize()
        {
            return PARAM_LENGTH;
        }

        /**
         * @return the release as packed ASCII, so "3.20" gives 0x332E3230
         */
        int getReleaseVersion()
        {
            return ByteBuffer.wrap(getData(this.offset + 4, 4)).getInt();
        }

        /**
         * @return the firmware clock in the default time zone, with milliseconds 0
         */
        Calendar getDate()
        {
            return new GregorianCalendar(this.buffer.getShort(this.offset + 8),
                                         this.buffer.get(this.offset + 10) - 1,
                                         this.buffer.get(this.offset + 11),
                                         this.buffer.get(this.offset + 12),
                                         this.buffer.get(this.offset + 13),
                                         this.buffer.get(this.offset + 14));
        }
    }
}
