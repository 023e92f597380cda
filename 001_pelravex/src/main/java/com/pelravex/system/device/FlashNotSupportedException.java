package com.pelravex.system.device;

/**
 * Thrown when the flash of a device cannot be accessed at all.
 */
public class FlashNotSupportedException extends FlashException {
    public FlashNotSupportedException(String message) {
        super(message);
    }

    public FlashNotSupportedException(String message, Throwable cause) {
        super(message, cause);
    }

    public FlashNotSupportedException(Throwable cause) {
        super(cause);
    }
}
