package com.pelravex.system.event;

import com.pelravex.system.device.storage.StorageMedia;

/**
 * An event signifying something changing with
 * the state of a {@link StorageMedia}
 */
public class StorageMediaEvent extends SystemEvent{
	protected final StorageMedia media;


	/**
	 * Creates an instance.
	 *
	 * @param media See {@link #getMedia()}
	 */
	public StorageMediaEvent(StorageMedia media){
		// The source is the media's storage device, not the media; a null media throws
		// NullPointerException.
		super(media.getStorageDevice());
		this.media = media;
	}


	/**
	 * Gets the media of this event.
	 * @return The affected media
	 */
	public StorageMedia getMedia(){
		return media;
	}
}
