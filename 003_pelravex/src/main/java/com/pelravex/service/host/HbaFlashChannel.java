package com.pelravex.service.host;

import com.pelravex.service.file.RemoteFile;
import com.pelravex.system.device.FlashException;

/**
 * The firmware flash of an adapter on a host.
 */
public interface HbaFlashChannel {

    boolean isAccessible();

    /**
     * The version of the firmware in the flash, or null when it is not to be shown; maxFmapi is
     * the highest flash interface version the caller knows.
     */
    String getVersion(byte maxFmapi) throws FlashException;

    /** Writes the image in the file, already on the host, into the flash. */
    void update(RemoteFile file) throws FlashException;
}
