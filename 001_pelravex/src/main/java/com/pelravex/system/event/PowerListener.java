package com.pelravex.system.event;

import java.util.EventListener;

/**
 * Listener for power events.
 */
public interface PowerListener extends EventListener{
	/**
	 * Called when a device is powered up if not already active.
	 *
	 * @param pe The event.
	 */
	public void devicePoweredUp(PowerEvent pe);

	/**
	 * Called when a device is powered down if it was previously active.
	 *
	 * @param pe The event.
	 */
	public void devicePoweredDown(PowerEvent pe);

	/**
	 * Called when a device failed to power up.
	 *
	 * @param pe The event
	 */
	public void devicePowerUpFailed(PowerEvent pe);

	/**
	 * Called when a device failed to power down.
	 *
	 * @param pe The event
	 */
	public void devicePowerDownFailed(PowerEvent pe);
}
