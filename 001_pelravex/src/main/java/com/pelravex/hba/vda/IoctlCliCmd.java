package com.pelravex.hba.vda;

import java.nio.charset.StandardCharsets;

/**
 * ASCII CLI ioctl. The whole buffer is 4096 bytes: the parameter area is unused and the data area
 * from offset 272 holds 3824 bytes of text. The command is written there as ASCII ending in a NUL
 * byte, and the firmware replaces it with the command output, also ending in a NUL byte unless it
 * fills the whole area. Output that does not fit is cut and reported with VDA status 6.
 */
class IoctlCliCmd
    extends HwVdaIoctl
{
    static final int TEXT_SIZE = 4096 - DATA_OFFSET;

    IoctlCliCmd(String command)
    {
        super(0, HwVdaFunc.CLI, 0, TEXT_SIZE);
        byte[] text = command.getBytes(StandardCharsets.US_ASCII);
        // One byte is kept for the terminating NUL, which the zero-filled buffer already holds.
        if (text.length >= TEXT_SIZE)
        {
            throw new IllegalArgumentException("The command is too long: " + text.length);
        }
        System.arraycopy(text, 0, data.array(), DATA_OFFSET, text.length);
    }

    /**
     * Before execution this is the command text, afterwards the firmware's output.
     *
     * @return the text up to the first NUL byte or the end of the area
     */
    String getResult()
    {
        byte[] array = data.array();
        int end = DATA_OFFSET;
        while (end < array.length && array[end] != 0)
        {
            end++;
        }
        return new String(array, DATA_OFFSET, end - DATA_OFFSET, StandardCharsets.US_ASCII);
    }
}
