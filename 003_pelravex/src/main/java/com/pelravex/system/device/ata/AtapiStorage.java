package com.pelravex.system.device.ata;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.storage.StorageDevice;
import com.pelravex.system.device.storage.StorageMedia;
import com.pelravex.system.event.StorageMediaEvent;
import com.pelravex.system.event.StorageMediaListener;

/**
 * <P>
 * This class is the abstract base class through which other classes extend in
 * order to provide specific implementations for IDE/ATAPI devices.
 * </P>
 * <P>
 * <B>CAUTION:</B> it's a good idea to label classes extending this abstract
 * class as <I>final</I> if they shouldn't be instantiated in the future.
 * </P>
 */
@SuppressWarnings("serial")
abstract class AtapiStorage
 extends AtapiDevice
 implements StorageDevice
{
 /**
  * Null until a media-available event arrives, and null again after media-unavailable; the
  * listener below is the only writer.
  */
 private StorageMedia storageMedia = null;

 // Tracks the media as it becomes available or unavailable.
 final transient StorageMediaListener listener = new StorageMediaListener() {
  public void mediaAvailable(StorageMediaEvent e)
  {
   storageMedia = e.getMedia();
  }

  public void mediaUnavailable(StorageMediaEvent e)
  {
   storageMedia = null;
  }
 };

 AtapiStorage(Device parent, SystemObject.Handle handle,
              AtapiDevice.Properties properties)
 {
  super(parent, handle, properties);
 }

 /**
  * Returns null whenever no media is present, so callers must check before use.
  */
 public StorageMedia getStorageMedia()
 {
  return storageMedia;
 }

 public Class getStorageMediaClass()
 {
  return StorageMedia.class;
 }
}
