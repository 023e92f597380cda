/*
 * Adds storage-media tracking to USB devices: the constructor registers a listener with the shared
 * StorageMediaManager, and that listener's events set or clear the media that getStorageMedia
 * returns.
 */
package com.pelravex.system.device.usb;

import com.pelravex.system.device.storage.StorageDevice;
import com.pelravex.system.device.storage.StorageMedia;
import com.pelravex.system.device.storage.StorageMediaManager;
import com.pelravex.system.event.StorageMediaEvent;
import com.pelravex.system.event.StorageMediaListener;

/**
 * Base class for USB storage.
 *
 */

abstract class UsbStorage extends UsbDevice implements StorageDevice {

    private  StorageMedia storageMedia = null;
    private final StorageMediaListener listener;

    UsbStorage(Properties properties, long handle, String auxiliaryID, String identifier) {
        super(properties, handle, auxiliaryID, identifier);

        listener = new StorageMediaListener() {
                public void mediaAvailable(StorageMediaEvent e) {
                    // Replaces any earlier media, so only the media from the latest available
                    // event is kept.
                    storageMedia = e.getMedia();
                }
                public void mediaUnavailable(StorageMediaEvent e) {
                    storageMedia = null;
                }
            };

        StorageMediaManager.getInstance().addStorageMediaListener(this, listener);
    }

    /**
     * Null until a mediaAvailable event arrives, and null again after mediaUnavailable.
     */
    public StorageMedia getStorageMedia() {
        return storageMedia;
    }

    public Class getStorageMediaClass() {
        return StorageMedia.class;
    }

}
