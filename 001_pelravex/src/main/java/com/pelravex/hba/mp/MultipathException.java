package com.pelravex.hba.mp;

import java.io.IOException;

/**
 * Indicates that an error occurred in a multi-path operation.
 * The code returned by this exception indicates the cause of
 * the error.
 */
public class MultipathException extends IOException {
    /**
     * MPIO_STS_SUCCESS has no message case, so a code of 0 produces the unknown-error text.
     */
    private static final byte MPIO_STS_SUCCESS = 0;     // Success
    private static final byte MPIO_STS_FAILED = 1;      // Failed
    private static final byte MPIO_STS_INV_VERSION = 2; // Invalid version
    private static final byte MPIO_STS_NOT_FOUND = 3;   // Device not found
    private static final byte MPIO_STS_INV_PARAM = 4;   // Invalid parameter
    private static final byte MPIO_STS_RESCAN = 5;      // Rescan needed
    private static final byte MPIO_STS_INV_FUNC = 6;    // Function is Unsupported
    private static final byte MPIO_STS_INV_SUBFUNC = 7; // Subfunction is Unsupported
    private static final byte MPIO_STS_OUT_OF_RSRC = 8; // Resources exhausted
    private static final byte MPIO_STS_INV_ADAP_TYPE = 9;   // Invalid type of adapter specified

    /**
     * Kept as the raw status byte. getCode returns it unchanged, including codes with no named
     * constant.
     */
    private final byte code;

    MultipathException(byte code) {
        super(getMessage(code));
        this.code = code;
    }

    /**
     * Returns the error code.
     *
     * @return the error code
     */
    public byte getCode() {
        return code;
    }

    static String getMessage(byte code) {
        switch (code) {
            case MPIO_STS_FAILED:
                return "The operation failed";
            case MPIO_STS_INV_VERSION:
                // A version mismatch is reported as the driver not supporting this application.
                return "The driver does not support this application";
            case MPIO_STS_NOT_FOUND:
                return "Device not found";
            case MPIO_STS_INV_PARAM:
                return "Invalid parameter";
            case MPIO_STS_RESCAN:
                return "Rescan needed";
            case MPIO_STS_INV_FUNC:
                return "Unsupported function";
            case MPIO_STS_INV_SUBFUNC:
                return "Unsupported subfunction";
            case MPIO_STS_OUT_OF_RSRC:
                return "Out of resources";
            case MPIO_STS_INV_ADAP_TYPE:
                return "Invalid adapter type";
            default:
                // Masked so negative bytes print as two hex digits, e.g. (byte)0xC8 gives "0xc8"
                // rather than "0xffffffc8".
                return "An unknown error occurred (code: 0x" +
                       Integer.toHexString(code & 0xFF) + ")";
        }
    }
}
