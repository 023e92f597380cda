package com.pelravex.system.event;

import java.util.EventListener;

/**
 * Notified when storage media becomes available or unavailable; each event carries the affected
 * media.
 */
public interface StorageMediaListener extends EventListener{
	/**
	 * Indicates when storage media becomes available.
	 *
	 * @param sme The event
	 */
	public void mediaAvailable(StorageMediaEvent sme);


	/**
	 * Indicates when storage media is no longer available.
	 *
	 * @param sme The event
	 */
	public void mediaUnavailable(StorageMediaEvent sme);
}
