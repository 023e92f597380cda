/*
 * Base for the ATAPI types that hold media. AtapiDevice.Factory.Probe.start registers the listener
 * of any AtapiStorage with StorageMediaManager, and that listener's events keep the media field
 * current.
 */
package com.pelravex.system.device.ata;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.storage.StorageDevice;
import com.pelravex.system.device.storage.StorageMedia;
import com.pelravex.system.event.StorageMediaEvent;
import com.pelravex.system.event.StorageMediaListener;

abstract class AtapiStorage 
	extends AtapiDevice 
	implements StorageDevice {
	
	AtapiStorage(Device parent, SystemObject.Handle handle, Properties properties) {
		super(parent, handle, properties);
	}

	public StorageMedia getStorageMedia() {
        return storageMedia;
    }
	
    public Class getStorageMediaClass() {
        return StorageMedia.class;
    }
	
    /**
     * Null until a mediaAvailable event arrives and again after mediaUnavailable; getStorageMedia
     * returns it as is.
     */
    private StorageMedia storageMedia = null;
    
    /**
     * Package-private so that AtapiDevice.Factory.Probe.start can register it.
     */
    final transient StorageMediaListener listener = 
    	new StorageMediaListener() {
    		public void mediaAvailable(StorageMediaEvent e) {
    		    storageMedia = e.getMedia();
    		}
    		public void mediaUnavailable(StorageMediaEvent e) {
    		    storageMedia = null;
    		}
    	};// class StorageListener

}//AtapiStorage
