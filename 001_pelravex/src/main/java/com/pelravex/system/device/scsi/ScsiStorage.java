/*
 * Base class for storage-type SCSI devices that records the media currently present.
 * ScsiDevice.Factory.Probe.start registers the listener field with StorageMediaManager, whose
 * events set or clear storageMedia, and getStorageMedia reads that field.
 */
package com.pelravex.system.device.scsi;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.storage.StorageDevice;
import com.pelravex.system.device.storage.StorageMedia;
import com.pelravex.system.event.StorageMediaEvent;
import com.pelravex.system.event.StorageMediaListener;

/**
 * This class represents a SCSI device that stores information.
 * It is used as a baseclass for {@link ScsiDirectAccessDevice},
 * {@link ScsiSequentialAccessDevice}, etc.
 */
abstract class ScsiStorage extends ScsiDevice implements StorageDevice {
    /**
     * Stays null until a mediaAvailable event arrives and is reset to null on mediaUnavailable, so
     * callers must handle null.
     */
    private StorageMedia storageMedia = null;
    final transient StorageMediaListener listener = new StorageMediaListener() {
        public void mediaAvailable(StorageMediaEvent e) { storageMedia = e.getMedia(); }
        public void mediaUnavailable(StorageMediaEvent e) { storageMedia = null; }
    };


    ScsiStorage(Device parent, SystemObject.Handle handle, ScsiDevice.Properties properties) {
        super(parent, handle, properties);
    }


    public StorageMedia getStorageMedia() {
        return storageMedia;
    }


    /**
     * Reports the general StorageMedia class for every storage subclass.
     */
    public Class getStorageMediaClass() {
        return StorageMedia.class;
    }
}
