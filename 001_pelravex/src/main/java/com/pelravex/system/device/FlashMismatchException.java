package com.pelravex.system.device;

/**
 * Thrown when an image does not match the flash it is meant for.
 */
public class FlashMismatchException extends FlashException {
    public FlashMismatchException(String message) {
        super(message);
    }
}
