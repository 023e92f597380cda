package com.pelravex.system.event;

import java.util.EventListener;

/**
 * Listener for Flash events.
 */
public interface FlashListener extends EventListener{
	/**
	 * Called when the flash has been made accessible.
	 */
	public void flashAccessible(FlashEvent fe);

	/**
	 * Called when a flash is made inaccessible.
	 */
	public void flashInaccessible(FlashEvent fe);

	/**
	 * Called when the a flash has been updated.
	 */
	public void flashUpdated(FlashEvent fe);
}
