package com.pelravex.hba.vda;

import java.io.IOException;

/**
 * A failure reported by the RAID firmware. The code is the signed VDA status byte of the
 * command, or 0 when the exception does not carry a firmware status.
 */
public class VdaException
    extends
        IOException
{
    private static final long serialVersionUID = -5281546710339447815L;

    private final byte code;

    public VdaException(String message)
    {
        this(message, (byte)0);
    }

    public VdaException(String message, byte code)
    {
        super(message);
        this.code = code;
    }

    public VdaException(byte code)
    {
        this(getMessage(code), code);
    }

    /**
     * @return the VDA status code, 0 if none
     */
    public byte getCode()
    {
        return code;
    }

    /**
     * Returns the text for a VDA status code. Codes without a text of their own give
     * "VDA error" and the number.
     */
    public static String getMessage(byte code)
    {
        switch (code)
        {
            case 0:    return "Success";
            case 2:    return "The RAID subsystem is busy";
            case 6:    return "The command output was truncated";
            case 16:   return "Device health reporting is disabled";
            case -4:   return "The command failed";
            case -98:  return "The partition is not mapped";
            case -104: return "The partition does not exist";
            case -118: return "The scheduling limit has been exceeded";
            case -120: return "The RAID group does not exist";
            case -123: return "The device configuration changed";
            case -124: return "A device was lost";
            case -127: return "Invalid device index";
            default:   return "VDA error " + code;
        }
    }
}
