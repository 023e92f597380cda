/*
 * A checked IOException for failed flash operations, so handlers of I/O errors catch it too;
 * FlashMismatchException and FlashNotSupportedException extend it.
 */
package com.pelravex.system.device;

import java.io.IOException;

/**
 * Thrown when a flash operation fails.
 */
public class FlashException extends IOException {
    public FlashException() {
    }

    public FlashException(String message) {
        super(message);
    }

    public FlashException(String message, Throwable cause) {
        super(message, cause);
    }

    public FlashException(Throwable cause) {
        super(cause);
    }
}
