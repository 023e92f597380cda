package com.pelravex.hba.vda;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Flash file ioctl, used to read files such as nvram.xml from the adapter. In the parameter area
 * (offsets from the start of the ioctl):
 * <pre>
 *   byte 16     flash function: 8 reports the file size, 6 reads the file into the data area
 *   bytes 17-19 reserved
 *   bytes 20-23 int, output length, set by the firmware: the size of the file
 *   bytes 24-55 file name, ASCII, NUL padded
 * </pre>
 * For a read the data area is the requested length and receives the start of the file. If the
 * output length is larger than the data area, the file did not fit.
 */
class IoctlFlashCmd
    extends HwVdaIoctl
{
    private static final int PARAM_LENGTH = 40;
    private static final int NAME_LENGTH = 32;

    IoctlFlashCmd(byte func, String file)
    {
        this(func, file, 0);
    }

    IoctlFlashCmd(byte func, String file, int length)
    {
        super(0, HwVdaFunc.FLASH, PARAM_LENGTH, length);
        data.put(PARAM_OFFSET, func);
        byte[] name = file.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(name, 0, data.array(), PARAM_OFFSET + 8, Math.min(name.length, NAME_LENGTH));
    }

    /**
     * @return the file size reported by the firmware
     */
    int getOutputLength()
    {
        return data.getInt(PARAM_OFFSET + 4);
    }

    /**
     * Parses the file in the data area as the nvram.xml document.
     */
    RaidNvRamDefaults getDefaults() throws IOException
    {
        int length = Math.min(getOutputLength(), data.capacity() - DATA_OFFSET);
        try
        {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(data.array(), DATA_OFFSET, length));
            return new RaidNvRamDefaults(doc);
        }
        catch (ParserConfigurationException e)
        {
            throw (IOException) new IOException(e.getMessage()).initCause(e);
        }
        catch (SAXException e)
        {
            throw (IOException) new IOException(e.getMessage()).initCause(e);
        }
    }
}
