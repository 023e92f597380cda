package com.pelravex.system.device;

import com.pelravex.system.event.FlashListener;

/**
 * A device whose firmware can be read and updated through a {@link Flash}.
 */
public interface Flashable {
    /**
     * Returns the flash of this device.
     *
     * @throws FlashException if the flash cannot be accessed
     */
    public Flash getFlash() throws FlashException;

    public void addFlashListener(FlashListener l);

    public void removeFlashListener(FlashListener l);
}
