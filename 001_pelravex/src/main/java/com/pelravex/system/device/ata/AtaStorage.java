/*
 * Tracks the storage media present in an ATA drive. AtaDevice.Factory's default probe builds this
 * class, and its Probe.start hands the listener below to StorageMediaManager, whose events set or
 * clear the media field.
 */
package com.pelravex.system.device.ata;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.storage.StorageDevice;
import com.pelravex.system.device.storage.StorageMedia;
import com.pelravex.system.event.StorageMediaEvent;
import com.pelravex.system.event.StorageMediaListener;

class AtaStorage 
	extends AtaDevice 
	implements StorageDevice {
	
	AtaStorage(Device parent, SystemObject.Handle handle, Properties properties) {
		super(parent, handle, properties);
	}

	public StorageMedia getStorageMedia() {
        return storageMedia;
    }
	
    public Class getStorageMediaClass() {
        return StorageMedia.class;
    }
	
    /**
     * Null until a mediaAvailable event arrives and null again after mediaUnavailable, so callers
     * of getStorageMedia must handle null.
     */
    private StorageMedia storageMedia = null;
    
    /**
     * Package-private so that AtaDevice.Factory.Probe.start can register it.
     */
    final transient StorageMediaListener 
    	listener = 
    		new  StorageMediaListener() {
    		    public void mediaAvailable(StorageMediaEvent e) {
    		        storageMedia = e.getMedia();
    		    }
    		    public void mediaUnavailable(StorageMediaEvent e) {
    		        storageMedia = null;
    		    }
    		};// class StorageListener

}//AtaStorage
