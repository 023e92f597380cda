package com.pelravex.system.device;

/**
 * Marks a device made by ATTO.
 */
public interface AttoDevice {
}
